/*
 * Answers retro-calculation questions for payroll tasks by querying platform entities through
 * SWCDataServiceHelper: earlier periods of a period type, the org that owns coded records, whether
 * retro configs and events exist or are referenced, retro difference rows, salary item attributes,
 * and watched-data changes made since a person was last calculated. It also writes one retro event
 * per given calculation person at audit time. Each public method builds its own filters and helper
 * instances, so calls share no state and need no particular order. getRetroEntryDetail takes its
 * reason text from RetroCalUtils.getRetroReasonByFile.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsas.business.cal.utils.RetroCalUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 回溯计算服务。
 */
public class RetroCalService {

    /**
     * 回溯开始日期：同一期间类型下，当前期间（开始日期为 curPeriodStartDate）往前第 prePeriodCount 个期间的开始日期。
     * 期间不够时抛出业务异常。
     */
    public Date assembleRetroDate(Long periodTypeId, Date curPeriodStartDate, Integer prePeriodCount) {
        // A null count is treated as zero, so a null, zero or negative prePeriodCount returns the
        // current start date unchanged without any query.
        int count = prePeriodCount == null ? 0 : prePeriodCount;
        if (count <= 0) {
            return curPeriodStartDate;
        }
        // Only periods of the same type that start strictly before the current one are fetched,
        // newest first, so index 0 is the period just before the current one.
        DynamicObject[] before = new SWCDataServiceHelper("hsas_calperiod").query("id,startdate",
            new QFilter("periodtypeid", "=", periodTypeId).and("startdate", "<", curPeriodStartDate).toArray(), "startdate desc");
        // At least count earlier periods must exist; otherwise index count - 1 below would be out
        // of range, so a business exception with a localized message is raised instead.
        if (before.length < count) {
            throw new KDBizException(ResManager.loadKDString("当前期间之前的期间不足，无法生成回溯开始日期。", "RetroCalService_0", "swc-hsas-business"));
        }
        // Example: with count 3 and earlier periods starting in March, February and January
        // (descending), before[2] is January's start date.
        return before[count - 1].getDate("startdate");
    }

    /**
     * 按编码查数据所属的算发薪管理组织：编码 -> (组织 id, 组织编码)。找不到的编码不在结果里。
     */
    public Map<String, Pair<Long, String>> queryRelatedOrg(List<String> numbers, String entityId) {
        Map<String, Pair<Long, String>> result = new HashMap<>(16);
        // A null or empty list returns an empty mutable map without querying.
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper(entityId).queryOriginalCollection("number,org.id,org.number",
            new QFilter[]{new QFilter("number", "in", new ArrayList<>(numbers))});
        for (DynamicObject row : rows) {
            // A null org number is stored as an empty string, so the pair's second element is
            // never null; if two rows share a number, the later row overwrites the earlier one.
            String orgNumber = row.getString("org.number");
            result.put(row.getString("number"), Pair.of(row.getLong("org.id"), orgNumber == null ? "" : orgNumber));
        }
        return result;
    }

    /** 回溯配置是否已被薪资核算场景引用。 */
    public Boolean checkRetroCfgRefed(Long retroCfgId) {
        // True as soon as at least one payroll scene row has this config in its retrocfg field.
        return new SWCDataServiceHelper("hsas_payrollscene").count(new QFilter[]{new QFilter("retrocfg", "=", retroCfgId)}) > 0;
    }

    /** 回溯事件的来源、引用状态与引用它的核算任务名称：eventSource、refStatus、refTask。 */
    public Map<String, String> getRetroEventRefInfo(Long eventId) {
        Map<String, String> info = new HashMap<>(4);
        DynamicObject event = new SWCDataServiceHelper("hsas_retroevent").queryOriginalOne("eventsource,refstatus,reftask.name",
            new QFilter[]{new QFilter("id", "=", eventId)});
        // When no event matches, the map stays empty rather than null, so callers must expect all
        // three keys to be absent.
        if (event != null) {
            info.put("eventSource", event.getString("eventsource"));
            info.put("refStatus", event.getString("refstatus"));
            info.put("refTask", event.getString("reftask.name"));
        }
        return info;
    }

    /** 回溯事件是否还在。 */
    public boolean checkRetroEventExist(Long eventId) {
        // A null id short-circuits to false without querying.
        return eventId != null && new SWCDataServiceHelper("hsas_retroevent").count(new QFilter[]{new QFilter("id", "=", eventId)}) > 0;
    }

    /** 核算任务引用的、该薪资档案的回溯事件。 */
    public List<Long> getTaskFileRetroEvent(Long calTaskId, Long salaryFileId) {
        List<Long> ids = new ArrayList<>(10);
        // An event must match both the referencing task and the salary file; ids come back in
        // query order, since no sort is given.
        QFilter filter = new QFilter("reftask", "=", calTaskId).and("salaryfile", "=", salaryFileId);
        for (DynamicObject event : new SWCDataServiceHelper("hsas_retroevent").queryOriginalCollection("id", new QFilter[]{filter})) {
            ids.add(event.getLong("id"));
        }
        return ids;
    }

    /**
     * 核算名单某薪酬项目的回溯差异明细：本任务发起的回溯中，该人员薪资档案在各回溯任务里的差异。
     * 每行：salaryitem、retroreason、retrotask、diffvalue、retrocalvalue、srccalvalue、srctask、retropersonid、srcpersonid。
     */
    public List<Map<String, Object>> getRetroEntryDetail(Long calTaskId, Long calPersonId, Long salaryItemId) {
        DynamicObject person = new SWCDataServiceHelper("hsas_calperson").queryOriginalOne("salaryfile.id",
            new QFilter[]{new QFilter("id", "=", calPersonId)});
        // An unknown calculation person yields an immutable empty list, unlike the mutable list
        // returned on the normal path.
        if (person == null) {
            return Collections.emptyList();
        }
        long salaryFileId = person.getLong("salaryfile.id");
        // The reason may be null when no event referenced by this task has a non-empty reason; the
        // same value is copied onto every row.
        String reason = RetroCalUtils.getRetroReasonByFile(calTaskId, Collections.singleton(salaryFileId)).get(salaryFileId);
        // Filtering by the person's salary file instead of the calperson id picks up difference
        // rows from every retro task launched by this main task, where the same file has its own
        // calperson record.
        QFilter filter = new QFilter("maintask", "=", calTaskId).and("salaryitem", "=", salaryItemId)
            .and("calperson.salaryfile", "=", salaryFileId);
        DynamicObjectCollection diffs = new SWCDataServiceHelper("hsas_retrodiff").queryOriginalCollection(
            "salaryitem,caltask,srctask,calperson,srcperson,diffvalue,retrocalvalue,srccalvalue", new QFilter[]{filter}, "id asc");
        List<Map<String, Object>> rows = new ArrayList<>(diffs.size());
        for (DynamicObject diff : diffs) {
            // LinkedHashMap keeps the keys in the documented column order for the caller.
            Map<String, Object> row = new LinkedHashMap<>(16);
            row.put("salaryitem", diff.getLong("salaryitem"));
            row.put("retroreason", reason);
            row.put("retrotask", diff.getLong("caltask"));
            row.put("diffvalue", diff.getBigDecimal("diffvalue"));
            row.put("retrocalvalue", diff.getBigDecimal("retrocalvalue"));
            row.put("srccalvalue", diff.getBigDecimal("srccalvalue"));
            row.put("srctask", diff.getLong("srctask"));
            row.put("retropersonid", diff.getLong("calperson"));
            row.put("srcpersonid", diff.getLong("srcperson"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 按编码查薪酬项目（限该组织的项目；组织为空时不限）：编码 -> dataTypeId、areaType、countryId（无国家为 0）。
     */
    public Map<String, Map<String, String>> querySalaryItemByNumber(Set<String> numbers, Long orgId) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        // A null or empty set returns an empty map without querying.
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        // The cast makes the ArrayList copy constructor receive the set as a plain Collection for
        // the in filter.
        QFilter filter = new QFilter("number", "in", new ArrayList<>((Collection<String>) numbers));
        // A null or zero org leaves the filter on number only, so items of any org are returned.
        if (orgId != null && orgId != 0L) {
            filter.and("org", "=", orgId);
        }
        DynamicObjectCollection items = new SWCDataServiceHelper("hsbs_salaryitem").queryOriginalCollection(
            "number,datatype.id,areatype,country.id", new QFilter[]{filter});
        for (DynamicObject item : items) {
            Map<String, String> attrs = new HashMap<>(4);
            // Ids are stored as decimal strings of getLong, so the whole attribute map holds only
            // strings.
            attrs.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            attrs.put("areaType", item.getString("areatype"));
            attrs.put("countryId", String.valueOf(item.getLong("country.id")));
            result.put(item.getString("number"), attrs);
        }
        return result;
    }

    /** 监听数据的调整记录：salaryfile 薪资档案、changetime 调整时间、datasource 数据来源。 */
    private static final String ENTITY_WATCHCHANGE = "hsas_retrowatchchange";

    /**
     * 上次计算（核算名单的 caltime）之后监听数据又有调整的核算人员：核算人员 -> 档案编号，按所给顺序。
     * 未计算过的人员不在其中。
     */
    public Map<Long, String> checkPersonHasCalRecordChange(Long calTaskId, List<Long> calPersonIds) {
        // LinkedHashMap keeps the result in the order of the caller's id list.
        Map<Long, String> changed = new LinkedHashMap<>(16);
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return changed;
        }
        // Ids that belong to another task are filtered out here and so never appear in the result.
        QFilter personFilter = new QFilter("id", "in", calPersonIds).and("caltask", "=", calTaskId);
        // Indexing by id lets the loop below walk the caller's list and keep its order.
        Map<Long, DynamicObject> persons = new HashMap<>(16);
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,filenumber,salaryfile.id,caltime", new QFilter[]{personFilter})) {
            persons.put(person.getLong("id"), person);
        }
        for (Long calPersonId : calPersonIds) {
            DynamicObject person = persons.get(calPersonId);
            // Persons not found for this task, or never calculated (no caltime), are skipped.
            if (person == null || person.getDate("caltime") == null) {
                continue;
            }
            // The comparison is strict, so a change stamped exactly at caltime does not count; one
            // count query is issued per remaining person.
            QFilter changeFilter = new QFilter("salaryfile", "=", person.getLong("salaryfile.id")).and("changetime", ">", person.getDate("caltime"));
            // Example: caltime 10:00 and a watch-change row for the same salary file at 10:05 puts
            // the person in the map with their file number.
            if (new SWCDataServiceHelper(ENTITY_WATCHCHANGE).count(new QFilter[]{changeFilter}) > 0) {
                changed.put(calPersonId, person.getString("filenumber"));
            }
        }
        return changed;
    }

    /** 为审核时监听数据已调整的核算人员各生成一条回溯事件（未被引用，转到以后的期间处理）。 */
    public void createRetroEventForAudit(java.util.Collection<Long> calPersonIds, Long calTaskId) {
        // A null or empty collection saves nothing.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        // If the task is missing, the payroll scene and effect date of every event are left null.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("payrollscenev,startdate", calTaskId);
        String reason = ResManager.loadKDString("审核时监听数据已调整", "RetroCalService_5", "swc-hsas-business");
        List<DynamicObject> events = new ArrayList<>(calPersonIds.size());
        // Persons are selected by id alone; ids with no row produce no event.
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,filenumber,name,salaryfile",
                new QFilter[]{new QFilter("id", "in", calPersonIds)})) {
            DynamicObject event = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("hsas_retroevent");
            // Example: file number F001 under task 88 gives the event number RE-F001-88.
            event.set("number", "RE-" + person.getString("filenumber") + "-" + calTaskId);
            event.set("name", person.getString("name"));
            event.set("salaryfile", person.getDynamicObject("salaryfile"));
            event.set("payrollscene", task == null ? null : task.getDynamicObject("payrollscenev"));
            event.set("eventsource", "1");
            event.set("refstatus", "0");
            event.set("retroreason", reason);
            // The effect date is the task's start date.
            event.set("effectdate", task == null ? null : task.getDate("startdate"));
            events.add(event);
        }
        // All events are saved in one batch call after the loop; with no matching persons an empty
        // array is passed.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(events.toArray(new DynamicObject[0]));
    }

    /** 核算任务是否为回溯任务（isretrotask；任务类型 2 是历史数据导入，不是回溯）。 */
    public boolean checkTaskIsRetroType(Long calTaskId) {
        kd.bos.dataentity.entity.DynamicObject task = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask")
                .queryOriginalOne("isretrotask", calTaskId);
        // A missing task counts as not a retro task.
        return task != null && task.getBoolean("isretrotask");
    }

    /** 各核算任务的核算人员（只取主记录），任务 -> 人员 ID；没有人员的任务对应空列表。 */
    public Map<Long, List<Long>> getTaskPersonMap(List<Long> calTaskIds) {
        // calTaskIds must not be null; every task is seeded with an empty list first, so tasks
        // without persons still appear, in input order.
        Map<Long, List<Long>> result = new LinkedHashMap<>(calTaskIds.size());
        calTaskIds.forEach(taskId -> result.put(taskId, new ArrayList<>(16)));
        // Only rows with calmainid equal to 0 are taken.
        QFilter filter = new QFilter("caltask", "in", calTaskIds).and("calmainid", "=", 0L);
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,caltask.id", new QFilter[]{filter})) {
            // Each person id is appended to its task's seeded list in query order.
            result.computeIfAbsent(person.getLong("caltask.id"), k -> new ArrayList<>(16)).add(person.getLong("id"));
        }
        return result;
    }
}
