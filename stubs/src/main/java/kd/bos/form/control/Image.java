// Stand-in for the platform's Image control: shows the picture at its URL.
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Control implements IImage {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String state() {
        return url == null ? null : "image " + url;
    }
}
