/*
 * Supports viewing, editing, importing and deleting overridden calculation results of a payroll
 * task. It has two cover types: "2" selects the summary entity, and any other value selects the
 * proration entity, whose rows are keyed person#item#index. Person lists are narrowed by the
 * user's data rules (getCalPersonData, checkPersonStatus) and by COVER_STATES and the tax lock
 * (canCover). When cover data changes, checkAndCalBack and doCalBack return already-calculated
 * persons to UNCAL and refresh the task status. The import path runs readExcelData, then
 * initImportProgressMap, then repeated updateImportProgress calls. updateImportProgress also
 * maintains an importing_<task> entry, which checkTaskAndUserIsMutex reads to block other
 * operations until the import finishes.
 */
package kd.swc.hsas.business.cal.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算结果覆盖的公共方法。
 * <p>覆盖数据：汇总覆盖 hsas_calresultcoverdata（核算人员、薪酬项目、覆盖值），一人一项一行，行标识 idstr 为核算人员 id；
 * 分段覆盖 hsas_prorationcoverdata（另有分段序号与起止日期），行标识 idstr 为“核算人员#薪酬项目#分段序号”。
 * 可覆盖的薪酬项目为任务计算规则版本中勾选了“结果覆盖”的项目；分段取自核算表中分段序号大于 0 的项目结果。</p>
 * <p>导入进度在应用缓存 hsas_resultcover_import 中，键为进度键（resultcoverimport_%s / prorationcoverimport_%s）填入 traceId；
 * 任务上正在进行的导入另记一条（importing_任务），导入完成时去掉。</p>
 */
public final class CalResultCoverHelper {
    private static final Log LOG = LogFactory.getLog(CalResultCoverHelper.class);
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    private static final String APP_ID = "/UHMBBGZQ65X";
    private static final String ENTITY_CALPERSON = "hsas_calperson";
    public static final String ENTITY_SUM_COVER = "hsas_calresultcoverdata";
    public static final String ENTITY_PRORATION_COVER = "hsas_prorationcoverdata";
    /** 结果覆盖导入进度所在的应用缓存区域 */
    public static final String CACHE_IMPORT = "hsas_resultcover_import";
    /** 允许结果覆盖的核算状态：未计算、税前计算完成、计算完成、计算失败、计算出错 */
    private static final List<String> COVER_STATES = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PRECAL_CALED.getCode(),
            CalStateEnum.CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.CAL_ERROR.getCode());
    /** 覆盖后需退回重算的核算状态 */
    private static final List<String> CALCULATED_STATES = Arrays.asList(CalStateEnum.PRECAL_CALED.getCode(), CalStateEnum.CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.CAL_ERROR.getCode());

    private CalResultCoverHelper() {
    }

    /**
     * Opens a per-task cache region that holds the view page's search text and data-count entries.
     */
    private static ISWCAppCache taskCache(Long taskId) {
        return SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
    }

    // ------------------------------------------------------------------ 任务信息

    /** 任务的名称、编码、类型、场景、期间、次数与币别。 */
    public static Map<String, String> assembleTaskInfo(Long taskId) {
        // Returns an empty map for a missing task. Values are read as strings, so calcount arrives
        // as text.
        Map<String, String> info = new HashMap<>(16);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
        if (task == null) {
            return info;
        }
        info.put("taskName", task.getString("name"));
        info.put("taskNumber", task.getString("number"));
        info.put("taskType", task.getString("tasktype"));
        info.put("payrollScene", task.getString("payrollscenev.name"));
        info.put("payrollDate", task.getString("period.name"));
        info.put("calCount", task.getString("calcount"));
        info.put("currencyName", task.getString("payrollgroupv.currency.name"));
        return info;
    }

    /** 任务的币别精度（precision）、币别（currencyId、currencyname）与任务名称（name）。 */
    public static Map<String, Object> getTaskCurrencyPrecision(Long taskId) {
        // With no task or no currency, precision defaults to 2 and currencyId to 0.
        Map<String, Object> map = new HashMap<>(8);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
        DynamicObject currency = task == null ? null : task.getDynamicObject("payrollgroupv.currency");
        map.put("precision", currency == null ? 2 : currency.getInt("amtprecision"));
        map.put("currencyId", currency == null ? 0L : currency.getLong("id"));
        map.put("currencyname", currency == null ? null : currency.getString("name"));
        map.put("name", task == null ? null : task.getString("name"));
        return map;
    }

    /** 导入模板首行的说明：任务、编码、期间与币别。 */
    public static Map<String, String> assembleExportDescInfo(Long taskId) {
        // Reuses assembleTaskInfo with renamed keys in a fixed order. A missing task gives four
        // null values.
        Map<String, String> task = assembleTaskInfo(taskId);
        Map<String, String> desc = new LinkedHashMap<>(8);
        desc.put("taskName", task.get("taskName"));
        desc.put("taskNumber", task.get("taskNumber"));
        desc.put("period", task.get("payrollDate"));
        desc.put("currency", task.get("currencyName"));
        return desc;
    }

    /** 人员排序列：档案编号、姓名、工号。 */
    public static Map<String, String> assemblePersonSortColumnMap(Long taskId) {
        Map<String, String> columns = new LinkedHashMap<>(4);
        columns.put("filenumber", ResManager.loadKDString("档案编号", "CalResultCoverHelper_2", SWC_HSAS_BUSINESS));
        columns.put("name", ResManager.loadKDString("姓名", "CalResultCoverHelper_3", SWC_HSAS_BUSINESS));
        columns.put("empnumber", ResManager.loadKDString("工号", "CalResultCoverHelper_4", SWC_HSAS_BUSINESS));
        return columns;
    }

    // ------------------------------------------------------------------ 薪酬项目

    /** 计算规则版本中允许结果覆盖的薪酬项目：项目 id（文本）-> 项目名称，按规则分录顺序。 */
    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        // Keys are text ids, which is why getProrationItemDataList compares String.valueOf(item
        // id). A null id or missing version gives an empty map.
        Map<String, Object> items = new LinkedHashMap<>(16);
        DynamicObject ruleV = calRuleVid == null ? null : new SWCDataServiceHelper("hsas_calrulev").queryOne(calRuleVid);
        if (ruleV == null) {
            return items;
        }
        for (DynamicObject row : ruleV.getDynamicObjectCollection("calruleitementry")) {
            DynamicObject item = row.getDynamicObject("salaryitem");
            // Rule entries without a salary item, or not marked isresultcover, are skipped. A
            // repeated item keeps its first position with the last name.
            if (item != null && row.getBoolean("isresultcover")) {
                items.put(String.valueOf(item.getLong("id")), item.getString("name"));
            }
        }
        return items;
    }

    /** 给每个项目补上编码、唯一编码与数据类型。 */
    public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {
        if (salaryItemMap.isEmpty()) {
            return;
        }
        // Every map passed in must be mutable. Ids with no salary item row keep their maps
        // unchanged.
        DynamicObject[] items = new SWCDataServiceHelper("hsbs_salaryitem").query("id,number,uniquecode,datatype",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(salaryItemMap.keySet()))});
        for (DynamicObject item : items) {
            Map<String, String> info = salaryItemMap.get(item.getLong("id"));
            info.put("itemnumber", item.getString("number"));
            info.put("uniquecode", item.getString("uniquecode"));
            info.put("datatype", item.getString("datatype.name"));
        }
    }

    // ------------------------------------------------------------------ 核算人员

    /** 当前用户按权限项可见的、任务中的核算人员（selectAll 时为任务全部，否则为所给的人员），按档案编号排序。 */
    public static DynamicObject[] getCalPersonData(List<Long> calPersonIds, Long taskId, boolean selectAll, String permItemId) {
        // Null rules (no permission) give nothing. So does an empty explicit selection when
        // selectAll is false.
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID, ENTITY_CALPERSON, permItemId);
        if (rules == null || (!selectAll && (calPersonIds == null || calPersonIds.isEmpty()))) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(rules);
        // The task condition applies in both modes, so explicit ids outside the task are dropped.
        filters.add(new QFilter("caltask", "=", taskId));
        if (!selectAll) {
            filters.add(new QFilter("id", "in", calPersonIds));
        }
        return new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,filenumber,name,empnumber,calstatus,taxdeclarestatus",
                filters.toArray(new QFilter[0]), "filenumber");
    }

    /** 当前用户按权限项可见的所给核算人员。 */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIds, String permItemId) {
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID, ENTITY_CALPERSON, permItemId);
        // Without rules, a 1 != 1 condition replaces them, which no row satisfies, so the result
        // is empty. calPersonIds must be non-null for the id condition.
        List<QFilter> filters = new ArrayList<>(rules == null ? List.of(new QFilter("1", "!=", 1)) : rules);
        filters.add(new QFilter("id", "in", calPersonIds));
        return new SWCDataServiceHelper(ENTITY_CALPERSON).queryOriginalCollection("id,filenumber,name,calstatus,taxdeclarestatus",
                filters.toArray(new QFilter[0]));
    }

    /** 核算状态允许结果覆盖、且（启用算税时）个税未锁定的人员。 */
    public static List<DynamicObject> checkValidCalPersonList(Long taskId, Boolean taxCalEnable, DynamicObject[] calPersons) {
        List<DynamicObject> valid = new ArrayList<>(16);
        if (calPersons == null) {
            return valid;
        }
        for (DynamicObject person : calPersons) {
            if (canCover(person, taxCalEnable)) {
                valid.add(person);
            }
        }
        return valid;
    }

    private static boolean canCover(DynamicObject person, Boolean taxCalEnable) {
        // The status must be one of COVER_STATES. Example: APPROVALED fails here before the tax
        // check.
        if (!COVER_STATES.contains(person.getString("calstatus"))) {
            return false;
        }
        // The tax lock matters only when taxCalEnable is Boolean TRUE. Then taxdeclarestatus "1"
        // excludes the person; a null or false flag ignores that status.
        return !Boolean.TRUE.equals(taxCalEnable) || !"1".equals(person.getString("taxdeclarestatus"));
    }

    /** 所给人员中可结果覆盖的。 */
    public static List<Long> getValidPersonIdList(List<Long> calPersonIds, Boolean taxCalEnable) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] persons = new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,calstatus,taxdeclarestatus",
                new QFilter[] {new QFilter("id", "in", calPersonIds)});
        // Applies the same canCover rule as checkValidCalPersonList, but starting from ids rather
        // than loaded objects.
        return Arrays.stream(persons).filter(p -> canCover(p, taxCalEnable)).map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** 按档案编号排序的人员。 */
    public static List<Long> getSortedPersonIdList(List<Long> calPersonIds, Long taskId) {
        // Persons not in the task are dropped, and the rest are ordered by file number.
        DynamicObject[] persons = new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,filenumber",
                new QFilter[] {new QFilter("id", "in", calPersonIds), new QFilter("caltask", "=", taskId)}, "filenumber");
        return Arrays.stream(persons).map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** 人员的个税申报状态（1 为已锁定）。 */
    public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIds) {
        Map<Long, String> status = new HashMap<>(16);
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return status;
        }
        for (DynamicObject person : new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,taxdeclarestatus",
                new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            status.put(person.getLong("id"), person.getString("taxdeclarestatus"));
        }
        return status;
    }

    /** 人员的简要信息：人员 id（文本）-> {id、filenumber、name、empnumber、calstatus}。 */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(List<DynamicObject> calPersons, Long taskId, boolean selectAll) {
        // Keyed by the text id. A duplicate person keeps its first position with the last values.
        Map<String, Map<String, String>> map = new LinkedHashMap<>(calPersons.size());
        for (DynamicObject person : calPersons) {
            Map<String, String> one = new HashMap<>(8);
            one.put("id", person.getString("id"));
            one.put("filenumber", person.getString("filenumber"));
            one.put("name", person.getString("name"));
            one.put("empnumber", person.getString("empnumber"));
            one.put("calstatus", person.getString("calstatus"));
            map.put(person.getString("id"), one);
        }
        return map;
    }

    /** 任务中是否有计算中或计算回滚中的人员。 */
    public static boolean checkHasDoingTask(Long taskId) {
        // Both calculating and cancel-calculating count as in progress. One such person is enough
        // to return true.
        QFilter filter = new QFilter("caltask", "=", taskId).and("calstatus", "in",
                Arrays.asList(CalStateEnum.CALING.getCode(), CalStateEnum.CANCELCALING.getCode()));
        return new SWCDataServiceHelper(ENTITY_CALPERSON).count(new QFilter[] {filter}) > 0;
    }

    /** 任务下当前用户按该权限项的数据规则可见的核算人员；无该权限时为空。 */
    public static List<Long> getValidDataAuthPersonIdList(Long calTaskId, String permItemId) {
        // Passes an empty selection so every person of the task is checked against the rules.
        return new ArrayList<>(CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(RequestContext.get().getCurrUserId(), APP_ID,
                permItemId, new ArrayList<>(), calTaskId));
    }

    /** 有该类覆盖数据、且当前用户按权限项可见的人员。 */
    public static List<Long> getResultCoverDataPersonIdList(Long taskId, String permItemId, String coverType) {
        Set<Long> withData = new LinkedHashSet<>();
        // Reads every cover row of the task for the cover type, with no extra filter.
        for (DynamicObject row : coverRows(taskId, coverType, null)) {
            withData.add(row.getLong("calperson.id"));
        }
        List<Long> visible = getValidDataAuthPersonIdList(taskId, permItemId);
        // Keeps the order in which persons first appear in the cover data, limited to persons the
        // user may see.
        return withData.stream().filter(visible::contains).collect(Collectors.toList());
    }

    /** 所给人员中档案编号或姓名含搜索文本的人数。 */
    public static int getCalPersonDyObjCount(List<Long> personIds, Long taskId, String searchText) {
        if (personIds == null || personIds.isEmpty()) {
            return 0;
        }
        QFilter filter = new QFilter("id", "in", personIds).and("caltask", "=", taskId);
        if (searchText != null && !searchText.isEmpty()) {
            // The search matches file number or name with like %text%, ANDed with the id and task
            // conditions.
            filter.and(new QFilter("filenumber", "like", "%" + searchText + "%").or(new QFilter("name", "like", "%" + searchText + "%")));
        }
        return new SWCDataServiceHelper(ENTITY_CALPERSON).count(new QFilter[] {filter});
    }

    // ------------------------------------------------------------------ 覆盖数据

    private static String coverEntity(String coverType) {
        // "2" selects the summary entity. Any other value, including null, selects the proration
        // entity.
        return "2".equals(coverType) ? ENTITY_SUM_COVER : ENTITY_PRORATION_COVER;
    }

    private static List<DynamicObject> coverRows(Long taskId, String coverType, QFilter more) {
        QFilter filter = new QFilter("caltask", "=", taskId);
        if (more != null) {
            filter.and(more);
        }
        // Proration rows also read the segment index and start and end dates.
        return Arrays.asList(new SWCDataServiceHelper(coverEntity(coverType)).query(
                "id,calperson,salaryitem,covervalue" + ("2".equals(coverType) ? "" : ",prorationindex,startdate,enddate"), new QFilter[] {filter}));
    }

    /** 分段覆盖数据的行标识：核算人员#薪酬项目#分段序号。 */
    public static String prorationIdStr(long personId, long itemId, int index) {
        // Example: person 101, item 205, segment 2 gives "101#205#2". Callers split on '#' and
        // take part 0 as the person id.
        return personId + "#" + itemId + "#" + index;
    }

    /** 分段覆盖数据的条数（人员档案编号或姓名含搜索文本）。 */
    public static int getProrationCoverDataCount(Long taskId, String searchText, String pageType, String personPageId) {
        int count = 0;
        // Counts cover rows, not persons, so a person with three overridden segments counts three.
        for (DynamicObject row : coverRows(taskId, "1", null)) {
            if (matchesSearchText(row.getDynamicObject("calperson"), searchText)) {
                count++;
            }
        }
        return count;
    }

    /** 没有搜索文本，或人员的档案编号或姓名含搜索文本。 */
    public static boolean matchesSearchText(DynamicObject person, String searchText) {
        // && binds before ||, so a null person passes only when there is no search text.
        return searchText == null || searchText.isEmpty() || person != null
                && (person.getString("filenumber").contains(searchText) || person.getString("name").contains(searchText));
    }

    /** 按核算人员删除汇总覆盖数据。 */
    public static void deleteSumCoverDataByIds(List<String> personIdStrs) {
        // Each string must be a plain numeric person id. The delete removes all summary cover rows
        // of those persons and has no task condition.
        List<Long> ids = personIdStrs.stream().map(Long::valueOf).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY_SUM_COVER, new QFilter[] {new QFilter("calperson", "in", ids)});
        }
    }

    /** 按行标识（核算人员#薪酬项目#分段序号）删除分段覆盖数据。 */
    public static void deleteProrationCoverDataByKeys(List<String> idStrs) {
        for (String idStr : idStrs) {
            String[] parts = idStr.split("#");
            // Keys with fewer than three parts are skipped silently. Each valid key issues its own
            // delete.
            if (parts.length < 3) {
                continue;
            }
            QFilter filter = new QFilter("calperson", "=", Long.valueOf(parts[0])).and("salaryitem", "=", Long.valueOf(parts[1]))
                    .and("prorationindex", "=", Integer.valueOf(parts[2]));
            DeleteServiceHelper.delete(ENTITY_PRORATION_COVER, new QFilter[] {filter});
        }
    }

    /** 行标识中核算状态允许修改覆盖数据、且有数据权限的。 */
    public static List<String> checkPersonStatus(Long taskId, List<String> idStrList, String coverType, String permItemId) {
        // Part 0 of a key is the person id for both cover types, since summary keys are the person
        // id itself.
        Set<Long> personIds = idStrList.stream().map(s -> Long.valueOf(s.split("#")[0])).collect(Collectors.toCollection(LinkedHashSet::new));
        Boolean taxCalEnable = kd.swc.hsbp.business.taxservice.TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        // Persons outside the task, hidden by data rules, in a non-covering status or tax-locked
        // all drop out.
        Set<Long> valid = checkValidCalPersonList(taskId, taxCalEnable, getCalPersonData(new ArrayList<>(personIds), taskId, false, permItemId))
                .stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        // Returns the original keys in their original order, so several keys of one person stay or
        // go together.
        return idStrList.stream().filter(s -> valid.contains(Long.valueOf(s.split("#")[0]))).collect(Collectors.toList());
    }

    /** 覆盖数据删除后需退回重算的人员（已计算过的）：覆盖类型 -> 人员。 */
    public static Map<String, List<Long>> assembleNeedCalBackPersonId(Long taskId, List<String> idList, String coverType) {
        Map<String, List<Long>> map = new HashMap<>(2);
        // Duplicate persons collapse, so three segment keys of one person give one id.
        List<Long> personIds = idList.stream().map(s -> Long.valueOf(s.split("#")[0])).distinct().collect(Collectors.toList());
        List<Long> calculated = calculated(personIds);
        if (!calculated.isEmpty()) {
            // An empty result leaves the map empty rather than mapping the cover type to an empty
            // list.
            map.put(coverType, calculated);
        }
        return map;
    }

    private static List<Long> calculated(List<Long> personIds) {
        if (personIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Only persons in CALCULATED_STATES need a recalculation. UNCAL persons are left out.
        QFilter filter = new QFilter("id", "in", personIds).and("calstatus", "in", CALCULATED_STATES);
        return Arrays.stream(new SWCDataServiceHelper(ENTITY_CALPERSON).query("id", new QFilter[] {filter}))
                .map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** 覆盖数据变了的人员中已计算过的，退回为未计算（结果需重算）。 */
    public static void checkAndCalBack(List<Long> personIds, Long taskId) {
        List<Long> calculated = calculated(personIds);
        if (!calculated.isEmpty()) {
            doCalBack(taskId, calculated);
        }
    }

    /** 人员退回为未计算，并重算任务状态。 */
    public static void doCalBack(Long taskId, List<Long> personIds) {
        // Every given person is set to UNCAL regardless of its current status, so callers pass
        // only calculated persons.
        DynamicObject[] persons = new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,calstatus", new QFilter[] {new QFilter("id", "in", personIds)});
        for (DynamicObject person : persons) {
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
        }
        SaveServiceHelper.save(persons);
        // The task status update runs only after the persons have been saved.
        PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
    }

    /** 覆盖服务：覆盖类型 2 为汇总覆盖，其余为分段覆盖。 */
    public static ResultCoverService getResultCoverService(String coverType) {
        return new ResultCoverService(coverType);
    }

    // ------------------------------------------------------------------ 分段

    /**
     * 人员的分段项目结果：核算表中分段序号大于 0、且项目在计算规则版本中允许结果覆盖的行（带 calpersonid）。
     */
    public static List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> personIds, boolean selectAll, Long taskId) {
        // Keys are text ids, matched against String.valueOf of each entry's item id.
        Set<String> coverItems = assembleCoverSalaryItemMap(calRuleVid).keySet();
        List<DynamicObject> result = new ArrayList<>(16);
        QFilter filter = new QFilter("caltask", "=", taskId);
        if (!selectAll) {
            // When selectAll is false, personIds must be non-null.
            filter.and("calpersonid", "in", personIds);
        }
        for (DynamicObject table : new SWCDataServiceHelper("hsas_caltable").query("calpersonid,hsas_caltableentry", new QFilter[] {filter})) {
            for (DynamicObject entry : table.getDynamicObjectCollection("hsas_caltableentry")) {
                // Keeps only segment entries (index above 0) whose item is coverable under the
                // given rule version.
                if (entry.getInt("slprorationindex") > 0 && coverItems.contains(String.valueOf(entry.getLong("salaryitem.id")))) {
                    // Stamps the person id onto the entry, so later steps can build
                    // person#item#index keys without the parent table.
                    entry.set("calpersonid", table.getLong("calpersonid"));
                    result.add(entry);
                }
            }
        }
        // Sorted by person, then item, then segment. Example: (5,20,2), (5,10,1) and (3,30,1)
        // become (3,30,1), (5,10,1), (5,20,2).
        result.sort(Comparator.comparingLong((DynamicObject e) -> e.getLong("calpersonid")).thenComparingLong(e -> e.getLong("salaryitem.id"))
                .thenComparingInt(e -> e.getInt("slprorationindex")));
        return result;
    }

    /** 分段覆盖的编辑数据：每段一行（idstr、人员、项目、分段序号、起止日期、计算值、已覆盖的值）。 */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId, List<DynamicObject> prorationItems, boolean selectAll) {
        Map<String, DynamicObject> covers = new HashMap<>(16);
        // Indexes the task's existing proration covers by key, so each segment looks up its
        // override in constant time.
        for (DynamicObject row : coverRows(taskId, "1", null)) {
            covers.put(prorationIdStr(row.getLong("calperson.id"), row.getLong("salaryitem.id"), row.getInt("prorationindex")), row);
        }
        List<Map<String, String>> list = new ArrayList<>(prorationItems.size());
        for (DynamicObject entry : prorationItems) {
            String idStr = prorationIdStr(entry.getLong("calpersonid"), entry.getLong("salaryitem.id"), entry.getInt("slprorationindex"));
            Map<String, String> row = new HashMap<>(12);
            row.put("idstr", idStr);
            row.put("calperson", String.valueOf(entry.getLong("calpersonid")));
            row.put("salaryitem", String.valueOf(entry.getLong("salaryitem.id")));
            row.put("itemname", entry.getString("salaryitem.name"));
            row.put("prorationindex", String.valueOf(entry.getInt("slprorationindex")));
            row.put("startdate", kd.swc.hsbp.common.util.SWCDateTimeUtils.format(entry.getDate("slstartdate"), "yyyy-MM-dd"));
            row.put("enddate", kd.swc.hsbp.common.util.SWCDateTimeUtils.format(entry.getDate("slenddate"), "yyyy-MM-dd"));
            // A null amount stays null. toPlainString avoids exponent text, so 1E+3 becomes
            // "1000".
            row.put("calvalue", entry.get("calamountvalue") == null ? null : entry.getBigDecimal("calamountvalue").toPlainString());
            DynamicObject cover = covers.get(idStr);
            // A segment with no cover row, or a null cover value, shows null.
            row.put("covervalue", cover == null || cover.get("covervalue") == null ? null : cover.getBigDecimal("covervalue").toPlainString());
            list.add(row);
        }
        return list;
    }

    /** 当前计算规则下仍有效的分段行标识（只看所给项目）。 */
    public static List<String> assembleNewVersionProrationList(List<DynamicObject> prorationItems, Set<Long> itemIdSet) {
        // itemIdSet holds Long ids, so it is compared directly with the entry's item id.
        return prorationItems.stream().filter(e -> itemIdSet.contains(e.getLong("salaryitem.id")))
                .map(e -> prorationIdStr(e.getLong("calpersonid"), e.getLong("salaryitem.id"), e.getInt("slprorationindex")))
                .collect(Collectors.toList());
    }

    /** 所选分段行的编辑数据（同 assembleProrationItemCoverDataList）。 */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId, List<String> idStrList, boolean selectAll) {
        // Only the persons named in the keys are loaded. The task must exist for its calrulev to
        // be read.
        List<Long> personIds = idStrList.stream().map(s -> Long.valueOf(s.split("#")[0])).distinct().collect(Collectors.toList());
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("calrulev", taskId);
        List<DynamicObject> items = getProrationItemDataList(task.getLong("calrulev.id"), personIds, selectAll, taskId);
        // Builds rows for all segments of those persons, then keeps only the requested keys.
        return assembleProrationItemCoverDataList(taskId, items, selectAll).stream().filter(r -> idStrList.contains(r.get("idstr")))
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ 查看页的缓存

    private static String searchKey(Long taskId, String pageId) {
        // Example: task 7, page "abc" gives viewsearchtext_7_abc. The page id separates open view
        // pages of the same task.
        return String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, pageId);
    }

    public static void cacheSearchText(String searchText, Long taskId, String pageId) {
        // Null is stored as the empty string.
        taskCache(taskId).put(searchKey(taskId, pageId), searchText == null ? "" : searchText);
    }

    public static String getCacheSearchText(Long taskId, String pageId) {
        return taskCache(taskId).get(searchKey(taskId, pageId), String.class);
    }

    public static void cleanCacheSearchText(Long taskId, String pageId) {
        taskCache(taskId).remove(searchKey(taskId, pageId));
    }

    public static void removeResultCoverDataCountCache(Long taskId, String pageId) {
        taskCache(taskId).remove(String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, pageId));
    }

    // ------------------------------------------------------------------ 导入

    /** 读上传文件第一页：行号不超过 2 的为表头，其后为数据行。读不了时只记日志。 */
    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        // The url is read from the attachment file service.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // Rows numbered up to 2 are headers and are kept even if empty. Later rows are
                    // kept only when they hold data.
                    if (row.getRowNum() <= 2) {
                        dataHead.add(row.getData());
                    } else if (!row.getData().isEmpty()) {
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Exception e) {
            // A failure is only logged. Callers receive whatever rows were collected before it.
            LOG.error("read result cover excel " + url, e);
        }
    }

    private static String progressKey(String traceId, String cacheKey) {
        // cacheKey is a format pattern with one %s, such as resultcoverimport_%s, and the traceId
        // fills it.
        return String.format(Locale.ROOT, cacheKey, traceId);
    }

    /** 导入开始：共 total 行，成功、失败均为 0。 */
    public static void initImportProgressMap(String traceId, int total, String cacheKey) {
        Map<String, Integer> progress = new HashMap<>(4);
        progress.put("totalcount", total);
        progress.put("successcount", 0);
        progress.put("failcount", 0);
        // A copy of the map is stored.
        SWCAppCache.get(CACHE_IMPORT).put(progressKey(traceId, cacheKey), new HashMap<>(progress));
    }

    /** 导入进度：已成功、已失败的行数；未完成时在任务上记下正在导入（谁在导），完成时去掉。 */
    public static void updateImportProgress(String traceId, Long taskId, int successCount, int failCount, String cacheKey) {
        // Reads the stored entry through getImportProgressMap, so a missing entry starts from
        // total 0.
        Map<String, Integer> progress = getImportProgressMap(traceId, cacheKey);
        progress.put("successcount", successCount);
        progress.put("failcount", failCount);
        SWCAppCache.get(CACHE_IMPORT).put(progressKey(traceId, cacheKey), new HashMap<>(progress));
        String importingKey = "importing_" + taskId;
        // Example: with total 50, 30 successes and 20 failures end the import and remove the
        // importing entry. With 30 and 10, the entry is rewritten with this traceId and the
        // current user.
        if (successCount + failCount >= progress.getOrDefault("totalcount", 0)) {
            SWCAppCache.get(CACHE_IMPORT).remove(importingKey);
        } else {
            Map<String, String> importing = new HashMap<>(2);
            importing.put("traceId", traceId);
            importing.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            SWCAppCache.get(CACHE_IMPORT).put(importingKey, importing);
        }
    }

    /** 导入进度（totalcount、successcount、failcount）；没有时各为 0。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> getImportProgressMap(String traceId, String cacheKey) {
        // The stored values can be any type whose text is an integer, because each one is parsed
        // through toString.
        Map<String, Object> stored = SWCAppCache.get(CACHE_IMPORT).get(progressKey(traceId, cacheKey), HashMap.class);
        Map<String, Integer> progress = new HashMap<>(4);
        for (String key : Arrays.asList("totalcount", "successcount", "failcount")) {
            Object v = stored == null ? null : stored.get(key);
            progress.put(key, v == null ? 0 : Integer.valueOf(v.toString()));
        }
        return progress;
    }

    /** 把导入进度报给导入时建的后台任务。 */
    public static void updateImportFloatingProcess(int percentage, String traceId) {
        // The background task id lives in its own cache region named after the traceId. Without
        // one, no progress is reported.
        String bgTaskId = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", traceId)).get("bgTaskId", String.class);
        if (bgTaskId != null && !bgTaskId.isEmpty()) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, "", null);
        }
    }

    /**
     * 核算任务正在后台导入结果覆盖数据时，别的操作（如审核）不能进行：返回提示，可以进行时为空串。
     */
    @SuppressWarnings("unchecked")
    public static String checkTaskAndUserIsMutex(Long calTaskId, long userId, CalPersonOperationEnum operationEnum) {
        // Reads the entry that updateImportProgress writes while an import of this task is
        // unfinished.
        Map<String, String> importing = SWCAppCache.get(CACHE_IMPORT).get("importing_" + calTaskId, HashMap.class);
        if (importing == null) {
            return "";
        }
        // The current user's own import gets a different message from another user's. Both block
        // the operation.
        if (String.valueOf(userId).equals(importing.get("userId"))) {
            return ResManager.loadKDString("您正在为该核算任务导入结果覆盖数据，请导入完成后再{0}。", "CalResultCoverHelper_0", SWC_HSAS_BUSINESS,
                    operationEnum.getOperationName());
        }
        return ResManager.loadKDString("其他用户正在为该核算任务导入结果覆盖数据，请导入完成后再{0}。", "CalResultCoverHelper_1", SWC_HSAS_BUSINESS,
                operationEnum.getOperationName());
    }
}
