// Stand-in of the platform type: a tab container.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void activeTab(String pageKey) {
        state("current", pageKey);
    }

    /** 用户切换到某页。 */
    public void select(String pageKey) {
        activeTab(pageKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
