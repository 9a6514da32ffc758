/*
 * Turns proration detail rows into page rows grouped by calculation person. It maps each
 * calculation result id to its person and queries the detail rows of all those results at once,
 * optionally narrowed to one calculation version. The rows are sorted by their item's position in
 * the calculation rule version, then by item number, then by segment index. Each row becomes a map
 * from column code to display text, and the maps are collected per person in that sorted order.
 */
package kd.swc.hsas.business.cal.prorationresult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 分段结果查询：核算名单的计算结果（hsas_caltable）在本次核算版本下的分段明细（hsas_caltableprorate），
 * 按计算规则版本（hsas_calrulev 的 itementry）中项目的顺序排列。
 */
public class ProrationResultService {
    /**
     * Resource project name passed to ResManager for the item-type labels.
     */
    private static final String MODULE = "swc-hsas-business";

    /** 项目分类：薪酬项目。 */
    private static final String CATEGORY_SALARY_ITEM = "sl";

    /**
     * 按核算名单取分段结果：核算名单 id -> 各行（列编码 -> 文本值，另有 idstr 为 项目id_分段序号）。
     * calPersonIds 与 calResultIds 一一对应；没有结果的人不在返回里。
     */
    public Map<Long, List<Map<String, Object>>> getProrationResult(List<Long> calPersonIds, List<Long> calResultIds, Long calRuleVid,
            String calVersionNo) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>(calPersonIds.size());
        Map<Long, Long> resultPersonMap = new HashMap<>(calPersonIds.size());
        // Pairs are matched by position up to the shorter list, so extra entries in either list
        // are ignored.
        for (int i = 0; i < calPersonIds.size() && i < calResultIds.size(); i++) {
            // A null or zero result id leaves that person out; if two persons share a result id,
            // the later one wins.
            if (calResultIds.get(i) != null && calResultIds.get(i) != 0L) {
                resultPersonMap.put(calResultIds.get(i), calPersonIds.get(i));
            }
        }
        // Returning early avoids querying with an empty in filter.
        if (resultPersonMap.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("caltable", "in", new ArrayList<>(resultPersonMap.keySet()));
        // An empty version number keeps only the result-id filter, so rows of every version are
        // returned.
        if (SWCStringUtils.isNotEmpty(calVersionNo)) {
            filter.and("calversionno", "=", calVersionNo);
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_caltableprorate").queryOriginalCollection(
                "caltable,item.id,item.number,item.name,item.datatype.name,itemcategory,prorationindex,value,startdate,enddate,changereason",
                new QFilter[]{filter}, "prorationindex asc");
        // The query's ascending index order is superseded by the sort below.
        Map<Long, Integer> itemOrder = getRuleItemOrder(calRuleVid);
        List<DynamicObject> sorted = new ArrayList<>(rows);
        // Items missing from the rule get Integer.MAX_VALUE and fall after all listed items, and
        // String.valueOf turns a null number into "null" so the comparison cannot fail. For
        // example, with rule order A:0, B:1, the rows B#2, X#1, A#1, B#1 sort as A#1, B#1, B#2,
        // X#1.
        sorted.sort(Comparator.comparing((DynamicObject r) -> itemOrder.getOrDefault(r.getLong("item.id"), Integer.MAX_VALUE))
                .thenComparing(r -> String.valueOf(r.getString("item.number")))
                .thenComparing(r -> r.getInt("prorationindex")));
        // Labels are loaded once per call, not once per row.
        String salaryItemText = ResManager.loadKDString("薪酬项目", "ProrationResultService_0", MODULE, new Object[0]);
        String bizItemText = ResManager.loadKDString("业务项目", "ProrationResultService_1", MODULE, new Object[0]);
        for (DynamicObject row : sorted) {
            Long personId = resultPersonMap.get(row.getLong("caltable"));
            Map<String, Object> map = new HashMap<>(16);
            // Any category other than "sl" is shown as a business item.
            map.put(ProrationResultColEnum.ITEMTYPE.getCode(),
                    CATEGORY_SALARY_ITEM.equals(row.getString("itemcategory")) ? salaryItemText : bizItemText);
            map.put(ProrationResultColEnum.ITEMNUMBER.getCode(), row.getString("item.number"));
            map.put(ProrationResultColEnum.ITEMNAME.getCode(), row.getString("item.name"));
            map.put(ProrationResultColEnum.PRORATIONINDEX.getCode(), String.valueOf(row.getInt("prorationindex")));
            map.put(ProrationResultColEnum.DATATYPE.getCode(), row.getString("item.datatype.name"));
            map.put(ProrationResultColEnum.RESULTVALUE.getCode(), row.getString("value"));
            map.put(ProrationResultColEnum.STARTDATE.getCode(), SWCDateTimeUtils.format(row.getDate("startdate"), "yyyy-MM-dd"));
            map.put(ProrationResultColEnum.ENDDATE.getCode(), SWCDateTimeUtils.format(row.getDate("enddate"), "yyyy-MM-dd"));
            map.put(ProrationResultColEnum.CHANGEREASON.getCode(), row.getString("changereason"));
            // idstr joins item id and segment index, so item 1001 in segment 2 gives "1001_2".
            map.put("idstr", row.getLong("item.id") + "_" + row.getInt("prorationindex"));
            // A person's list is created at their first row, so a person whose result has no
            // detail rows is absent, and persons appear in order of first occurrence in the sorted
            // rows, not in input order.
            result.computeIfAbsent(personId, k -> new ArrayList<>()).add(map);
        }
        return result;
    }

    /** 计算规则版本中各项目的顺序：项目 id -> 分录中的位置。 */
    private Map<Long, Integer> getRuleItemOrder(Long calRuleVid) {
        Map<Long, Integer> order = new HashMap<>(16);
        // A null or zero version id gives an empty order, leaving the sort to item number and
        // index.
        if (calRuleVid == null || calRuleVid == 0L) {
            return order;
        }
        DynamicObjectCollection items = new SWCDataServiceHelper("hsas_calrulev").queryOriginalCollection(
                "itementry.salaryitem.id", new QFilter[]{new QFilter("id", "=", calRuleVid)});
        int index = 0;
        for (DynamicObject item : items) {
            // When an item repeats, putIfAbsent keeps its first position while the index still
            // advances, so positions can skip numbers.
            order.putIfAbsent(item.getLong("itementry.salaryitem.id"), index++);
        }
        return order;
    }
}
