// Stand-in of the platform type: the grid of an entry; rows are the model's entry rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    /** 分录表格的数据：当前模型里的分录行。 */
    public static class EntryData extends kd.bos.form.control.EntryData {
        public EntryData(DynamicObject[] dataEntitys) {
            super(dataEntitys);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** 隐藏某行操作列里的操作项。 */
    public void hideOperateItems(String operationColumn, int row, List<String> operationKeys) {
        ((kd.bos.mvc.form.FormView) view).state(operationColumn + "[" + row + "]", "hidden", new ArrayList<>(operationKeys));
    }

    /** 表格在客户端的状态：勾选的行与焦点行。 */
    public kd.bos.entity.datamodel.EntryState getEntryState() {
        return view.getService(kd.bos.form.IClientViewProxy.class).getEntryState(key);
    }

    /** 用户勾选的行。 */
    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** 勾选行并把焦点放在 focusRow。 */
    public void selectRows(int[] rows, int focusRow) {
        ((kd.bos.mvc.form.FormView) view).selectEntryRows(key, rows);
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
        state("selected", java.util.Arrays.toString(rows));
    }
}
