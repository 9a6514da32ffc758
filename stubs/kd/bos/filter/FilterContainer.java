// Stand-in of the platform type: the filter panel of a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.mvc.list.AbstractListView;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        if (!initListeners.contains(listener)) {
            initListeners.add(listener);
        }
    }

    /** 面板建好时通知监听者（列表视图调用）。 */
    public void fireInit(FilterContainerInitEvent event) {
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(event);
        }
    }

    /** 用户在面板上所填的条件。 */
    public FilterValue getCachedFilterValues() {
        return new FilterValue(view instanceof AbstractListView ? ((AbstractListView) view).getFilterPanel() : new LinkedHashMap<>());
    }
}
