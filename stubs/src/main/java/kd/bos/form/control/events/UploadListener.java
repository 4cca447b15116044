// Stand-in for the platform's UploadListener: a plug-in that hears of uploads (no event is raised here).
package kd.bos.form.control.events;

public interface UploadListener {
}
