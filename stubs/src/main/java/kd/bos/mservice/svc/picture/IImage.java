// Stand-in for the platform's IImage: a control that shows a picture.
package kd.bos.mservice.svc.picture;

public interface IImage {
    void setUrl(String url);
}
