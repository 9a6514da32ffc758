/*
 * Sets the decimal precision of numeric cells in exported business data just before the rows are
 * written. afterQueryData saves the primary key of the first queried record in the export's custom
 * parameters. beforeWriteData reads that key back, loads the record's bizdataaccesstpl id and then
 * the hsbs_bizitemgroup with that id. It sets each numeric cell's precision to the scalelimit of
 * the business item whose number matches the column key, so the whole export is governed by the
 * group reached through the first record.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataRecordHRExportPlugin implements HRExportPlugin {

    /**
     * Only the first row's key is stored. The custom-parameter map is created and attached when
     * absent so beforeWriteData can find it, and an empty result stores nothing, which makes
     * beforeWriteData return early.
     */
    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        // 记录首行数据的id，供写数据前设置精度时使用
        List<DynamicObject> dataList = args.getDataList();
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
        if (customParams == null) {
            customParams = new ConcurrentHashMap<>(16);
            args.setCustomParams(customParams);
        }
        customParams.put("rowDataPkId", dataList.get(0).getPkValue());
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {

        // 导出数据
        List<List<Object>> listDataRows = args.getListDataRows();

        // 列信息
        List<KeyValue> fieldCaptions = args.getFieldCaptions();

        // 自定义参数，里面存储了id
        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();

        if (customParams == null) {
            return;
        }
        Object recordIdObj = customParams.get("rowDataPkId");
        // A missing or non-Long key leaves every value with its existing precision.
        if (!(recordIdObj instanceof Long)) {
            return;
        }
        Long recordId = (Long) recordIdObj;

        // 取出前端业务数据（hsas_bizdatarecord）的数据权限
        SWCDataServiceHelper bizItemRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        DynamicObject bizItemRecordDy =
            bizItemRecordHelper.queryOne("bizdataaccesstpl,bizdataaccesstpl.id ", recordId);

        if (bizItemRecordDy == null) {
            return;
        }

        // 取出数据权限下的所有薪酬项目（hsbs_bizitemgroup）
        SWCDataServiceHelper bizItemGroupHelper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        // The access template id read from the record is used as the primary key of the group
        // queried here.
        DynamicObject bizItemGroupDy = bizItemGroupHelper.queryOne(
            "entryentity,entryentity.bizitem,entryentity.bizitem.number,entryentity.bizitem.scalelimit",
            bizItemRecordDy.getLong("bizdataaccesstpl.id"));
        if (bizItemGroupDy == null) {
            return;
        }
        DynamicObjectCollection bizItemGroupDyEntrys = bizItemGroupDy.getDynamicObjectCollection("entryentity");
        if (bizItemGroupDyEntrys == null || bizItemGroupDyEntrys.size() == 0) {
            return;
        }

        // 把所有number作为key，dyo作为value存储于map
        Map<String, DynamicObject> numberRlsMinMap = new HashMap<>(16);
        for (DynamicObject bizItemGroupDyEntry : bizItemGroupDyEntrys) {
            DynamicObject bizItem = bizItemGroupDyEntry.getDynamicObject("bizitem");
            String number = bizItemGroupDyEntry.getString("bizitem.number");
            if (number == null) {
                continue;
            }
            numberRlsMinMap.put(number.toLowerCase(), bizItem);
        }
        // Column positions are resolved once, so each cell afterwards costs one map lookup;
        // columns with no matching item are left alone.
        Map<Integer, DynamicObject> indexItemMap = new HashMap<>(16);
        for (int i = 0; i < fieldCaptions.size(); i++) {
            DynamicObject bizItem = numberRlsMinMap.get(fieldCaptions.get(i).key);
            if (bizItem != null) {
                indexItemMap.put(i, bizItem);
            }

        }

        for (List<Object> row : listDataRows) {
            for (int i = 0; i < row.size(); i++) {
                DynamicObject bizItem = indexItemMap.get(i);
                if (bizItem == null) {
                    continue;
                }
                Object valObj = row.get(i);
                // Only NumberPrecision cells are changed; e.g. a matched item with scalelimit 2
                // sets precision 2 on that column's cell in every row.
                if (valObj instanceof NumberPrecision) {
                    ((NumberPrecision) valObj).setPrecision(bizItem.getInt("scalelimit"));
                }
            }
        }
    }

}
