// Stand-in for the platform's Image: a picture control showing the image at its URL.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String state() {
        return url == null ? null : "url " + url;
    }
}
