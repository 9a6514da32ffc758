// Stand-in of the maker's shared library: the base of lists whose columns are built at run time; the list model takes the type from getEntityType().
package kd.swc.hsbp.formplugin.web.dynamiclist;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.list.IListView;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class SWCDynamicListPlugin extends SWCDataBaseList {

    /** 列表的实体类型：列表单据的类型；子类可复制后加运行时的属性。 */
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(((IListView) getView()).getBillFormId());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        e.setNewEntityType(getEntityType());
    }
}
