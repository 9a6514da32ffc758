/*
 * Builds salary report columns and detail rows, and caches detail rows between page requests. An
 * instance holds the displayable fields of one report form. The static methods work on one query,
 * named by a click flag, within one page. querySalaryDetail returns rows split into batches by
 * salary file, and loadBatches writes each batch to the hsas app cache and records the count and a
 * loaded flag in the page cache. getBatchData reads one batch back, toRows turns it into report
 * rows, and clearCache removes them using the stored count.
 */
package kd.swc.hsas.business.salaryrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 薪资报表服务：工资明细的取数与分批缓存。
 * 一次查询（以查询标识区分）的数据按人分批放在应用缓存 hsas 中，页面缓存记该查询的总批数与是否已全部载入。
 */
public class SalaryRptService {

    private static final Log LOGGER = LogFactory.getLog(SalaryRptService.class);

    /** 字段分组：基本信息、维度、薪资项目。 */
    public static final String GROUP_BASIC = "basic";
    public static final String GROUP_DIMENSION = "dimension";
    public static final String GROUP_SALARYITEM = "salaryitem";

    /** 薪资项目列的值前缀，后接项目 id。 */
    public static final String SALARYITEM_PREFIX = "item_";

    /** 该报表。 */
    private final String reportFormId;

    /** 该报表可显示的字段：列值 -> 字段。 */
    private final Map<String, kd.swc.hsbp.business.report.RptShowNodeVo> fieldMap = new LinkedHashMap<>();

    /**
     * The field map is filled once here; refreshField must be called again to pick up salary items
     * changed later.
     */
    public SalaryRptService(String reportFormId) {
        this.reportFormId = reportFormId;
        refreshField();
    }

    public String getReportFormId() {
        return reportFormId;
    }

    /** 重新取该报表可显示的字段：报表的基本与维度字段，加上已审核、启用的薪资项目。 */
    public void refreshField() {
        // Clearing first makes removed or disabled items vanish instead of lingering from the
        // previous load.
        fieldMap.clear();
        // Fixed fields go in first, so the linked map keeps them ahead of salary items.
        for (String[] field : fixedFields(reportFormId)) {
            fieldMap.put(field[0], new kd.swc.hsbp.business.report.RptShowNodeVo(field[0], field[1], field[2]));
        }
        // Only salary items with enable 1 and status C become columns, read in id order.
        QFilter filter = new QFilter("enable", "=", "1").and("status", "=", "C");
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").queryOriginalCollection("id, name", new QFilter[] {filter}, "id")) {
            // Example: item id 42 becomes the column value item_42; a repeated key replaces the
            // earlier entry.
            String value = SALARYITEM_PREFIX + item.getLong("id");
            fieldMap.put(value, new kd.swc.hsbp.business.report.RptShowNodeVo(value, item.getString("name"), GROUP_SALARYITEM));
        }
    }

    /**
     * Column value, display name and group for the report's built-in fields, with names loaded as
     * localized text.
     */
    private static String[][] fixedFields(String reportFormId) {
        String fileNumber = ResManager.loadKDString("档案编号", "SalaryRptService_1", "swc-hsas-business");
        String name = ResManager.loadKDString("姓名", "SalaryRptService_2", "swc-hsas-business");
        String org = ResManager.loadKDString("组织", "SalaryRptService_3", "swc-hsas-business");
        String dept = ResManager.loadKDString("部门", "SalaryRptService_4", "swc-hsas-business");
        String group = ResManager.loadKDString("核算组", "SalaryRptService_5", "swc-hsas-business");
        switch (reportFormId) {
            case "hsas_salarydetailrpt":
                return new String[][] {{COL_FILENUMBER, fileNumber, GROUP_BASIC}, {COL_NAME, name, GROUP_BASIC},
                    {COL_CALTASK, ResManager.loadKDString("核算任务", "SalaryRptService_6", "swc-hsas-business"), GROUP_BASIC},
                    {COL_PERIOD, ResManager.loadKDString("期间", "SalaryRptService_7", "swc-hsas-business"), GROUP_BASIC}};
            case "hsas_monthdeptsalsumrpt":
                return new String[][] {{"adminorg", dept, GROUP_DIMENSION}};
            case "hsas_salarysumrpt":
            case "hsas_salarydiffrpt":
                return new String[][] {{"org", org, GROUP_DIMENSION}, {"adminorg", dept, GROUP_DIMENSION}, {"payrollgroup", group, GROUP_DIMENSION}};
            // Any other form id has no fixed fields, leaving only salary item columns.
            default:
                return new String[0][];
        }
    }

    /** 该列值的字段；不是该报表的字段时为 null。 */
    public kd.swc.hsbp.business.report.RptShowNodeVo getSelectFieldAtt(String fieldValue) {
        // A null value returns null without touching the map.
        return fieldValue == null ? null : fieldMap.get(fieldValue);
    }

    /** 该组的字段，按顺序。 */
    public List<kd.swc.hsbp.business.report.RptShowNodeVo> getFields(String group) {
        List<kd.swc.hsbp.business.report.RptShowNodeVo> fields = new ArrayList<>();
        // Walks the map in insertion order, so results keep the fixed-then-salary-item order.
        for (kd.swc.hsbp.business.report.RptShowNodeVo field : fieldMap.values()) {
            if (field.getGroup().equals(group)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * App cache region shared by all batch data of these reports.
     */
    private static final String APP_CACHE_REGION = "hsas";

    /** 工资明细行的字段。 */
    public static final String COL_FILENUMBER = "filenumber";
    public static final String COL_NAME = "name";
    public static final String COL_CALTASK = "caltask";
    public static final String COL_PERIOD = "period";
    public static final String COL_SALARYITEM = "salaryitem";
    public static final String COL_AMOUNT = "amount";

    /** 该查询是否已全部载入的页面缓存键。 */
    public static String getLoadAllCacheKey(String clickFlag) {
        // The key omits the page id because it is stored in the SWCPageCache opened for that page.
        return "salaryrpt_loadall_" + clickFlag;
    }

    /** 该查询总批数的页面缓存键。 */
    public static String getTotalBatchCacheKey(String clickFlag) {
        return "salaryrpt_totalbatch_" + clickFlag;
    }

    /**
     * Batch keys carry the page id as well as the click flag, since the app cache is not per page;
     * e.g. page p1, flag c1, batch 0 gives salaryrpt_data_p1_c1_0.
     */
    private static String getBatchDataCacheKey(String pageId, String clickFlag, int batch) {
        return "salaryrpt_data_" + pageId + "_" + clickFlag + "_" + batch;
    }

    /**
     * 工资明细：所给薪资档案的核算结果，每人每个薪资项目一行；subTotal 时每人之后一行小计。
     * 按人分批，每批 batchSize 人。
     */
    public static List<List<Map<String, Object>>> querySalaryDetail(Set<Long> salaryFileIds, boolean subTotal, int batchSize) {
        List<List<Map<String, Object>>> batches = new ArrayList<>();
        // An empty id set yields no batches, whereas a set matching no people yields one empty
        // batch.
        if (salaryFileIds.isEmpty()) {
            return batches;
        }
        // Only calculation people with a result id above 0 are read, sorted by file number then
        // task name.
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
                "id, salaryfile.id, salaryfile.number, salaryfile.name, caltask.name, caltask.period.name, calresultid",
                new QFilter[] {new QFilter("salaryfile", "in", salaryFileIds), new QFilter("calresultid", ">", 0L)},
                "salaryfile.number, caltask.name");
        // Groups people by salary file in query order, so all tasks of one file stay together and
        // land in one batch.
        Map<Long, List<DynamicObject>> byFile = new LinkedHashMap<>();
        List<Long> resultIds = new ArrayList<>();
        for (DynamicObject person : persons) {
            byFile.computeIfAbsent(person.getLong("salaryfile.id"), k -> new ArrayList<>()).add(person);
            resultIds.add(person.getLong("calresultid"));
        }
        // Result headers with their entry rows, keyed by primary key for lookup per person.
        Map<Object, DynamicObject> results = new HashMap<>();
        for (DynamicObject result : new SWCDataServiceHelper("hsas_caltable").query("id, hsas_caltableentry.salaryitem, hsas_caltableentry.calamountvalue",
                new QFilter[] {new QFilter("id", "in", resultIds)})) {
            results.put(result.getPkValue(), result);
        }
        List<Map<String, Object>> batch = new ArrayList<>();
        int personCount = 0;
        for (List<DynamicObject> calPersons : byFile.values()) {
            // A full batch is closed only when the next file starts; example: batchSize 2 and
            // files A, B, C give batches [A, B] and [C].
            if (personCount == batchSize) {
                batches.add(batch);
                batch = new ArrayList<>();
                personCount = 0;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject person : calPersons) {
                DynamicObject result = results.get(person.getLong("calresultid"));
                // A person whose result row was not found adds no rows and nothing to the sum.
                if (result == null) {
                    continue;
                }
                for (DynamicObject entry : result.getDynamicObjectCollection("hsas_caltableentry")) {
                    DynamicObject item = entry.getDynamicObject("salaryitem");
                    BigDecimal amount = entry.getBigDecimal("calamountvalue");
                    // One row per result entry; an entry without a salary item gets a null item
                    // name.
                    batch.add(row(person, person.getString("caltask.name"), person.getString("caltask.period.name"),
                            item == null ? null : item.getString("name"), amount));
                    // Null amounts count as zero in the subtotal but stay null in their own row.
                    sum = sum.add(amount == null ? BigDecimal.ZERO : amount);
                }
            }
            // The subtotal covers all tasks of the file and takes number and name from its first
            // person, with task and period left null and the localized subtotal label in the item
            // column.
            if (subTotal) {
                batch.add(row(calPersons.get(0), null, null,
                        ResManager.loadKDString("小计", "SalaryRptService_0", "swc-hsas-business"), sum));
            }
            personCount++;
        }
        // The last batch is added even when empty, so a non-empty id set always gives at least one
        // batch.
        batches.add(batch);
        return batches;
    }

    private static Map<String, Object> row(DynamicObject person, String task, String period, String item, BigDecimal amount) {
        // Keys are the COL_ names, which toRows sets as row properties of the same names.
        Map<String, Object> row = new HashMap<>(8);
        row.put(COL_FILENUMBER, person.getString("salaryfile.number"));
        row.put(COL_NAME, person.getString("salaryfile.name"));
        row.put(COL_CALTASK, task);
        row.put(COL_PERIOD, period);
        row.put(COL_SALARYITEM, item);
        row.put(COL_AMOUNT, amount);
        return row;
    }

    /** 放入一次查询的各批数据，记下总批数并标为已全部载入。 */
    public static void loadBatches(String pageId, String clickFlag, List<List<Map<String, Object>>> batches) {
        for (int i = 0; i < batches.size(); i++) {
            // Each batch is copied into a new ArrayList before caching, under its index counted
            // from 0.
            SWCAppCache.get(APP_CACHE_REGION).put(getBatchDataCacheKey(pageId, clickFlag, i), new ArrayList<>(batches.get(i)));
        }
        SWCPageCache pageCache = new SWCPageCache(pageId);
        // clearCache relies on this count to know how many batch keys to remove; saveChanges then
        // commits both page cache entries.
        pageCache.put(getTotalBatchCacheKey(clickFlag), batches.size());
        pageCache.put(getLoadAllCacheKey(clickFlag), Boolean.TRUE);
        pageCache.saveChanges();
        LOGGER.info("[rpt]SalaryRptService loadBatches pageId {} clickFlag {} batches {}", pageId, clickFlag, batches.size());
    }

    /** 一次查询第 batch 批（从 0 起）的数据；没有时为 null。 */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getBatchData(String pageId, String clickFlag, int batch) {
        // Uses the same key as loadBatches, so pageId, clickFlag and index must match those used
        // when loading.
        return SWCAppCache.get(APP_CACHE_REGION).get(getBatchDataCacheKey(pageId, clickFlag, batch), List.class);
    }

    /** 清掉一次查询缓存的数据与其批数、载入标识；没有查询标识时什么都不做。 */
    public static void clearCache(String pageId, String clickFlag) {
        if (clickFlag == null || clickFlag.isEmpty()) {
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(pageId);
        // The count must be read before its key is removed; if no count is stored, no batch data
        // is removed.
        Integer totalBatch = pageCache.get(getTotalBatchCacheKey(clickFlag), Integer.class);
        for (int i = 0; totalBatch != null && i < totalBatch; i++) {
            SWCAppCache.get(APP_CACHE_REGION).remove(getBatchDataCacheKey(pageId, clickFlag, i));
        }
        pageCache.remove(getTotalBatchCacheKey(clickFlag));
        pageCache.remove(getLoadAllCacheKey(clickFlag));
        pageCache.saveChanges();
        LOGGER.info("[rpt]SalaryRptService clearCache pageId {} clickFlag {}", pageId, clickFlag);
    }

    /** 把一批数据变为报表行。 */
    public static DynamicObjectCollection toRows(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType, List<Map<String, Object>> data) {
        // Builds a collection of the given row type with no parent.
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : data) {
            DynamicObject row = new DynamicObject(rowType);
            // Each map entry is set as a property by its key, so keys must be property names of
            // rowType.
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }
}
