// Stand-in of the platform type: listens to the ticks of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
