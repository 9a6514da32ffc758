// Stand-in of the platform type: the base class of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
