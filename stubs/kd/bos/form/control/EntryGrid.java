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

    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridSetRowDataListener> setRowListeners = new ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        if (!bindListeners.contains(listener)) {
            bindListeners.add(listener);
        }
    }

    public void addSetRowDataListener(kd.bos.form.control.events.EntryGridSetRowDataListener listener) {
        if (!setRowListeners.contains(listener)) {
            setRowListeners.add(listener);
        }
    }

    /** 表格绑定了数据（界面刷新该分录时）。 */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(e);
        }
    }

    /** 用户把值成批填进已有行（粘贴）：列 -> (行号, 值)；监听者改过之后剩下的值写入模型。 */
    public void setRowData(java.util.Map<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> values) {
        kd.bos.form.control.events.EntryGridSetRowDataEvent e = new kd.bos.form.control.events.EntryGridSetRowDataEvent(this, values);
        for (kd.bos.form.control.events.EntryGridSetRowDataListener l : new ArrayList<>(setRowListeners)) {
            l.entryGridSetRowData(e);
        }
        int size = view.getModel().getEntryRowCount(key);
        for (java.util.Map.Entry<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> column : values.entrySet()) {
            for (kd.bos.dataentity.Tuple<Integer, Object> cell : column.getValue()) {
                if (cell.item1 < size) {
                    view.getModel().setValue(column.getKey(), cell.item2, cell.item1);
                }
            }
        }
        bindData();
    }

    /** 每页行数：宿主一页显示全部行。 */
    public int getPageRow() {
        return Math.max(1, view.getModel().getEntryRowCount(key));
    }
}
