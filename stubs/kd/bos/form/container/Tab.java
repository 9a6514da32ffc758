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

    /** 插件切换当前页：当前页变了时，平台随即发出页签选择事件。 */
    public void activeTab(String pageKey) {
        boolean changed = !pageKey.equals(view.getPageCache().get("_Tab_Selected_" + key));
        state("current", pageKey);
        // 平台在页面缓存里记下各页签的当前页
        view.getPageCache().put("_Tab_Selected_" + key, pageKey);
        if (changed) {
            for (TabSelectListener l : new ArrayList<>(listeners)) {
                l.tabSelected(new TabSelectEvent(this, pageKey));
            }
        }
    }

    /** 当前页：用户或插件选过的页，否则为第一页（元数据 tabs 中该页签的页）；都没有时为 null。 */
    public String getCurrentTab() {
        String current = view.getPageCache().get("_Tab_Selected_" + key);
        if (current != null) {
            return current;
        }
        List<Control> pages = getNoFilterItems();
        return pages.isEmpty() ? null : pages.get(0).getKey();
    }

    /** 各页（元数据 tabs：页签 -> 页的标识）。 */
    public List<Control> getNoFilterItems() {
        List<Control> pages = new ArrayList<>();
        com.alibaba.fastjson.JSONObject tabs = ((kd.bos.mvc.form.FormView) view).getMeta().json.getJSONObject("tabs");
        if (tabs != null && tabs.getJSONArray(key) != null) {
            for (String pageKey : tabs.getJSONArray(key).toJavaList(String.class)) {
                Control page = new Control();
                page.setKey(pageKey);
                page.setView(view);
                pages.add(page);
            }
        }
        return pages;
    }

    /** 用户切换到某页。 */
    public void select(String pageKey) {
        if (!pageKey.equals(view.getPageCache().get("_Tab_Selected_" + key))) {
            activeTab(pageKey);
            return;
        }
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }

    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id == null ? key : id;
    }
}
