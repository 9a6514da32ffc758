// Stand-in of the platform type: a toolbar whose items raise item clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** 用户点击工具栏按钮：先 beforeItemClick（可取消），再 itemClick；返回是否点下。 */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
