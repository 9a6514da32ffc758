// Stand-in of the platform type: the user clicked (ticked) rows of a list.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection selectedRows;

    public ListRowClickEvent(Object source, ListSelectedRowCollection selectedRows) {
        super(source);
        this.selectedRows = selectedRows;
    }

    /** 点击后列表上勾选的行。 */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selectedRows;
    }
}
