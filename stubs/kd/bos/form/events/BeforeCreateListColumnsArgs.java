// Stand-in of the platform type: the list's columns, which plug-ins may change before the list is built.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    private final List<kd.bos.list.ListColumnGroup> listGroupColumns = new java.util.ArrayList<>();

    /** 列组（多级表头）。 */
    public List<kd.bos.list.ListColumnGroup> getListGroupColumns() {
        return listGroupColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
