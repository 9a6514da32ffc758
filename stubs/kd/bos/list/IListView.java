// Stand-in of the platform type: the view of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    void clearSelection();

    void refresh();

    ListSelectedRow getCurrentSelectedRowInfo();
}
