// Stand-in of the platform type: the list of picked items shown beside an F7 picker; its items are recorded for the user to see.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveAllListener> removeAllListeners = new ArrayList<>();

    /** 换上这些项（平台先清空再加入）。 */
    public void addItems(List<ValueTextItem> list) {
        items.clear();
        items.addAll(list);
        state("items", new ArrayList<>(items));
    }

    public void removeAllItems() {
        items.clear();
        state("items", new ArrayList<>(items));
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
        removeAllListeners.add(listener);
    }

    /** 用户点掉一项（value 为其值）；value 为 null 时为全部清除。 */
    public void remove(String value) {
        if (value == null) {
            items.clear();
            state("items", new ArrayList<>(items));
            for (F7SelectedListRemoveAllListener l : new ArrayList<>(removeAllListeners)) {
                l.f7SelectedListRemoveAll(new F7SelectedListRemoveEvent(this, null));
            }
            return;
        }
        items.removeIf(i -> value.equals(i.getValue()));
        state("items", new ArrayList<>(items));
        for (F7SelectedListRemoveListener l : new ArrayList<>(removeListeners)) {
            l.f7SelectedListRemove(new F7SelectedListRemoveEvent(this, value));
        }
    }
}
