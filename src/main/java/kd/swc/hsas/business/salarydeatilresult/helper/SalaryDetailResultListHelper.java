/*
 * Builds the show parameters and the field and item metadata behind a payroll task's salary detail
 * result list. Static helpers find the result templates that apply to the task's payroll group and
 * offer them in a single-select picker. openCalResultDetailPage then opens the list with the
 * chosen template and stores the template id in an app cache keyed by the new page id. Instance
 * methods turn a template, a list view or a calculation rule version into ordered maps of person
 * fields and of salary items keyed by unique code. The service class reads these maps, together
 * with columnKey, to fill list rows, totals and export headers.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 薪资明细结果列表（核算名单列表 hsas_calpersonlist 上的 hsas_calperson）
 */
public class SalaryDetailResultListHelper {
    /**
     * Name of the app cache. openCalResultDetailPage writes one entry per opened page into it,
     * under the key "<pageId>_calResultTplCache".
     */
    private static final String TPL_CACHE = "hsas_calresulttpl_appcache";

    /** 核算任务的薪资明细结果列表；任务不存在时为 null。 */
    public FormShowParameter getCalTableListForm(String parentPageId, Long calTaskId, Long calResultTplId) {
        // Only the task fields copied into custom params below are loaded. A missing task stops
        // the build, and the caller gets null.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,number,name,org.id,payrollgroup.id,payrollgroupv.id",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
        if (task == null) {
            return null;
        }
        // Opens hsas_calpersonlist as a list of hsas_calperson records in a new main tab. The org,
        // group and group version are read with getLong, so an absent reference is passed as 0.
        ListShowParameter show = new ListShowParameter();
        show.setFormId("hsas_calpersonlist");
        show.setBillFormId("hsas_calperson");
        show.setParentPageId(parentPageId);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("payrolltaskdataid", calTaskId);
        show.setCustomParam("payrolltaskdatanumber", task.getString("number"));
        show.setCustomParam("name", task.getString("name"));
        show.setCustomParam("org", task.getLong("org.id"));
        show.setCustomParam("payrollgroup", task.getLong("payrollgroup.id"));
        show.setCustomParam("payrollgroupv", task.getLong("payrollgroupv.id"));
        show.setCustomParam("calResultTplId", calResultTplId);
        return show;
    }

    /** 用所选结果模板打开任务的薪资明细结果：模板 id 按新页面缓存在应用缓存里。任务不存在时为 null。 */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {
        // The cache entry is written only after the parameter exists, because its key uses the new
        // page id. When the task is missing, nothing is cached.
        FormShowParameter show = new SalaryDetailResultListHelper().getCalTableListForm(parentPageId, calTaskId, calResultTplId);
        if (show == null) {
            return null;
        }
        ISWCAppCache appCache = SWCAppCache.get(TPL_CACHE);
        appCache.put(show.getPageId() + "_calResultTplCache", calResultTplId);
        show.setCaption(ResManager.loadKDString("薪资明细结果", "SalaryDetailResultListHelper_0", "swc-hsas-business", new Object[0]));
        // The pageType param tells the opened list that it is running as the salary detail result
        // page.
        show.setCustomParam("pageType", "salaryDetailResultPage");
        return show;
    }

    /** 核算任务可用的核算结果模板（已审核、启用且适用于任务的薪资核算组），按编码排序。 */
    public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {
        // The task may be absent, in which case groupId falls back to 0 and only templates linked
        // to group id 0 can match.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,payrollgroup.id", new QFilter[]{new QFilter("id", "=", calTaskId)});
        // Only templates with enable "1" and status "C" are considered, and they are read in
        // number order.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        List<Object> tplIds = new ArrayList<>(16);
        long groupId = task == null ? 0L : task.getLong("payrollgroup.id");
        // payrollgroups is a multi-valued base data field, and each row's fbasedataid_id is one
        // group id. The break stops a template from being added twice when it lists the group in
        // more than one row.
        for (DynamicObject tpl : new SWCDataServiceHelper("hsas_calresulttpl").query("id,payrollgroups", new QFilter[]{filter}, "number")) {
            for (DynamicObject group : tpl.getDynamicObjectCollection("payrollgroups")) {
                if (group.getLong("fbasedataid_id") == groupId) {
                    tplIds.add(tpl.getPkValue());
                    break;
                }
            }
        }
        // A second query reloads just id, number and name of the matching templates, sorted by
        // number.
        return QueryServiceHelper.query("hsas_calresulttpl", "id,number,name", new QFilter[]{new QFilter("id", "in", tplIds)}, "number");
    }

    /** 选择核算结果模板的列表（单选，仅列出给定模板）；没有模板时为 null。 */
    public static ListShowParameter openCalResultTplPage(Long calTaskId, DynamicObjectCollection calResultTplInfos) {
        // A null or empty list gives null, so the caller can skip showing the picker.
        if (calResultTplInfos == null || calResultTplInfos.isEmpty()) {
            return null;
        }
        // The ids of the given templates become the list filter, so the picker offers only those
        // templates.
        List<Object> tplIds = new ArrayList<>(calResultTplInfos.size());
        calResultTplInfos.forEach(tpl -> tplIds.add(tpl.get("id")));
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_listf7");
        show.setBillFormId("hsas_calresulttpl");
        show.setLookUp(true);
        show.setMultiSelect(false);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCaption(ResManager.loadKDString("选择核算结果模板", "SalaryDetailResultListHelper_1", "swc-hsas-business", new Object[0]));
        show.setCustomParam("payrolltaskdataid", calTaskId);
        show.getListFilterParameter().setFilter(new QFilter("id", "in", tplIds));
        return show;
    }

    /** 核算任务信息（键同 CalPayrollTaskHelper.getTaskInfo，含 payrollgroup）；任务不存在时为空映射。 */
    public java.util.Map<String, String> getTaskInfoToMap(Long calTaskId) {
        return kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper.getTaskInfo(calTaskId);
    }

    /** 核算名单上的人员列（无模板、无列表视图时）。 */
    private static final String[][] DEFAULT_PERSON_FIELDS = {{"filenumber", "档案编号"}, {"name", "姓名"}, {"empnumber", "工号"}};

    /** 结果模板的人员字段（payrolllist 分录）：字段 -> 显示名（别名优先），按分录顺序。 */
    public java.util.Map<String, String> getCalPersonListInfo(Long calResultTplId, kd.bos.form.IFormView view) {
        // LinkedHashMap keeps the entry order, which becomes the column order. A missing template
        // gives an empty map.
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>(16);
        DynamicObject tpl = new SWCDataServiceHelper("hsas_calresulttpl").queryOne(calResultTplId);
        if (tpl == null) {
            return fields;
        }
        for (DynamicObject row : tpl.getDynamicObjectCollection("payrolllist")) {
            String alias = row.getString("alias");
            // A null or empty alias falls back to fieldname. If the same field appears twice, it
            // keeps its first position but takes the later name.
            fields.put(row.getString("field"), alias == null || alias.isEmpty() ? row.getString("fieldname") : alias);
        }
        return fields;
    }

    /** 无结果模板时导出的人员字段：任务列表视图中显示的列，没有列表视图时为档案编号、姓名、工号。 */
    public java.util.Map<String, String> getCalPersonTplInfo(Long calTaskId, String calListViewIdStr, kd.bos.form.IFormView view) {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>(16);
        // A null or empty id means there is no list view. Long.valueOf throws
        // NumberFormatException on non-numeric text.
        DynamicObject listView = calListViewIdStr == null || calListViewIdStr.isEmpty() ? null
                : new SWCDataServiceHelper("hsas_callistview").queryOne(Long.valueOf(calListViewIdStr));
        if (listView == null) {
            // Falls back to the three default columns with localized captions. The resource key is
            // the prefix plus the field, e.g. SalaryDetailResultListHelper_name.
            for (String[] field : DEFAULT_PERSON_FIELDS) {
                fields.put(field[0], ResManager.loadKDString(field[1], "SalaryDetailResultListHelper_" + field[0], "swc-hsas-business"));
            }
            return fields;
        }
        for (DynamicObject row : listView.getDynamicObjectCollection("columnentryentity")) {
            // Only rows marked isdisplay are exported. An empty displayname falls back to
            // fieldname.
            if (row.getBoolean("isdisplay")) {
                String name = row.getString("displayname");
                fields.put(row.getString("field"), name == null || name.isEmpty() ? row.getString("fieldname") : name);
            }
        }
        return fields;
    }

    /** 绑定字段 key 的列表列。 */
    public kd.bos.list.ListColumn createListColumn(String key, String caption, int seq) {
        // The key is used as column key, list field key and field name. That way a column created
        // with columnKey(uniqueCode) reads the row property that the service sets under the same
        // key.
        kd.bos.list.ListColumn column = new kd.bos.list.ListColumn();
        column.setCaption(new kd.bos.dataentity.entity.LocaleString(caption));
        column.setKey(key);
        column.setListFieldKey(key);
        column.setFieldName(key);
        column.setSeq(seq);
        return column;
    }

    /**
     * 结果模板的薪酬项目（resultlist 分录）：唯一编码 -> 项目信息（id、uniquecode、name、dataType、showType、
     * dataTypeName、dataLength、scale、seq、ispayoutitem、istotalsalary、isnetsalary），seq 为分录顺序。
     */
    public java.util.Map<String, java.util.Map<String, Object>> getCalResultTplInfo(Long calResultTplId, kd.bos.form.IFormView view, Long calTaskId) {
        // Ordered map keyed by item unique code. A missing template gives an empty map, and in
        // that case the page cache is not touched.
        java.util.Map<String, java.util.Map<String, Object>> items = new java.util.LinkedHashMap<>(16);
        DynamicObject tpl = new SWCDataServiceHelper("hsas_calresulttpl").queryOne(calResultTplId);
        if (tpl == null) {
            return items;
        }
        // 模板要求高亮被覆写的数据时，高亮色放入页面缓存（核算名单 setHightLight 读取）
        if (view != null && tpl.getBoolean("ishighlight")) {
            view.getPageCache().put("highlightcolor", tpl.getString("highlightcolor"));
        } else if (view != null) {
            view.getPageCache().remove("highlightcolor");
        }
        // The rule version and the rule are loaded once and shared by every item's itemInfo call.
        DynamicObject[] rules = calRules(calTaskId);
        // seq counts only items that resolve. If the second template row's unique code is not
        // found, the third row's item gets seq 2.
        int seq = 1;
        for (DynamicObject row : tpl.getDynamicObjectCollection("resultlist")) {
            // Each template row runs its own salary item query. Rows whose unique code matches no
            // item are skipped.
            DynamicObject item = itemByUniqueCode(row.getString("itemunicodeid"));
            if (item == null) {
                continue;
            }
            String alias = row.getString("resultalias");
            // A repeated unique code replaces the earlier info but keeps the earlier position in
            // the map.
            items.put(item.getString("uniquecode"), itemInfo(item, alias == null || alias.isEmpty() ? item.getString("name") : alias, seq++, rules));
        }
        return items;
    }

    /** 核算任务计算规则版本中的薪酬项目（calruleitementry 分录），信息同 getCalResultTplInfo。 */
    public java.util.Map<String, java.util.Map<String, Object>> getSalaryItemByCalTaskId(Long calTaskId) {
        java.util.Map<String, java.util.Map<String, Object>> items = new java.util.LinkedHashMap<>(16);
        DynamicObject[] rules = calRules(calTaskId);
        // rules[0] is the rule version. Without it there is no item list, so the result is an
        // empty map.
        if (rules[0] == null) {
            return items;
        }
        int seq = 1;
        for (DynamicObject row : rules[0].getDynamicObjectCollection("calruleitementry")) {
            // Rows without a salary item are skipped and do not use up a seq number.
            DynamicObject item = row.getDynamicObject("salaryitem");
            if (item != null) {
                items.put(item.getString("uniquecode"), itemInfo(item, item.getString("name"), seq++, rules));
            }
        }
        return items;
    }

    /** 核算任务的计算规则版本与计算规则（不存在的为 null）。 */
    private static DynamicObject[] calRules(Long calTaskId) {
        // A null task id skips the query. Ids of 0 are treated as absent. The array always has two
        // slots: [rule version, rule].
        DynamicObject task = calTaskId == null ? null : new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("calrulev,calrule", calTaskId);
        long calRuleVId = task == null ? 0L : task.getLong("calrulev.id");
        long calRuleId = task == null ? 0L : task.getLong("calrule.id");
        return new DynamicObject[] {calRuleVId == 0L ? null : new SWCDataServiceHelper("hsas_calrulev").queryOne(calRuleVId),
            calRuleId == 0L ? null : new SWCDataServiceHelper("hsas_calrule").queryOne(calRuleId)};
    }

    /**
     * Queries salary items by unique code and returns the first match, or null when there is none.
     */
    private static DynamicObject itemByUniqueCode(String uniqueCode) {
        DynamicObject[] items = new SWCDataServiceHelper("hsbs_salaryitem").query("id,number,name,uniquecode,datatype,dataprecision,datalength",
                new QFilter[]{new QFilter("uniquecode", "=", uniqueCode)});
        return items.length == 0 ? null : items[0];
    }

    /**
     * Builds the flat info map that the list, totals and export code read. The payout flag takes
     * the last calruleitementry row whose salary item matches. It stays false when there is no
     * rule version or the item is not listed.
     */
    private static java.util.Map<String, Object> itemInfo(DynamicObject item, String name, int seq, DynamicObject[] rules) {
        DynamicObject calRuleV = rules[0];
        DynamicObject calRule = rules[1];
        boolean payout = false;
        if (calRuleV != null) {
            for (DynamicObject row : calRuleV.getDynamicObjectCollection("calruleitementry")) {
                if (row.getLong("salaryitem.id") == item.getLong("id")) {
                    payout = row.getBoolean("ispayoutitem");
                }
            }
        }
        java.util.Map<String, Object> info = new java.util.HashMap<>(16);
        DynamicObject dataType = item.getDynamicObject("datatype");
        // The show type is derived from the datatype id through SWCShowType.ofDataType. A missing
        // datatype passes null.
        String showType = kd.swc.hsbp.common.enums.SWCShowType.ofDataType(dataType == null ? null : dataType.getLong("id")).getCode();
        DynamicObject precision = item.getDynamicObject("dataprecision");
        info.put("id", item.getLong("id"));
        info.put("uniquecode", item.getString("uniquecode"));
        info.put("name", name);
        // dataType and showType hold the same show-type code.
        info.put("dataType", showType);
        info.put("showType", showType);
        info.put("dataTypeName", dataType == null ? "" : dataType.getString("name"));
        // A datalength of 0 defaults to 200, and a missing precision defaults to scale 2.
        info.put("dataLength", item.getInt("datalength") == 0 ? 200 : item.getInt("datalength"));
        info.put("scale", precision == null ? 2 : precision.getInt("scale"));
        info.put("seq", seq);
        info.put("ispayoutitem", payout);
        // The total and net salary flags compare the item id with the rule's totalsalary and
        // netsalary ids. Both are false when there is no rule.
        info.put("istotalsalary", calRule != null && calRule.getLong("totalsalary.id") == item.getLong("id"));
        info.put("isnetsalary", calRule != null && calRule.getLong("netsalary.id") == item.getLong("id"));
        return info;
    }

    /** 只留可合计的项目（数值、金额）。 */
    public static java.util.Map<String, java.util.Map<String, Object>> filterSumFields(java.util.Map<String, java.util.Map<String, Object>> calResultTplInfo) {
        // Keeps the input order. A null input gives an empty map.
        java.util.Map<String, java.util.Map<String, Object>> sumFields = new java.util.LinkedHashMap<>(16);
        if (calResultTplInfo == null) {
            return sumFields;
        }
        calResultTplInfo.forEach((code, info) -> {
            Object showType = info.get("showType");
            // Matching is on the showType code in each info map. Text and date items are dropped.
            if (kd.swc.hsbp.common.enums.SWCShowType.NUM.getCode().equals(showType) || kd.swc.hsbp.common.enums.SWCShowType.AMOUNT.getCode().equals(showType)) {
                sumFields.put(code, info);
            }
        });
        return sumFields;
    }

    /** 核算任务（含核算组版本、币别）；不存在时为 null。 */
    public DynamicObject getTaskInfo(Long calTaskId) {
        // A null id returns null without querying.
        return calTaskId == null ? null : new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(
                "id,number,name,payrollgroup,payrollgroupv,payrollgroupv.currency", calTaskId);
    }

    /** 核算组版本所属的核算组（boid；版本即核算组本身时为其主键）。 */
    public long getPayGroupIdByVid(long payRollGroupVid) {
        // A missing record gives 0. A boid of 0 means the record is its own group, so its id is
        // returned.
        DynamicObject groupV = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id,boid", payRollGroupVid);
        if (groupV == null) {
            return 0L;
        }
        long boid = groupV.getLong("boid");
        return boid == 0L ? groupV.getLong("id") : boid;
    }

    /** 适用该核算组的结果模板。 */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        List<Object> tplIds = new ArrayList<>(16);
        // Unlike getCalResultTplInfo(Long), this loads templates without the enable and status
        // filter, matching only on the group.
        for (DynamicObject tpl : new SWCDataServiceHelper("hsas_calresulttpl").query("id,payrollgroups", new QFilter[0], "number")) {
            for (DynamicObject group : tpl.getDynamicObjectCollection("payrollgroups")) {
                if (group.getLong("fbasedataid_id") == payRollGroupId) {
                    tplIds.add(tpl.getPkValue());
                    break;
                }
            }
        }
        return QueryServiceHelper.query("hsas_calresulttpl", "id,number,name", new QFilter[]{new QFilter("id", "in", tplIds)}, "number");
    }

    /** 列键：项目唯一编码去掉下划线转小写，如 SL_0012 -> sl0012。 */
    public static String columnKey(String uniqueCode) {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
        return uniqueCode.replace("_", "").toLowerCase(java.util.Locale.ROOT);
    }

    /** 导出表头：人员字段在前，项目按 seq 在后；键 -> 列名。 */
    public java.util.Map<String, String> getExportHeaders(boolean withStatus, java.util.Map<String, java.util.Map<String, Object>> gridItemInfo,
            java.util.Map<String, String> calPersonInfo, Long calResultTplId) {
        // Column order: person fields, then the optional calstatus, then items sorted by seq.
        java.util.Map<String, String> headers = new java.util.LinkedHashMap<>(32);
        if (calPersonInfo != null) {
            headers.putAll(calPersonInfo);
        }
        if (withStatus) {
            headers.put("calstatus", ResManager.loadKDString("核算状态", "SalaryDetailResultListHelper_2", "swc-hsas-business"));
        }
        if (gridItemInfo != null) {
            List<java.util.Map<String, Object>> items = new ArrayList<>(gridItemInfo.values());
            // Each item must carry an Integer seq, as itemInfo sets.
            items.sort(java.util.Comparator.comparingInt(item -> (Integer) item.get("seq")));
            for (java.util.Map<String, Object> item : items) {
                // Two codes that collapse to the same key (e.g. A_1 and A1) share one header, and
                // the later item's name wins.
                headers.put(columnKey((String) item.get("uniquecode")), (String) item.get("name"));
            }
        }
        return headers;
    }
}
