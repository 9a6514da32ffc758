// Stand-in of the platform type: a list of DynamicObjects of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType rowType;
    private transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"), null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent instanceof DynamicObject ? (DynamicObject) parent : null;
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent, Collection<DynamicObject> rows) {
        this(rowType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    /** 行数。 */
    public int getRowCount() {
        return size();
    }
}
