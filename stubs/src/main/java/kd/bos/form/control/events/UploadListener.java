// Stand-in for the platform's UploadListener.
package kd.bos.form.control.events;

public interface UploadListener {
}
