/*
 * Reads, for result cover, the salary items a calculation rule version allows to be covered, and
 * the basic fields of a calculation task.
 */
package kd.swc.hsas.business.cal.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果覆盖：可覆盖的薪酬项目与核算任务信息。
 */
public class CalResultCoverService {

    /** 计算规则版本中允许结果覆盖的薪酬项目：项目 id -> {itemid、itemname、itemnumber、uniquecode、datatype}。 */
    public Map<Long, Map<String, String>> assembleCoverSalaryItemMap(long calRuleVid) {
        Map<Long, Map<String, String>> items = new LinkedHashMap<>(16);
        // The helper yields item id to name; each becomes a map keyed by the numeric id in the
        // helper's order, and assembleSalaryItemData then completes the entries in place.
        CalResultCoverHelper.assembleCoverSalaryItemMap(calRuleVid).forEach((id, name) -> {
            Map<String, String> item = new HashMap<>(8);
            item.put("itemid", id);
            item.put("itemname", String.valueOf(name));
            items.put(Long.valueOf(id), item);
        });
        CalResultCoverHelper.assembleSalaryItemData(items);
        return items;
    }

    /** 核算任务（含期间）。 */
    public DynamicObject getCalTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,number,name,period", calTaskId);
    }
}
