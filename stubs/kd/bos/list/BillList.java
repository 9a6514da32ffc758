// Stand-in of the platform type: the list control; it reads and acts on its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private IListView list() {
        return (IListView) view;
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void refresh() {
        list().refresh();
    }
}
