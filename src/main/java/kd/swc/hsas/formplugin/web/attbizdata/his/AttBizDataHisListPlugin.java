/*
 * On each filter pass, reads the Base64-serialized filter map that the parent page keeps in its
 * page cache and appends the filters the helper builds from it.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;

/**
 * 考勤业务数据历史列表（嵌在历史查询页面里）：按查询页面缓存的 allFilterList 取数，
 * 查询页面每次查询后刷新本列表。
 */
public class AttBizDataHisListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView parent = this.getView().getParentView();
        String allFilterList = parent == null ? null : parent.getPageCache().get("allFilterList");
        // With no parent view or no cached entry, no filter is added and the list rows are limited
        // only by their other filters.
        if (allFilterList == null) {
            return;
        }
        Map<String, Object> map = SerializationUtils.deSerializeFromBase64(allFilterList);
        e.getQFilters().addAll(AttBizDataListHelper.buildHisFilters(map));
    }
}
