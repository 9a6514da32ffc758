// Stand-in of the platform type: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    /** 用户输入文本并回车。 */
    public void enter(String text) {
        state("text", text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }

    /** 清空或设定搜索框的文本。 */
    public void setSearchKey(String text) {
        state("text", text);
    }
}
