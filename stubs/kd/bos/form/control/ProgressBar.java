// Stand-in of the platform type: a progress bar; each host tick asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        running = true;
        state("running", true);
    }

    public void stop() {
        running = false;
        state("running", false);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        state("percent", percent);
    }

    public boolean isRunning() {
        return running;
    }

    /** 一次轮询：监听者给出进度与文字。 */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this, percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(event);
        }
        setPercent(event.getProgress());
        if (event.getText() != null) {
            state("text", event.getText());
        }
    }
}
