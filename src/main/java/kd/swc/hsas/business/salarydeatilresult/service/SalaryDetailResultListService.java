/*
 * Fills the salary detail list with item results, column totals and export pages. Each public
 * method gathers calculation person ids and calls results(), which loads their calculation tables
 * into a person to item to entry map. The methods then walk the item info maps built by
 * SalaryDetailResultListHelper. value() picks the text, date or amount field by show type, and
 * columnKey gives the key each value is written under.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 薪资明细结果：核算名单每人的项目结果取自核算表（hsas_caltable，calpersonid）分录 hsas_caltableentry 中
 * 分段序号为 0 的行（数值与金额为 calamountvalue，文本为 textvalue，日期为 datevalue）。
 */
public class SalaryDetailResultListService {
    /**
     * This name is used both as the selected field and as the entry collection key on each
     * calculation table.
     */
    private static final String ENTRY = "hsas_caltableentry";

    /** 核算人员 -> （项目主键 -> 结果行）。 */
    private Map<Long, Map<Long, DynamicObject>> results(List<Long> calPersonIds) {
        Map<Long, Map<Long, DynamicObject>> results = new HashMap<>(16);
        // An empty id list returns before querying, and each person's map starts empty.
        if (calPersonIds.isEmpty()) {
            return results;
        }
        DynamicObject[] tables = new SWCDataServiceHelper("hsas_caltable").query("calpersonid," + ENTRY,
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
        for (DynamicObject table : tables) {
            // Several tables for the same person merge into one map. A later entry for the same
            // item replaces the earlier one.
            Map<Long, DynamicObject> items = results.computeIfAbsent(table.getLong("calpersonid"), k -> new HashMap<>(16));
            for (DynamicObject entry : table.getDynamicObjectCollection(ENTRY)) {
                // Only rows with proration index 0 are kept, so split-period rows never reach the
                // list.
                if (entry.getInt("slprorationindex") == 0) {
                    items.put(entry.getLong("salaryitem.id"), entry);
                }
            }
        }
        return results;
    }

    /**
     * A null entry gives null. Text and date items read their own fields, and every other show
     * type, numbers and amounts alike, reads calamountvalue, keeping null as null.
     */
    private static Object value(DynamicObject entry, String showType) {
        if (entry == null) {
            return null;
        }
        if (SWCShowType.TEXT.getCode().equals(showType)) {
            return entry.getString("textvalue");
        }
        if (SWCShowType.DATE.getCode().equals(showType)) {
            return entry.getDate("datevalue");
        }
        return entry.get("calamountvalue") == null ? null : entry.getBigDecimal("calamountvalue");
    }

    /**
     * Returns the payroll group version's currency, or null when the task is missing.
     */
    private static DynamicObject taskCurrency(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("payrollgroupv.currency", calTaskId);
        return task == null ? null : task.getDynamicObject("payrollgroupv.currency");
    }

    /**
     * 把项目结果写到列表行上（列键见 SalaryDetailResultListHelper.columnKey）；显示币别时币别字段为任务的币别，
     * SL_/SI_ 开头的金额项目另有自己的币别字段（项目主键_c），取结果行的币别。
     */
    public void getCalResultItemData(DynamicObjectCollection rows, Map<String, Map<String, Object>> calResultTplMap, Long calTaskId,
            String currencyKey, Boolean showCurrency) {
        // Each list row's id is the calculation person id used to look up results.
        List<Long> calPersonIds = new ArrayList<>(rows.size());
        rows.forEach(row -> calPersonIds.add(row.getLong("id")));
        Map<Long, Map<Long, DynamicObject>> results = results(calPersonIds);
        boolean withCurrency = Boolean.TRUE.equals(showCurrency);
        // The currency is queried once per call, and only when it is shown.
        DynamicObject currency = withCurrency ? taskCurrency(calTaskId) : null;
        for (DynamicObject row : rows) {
            // A person without a calculation table gets an empty map, so all of that row's item
            // values become null.
            Map<Long, DynamicObject> items = results.getOrDefault(row.getLong("id"), new HashMap<>(0));
            // Every row gets the currency field, which is null when currency is hidden.
            row.set(currencyKey, currency);
            for (Map<String, Object> item : calResultTplMap.values()) {
                String uniqueCode = (String) item.get("uniquecode");
                String showType = (String) item.get("showType");
                DynamicObject entry = items.get((Long) item.get("id"));
                row.set(SalaryDetailResultListHelper.columnKey(uniqueCode), value(entry, showType));
                // Only amount items coded SL_ or SI_ have a per-item currency column, e.g. item id
                // 1001 gives key "1001_c". It is set to null when currency is hidden or the person
                // has no entry.
                if (SWCShowType.AMOUNT.getCode().equals(showType) && (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_"))) {
                    row.set(item.get("id") + "_c", withCurrency && entry != null ? entry.getDynamicObject("outputcurrency") : null);
                }
            }
        }
    }

    /**
     * 任务全部核算人员按可合计项目求和，每项一条合计；显示币别时金额合计前加币别符号
     * （cnyShowPrefix 为 "2" 时用币别编码）。
     */
    public void getAmountFieldTotalValueByCalResult(Long calTaskId, Map<String, Map<String, Object>> calResultTplMap,
            List<SummaryResult> summaryResultList, Boolean showCurrency, String cnyShowPrefix) {
        // A null or empty map adds no summary rows.
        if (calResultTplMap == null || calResultTplMap.isEmpty()) {
            return;
        }
        List<Long> calPersonIds = new ArrayList<>(16);
        // Totals cover every calculation person of the task, not only the page being shown.
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id", new QFilter[] {new QFilter("caltask", "=", calTaskId)})) {
            calPersonIds.add(person.getLong("id"));
        }
        Map<Long, Map<Long, DynamicObject>> results = results(calPersonIds);
        DynamicObject currency = Boolean.TRUE.equals(showCurrency) ? taskCurrency(calTaskId) : null;
        for (Map<String, Object> item : SalaryDetailResultListHelper.filterSumFields(calResultTplMap).values()) {
            BigDecimal total = BigDecimal.ZERO;
            for (Map<Long, DynamicObject> items : results.values()) {
                // Passing the NUM code forces a read of calamountvalue. Persons without a value
                // are skipped.
                Object v = value(items.get((Long) item.get("id")), SWCShowType.NUM.getCode());
                total = v == null ? total : total.add((BigDecimal) v);
            }
            Integer scale = (Integer) item.get("scale");
            // Rounds HALF_UP to the item scale, e.g. a sum of 10.125 with scale 2 becomes 10.13.
            // Without a scale the raw sum is kept.
            total = scale == null ? total : total.setScale(scale, java.math.RoundingMode.HALF_UP);
            Object shown = total;
            if (currency != null && SWCShowType.AMOUNT.getCode().equals(item.get("showType"))) {
                // Amount totals become text: the currency number when cnyShowPrefix is "2",
                // otherwise its sign, followed by the plain total. Number totals stay BigDecimal.
                shown = ("2".equals(cnyShowPrefix) ? currency.getString("number") : currency.getString("sign")) + total.toPlainString();
            }
            // One summary per summable item, even when the total is zero.
            summaryResultList.add(new SummaryResult(SalaryDetailResultListHelper.columnKey((String) item.get("uniquecode")), shown));
        }
    }

    /**
     * 导出的一页数据：按过滤条件和排序取第 currentPage 页的核算人员，每人一行（人员字段与项目结果，
     * 金额显示币别时另有 列键_sign 为币别符号）；可合计项目本页的和累加到 totalValMap（键为 列键_页号）。
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Map<String, Map<String, Object>> gridItemInfo, Long calTaskId,
            Map<String, String> calPersonInfo, Boolean isShowCurrency, DynamicObject currencyObj, int currentPage, int pageSize,
            Map<String, Object> totalValMap, String orderStr) {
        StringBuilder select = new StringBuilder("id");
        calPersonInfo.keySet().forEach(field -> select.append(',').append(field));
        // All matching persons are loaded and then sliced. currentPage starts at 0: with 250
        // persons and pageSize 100, page 2 covers indexes 200 to 249, and a page past the end is
        // empty.
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query(select.toString(), filters, orderStr);
        int from = Math.min(persons.length, currentPage * pageSize);
        int to = Math.min(persons.length, from + pageSize);
        List<Long> calPersonIds = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            calPersonIds.add(persons[i].getLong("id"));
        }
        Map<Long, Map<Long, DynamicObject>> results = results(calPersonIds);
        // The sign is used only when currency is shown and a currency object is given.
        String sign = Boolean.TRUE.equals(isShowCurrency) && currencyObj != null ? currencyObj.getString("sign") : null;
        List<Map<String, Object>> data = new ArrayList<>(to - from);
        Map<String, BigDecimal> pageTotals = new HashMap<>(16);
        for (int i = from; i < to; i++) {
            DynamicObject person = persons[i];
            Map<String, Object> row = new HashMap<>(32);
            for (String field : calPersonInfo.keySet()) {
                Object v = person.get(field);
                // Reference fields are exported by their name. Other values are copied as they
                // are.
                row.put(field, v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : v);
            }
            Map<Long, DynamicObject> items = results.getOrDefault(person.getLong("id"), new HashMap<>(0));
            for (Map<String, Object> item : gridItemInfo.values()) {
                String key = SalaryDetailResultListHelper.columnKey((String) item.get("uniquecode"));
                String showType = (String) item.get("showType");
                Object v = value(items.get((Long) item.get("id")), showType);
                row.put(key, v);
                boolean amount = SWCShowType.AMOUNT.getCode().equals(showType);
                if (amount && sign != null) {
                    row.put(key + "_sign", sign);
                }
                // Only BigDecimal values of amount or number items are summed, so missing values
                // are left out of the page total.
                if (v instanceof BigDecimal && (amount || SWCShowType.NUM.getCode().equals(showType))) {
                    pageTotals.merge(key, (BigDecimal) v, BigDecimal::add);
                }
            }
            data.add(row);
        }
        pageTotals.forEach((key, total) -> {
            // Page totals are keyed by column key plus page, e.g. "sl0012_2". The sign key has no
            // page suffix and is rewritten with the same sign on each page.
            totalValMap.put(key + "_" + currentPage, total);
            if (sign != null && SWCShowType.AMOUNT.getCode().equals(showTypeOf(gridItemInfo, key))) {
                totalValMap.put(key + "_sign", sign);
            }
        });
        return data;
    }

    /**
     * Reverse lookup from column key to show type. Returns the first item whose key matches, or
     * null when none does.
     */
    private static String showTypeOf(Map<String, Map<String, Object>> gridItemInfo, String key) {
        for (Map<String, Object> item : gridItemInfo.values()) {
            if (SalaryDetailResultListHelper.columnKey((String) item.get("uniquecode")).equals(key)) {
                return (String) item.get("showType");
            }
        }
        return null;
    }
}
