// Stand-in of the platform type: the description of an operation column when its cells are formatted; the cell value is its buttons.
package kd.bos.list.column;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    private final List<OperationColItem> items;

    public ListOperationColumnDesc(String key, String fieldKey, List<OperationColItem> items) {
        super(key, fieldKey);
        this.items = items;
    }

    /** 一行的按钮：每行一份副本。 */
    public List<OperationColItem> newRowItems() {
        List<OperationColItem> copy = new ArrayList<>(items.size());
        items.forEach(item -> copy.add(item.copy()));
        return copy;
    }
}
