/*
 * Backs the payroll calculation task form and quick create. It checks that referenced base data
 * still exists and is enabled, fills dates and rule versions from the chosen period, and counts
 * runs per group, scene and period to build default names. It also checks permissions and
 * concurrent status changes and writes tasks and calc persons. Most checks go through the private
 * isEnable, which treats id 0, a missing record or an enable value other than "1" as unavailable.
 * addPayrollTask calls checkBeforeAdd first and saves only when that returns null.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 薪资核算任务服务：新建/复制/修改核算任务时字段的取值、校验与默认值，快速创建任务与自动添加核算人员。
 */
public final class PayRollTaskService {

    private static final String ENTITY_TASK = "hsas_calpayrolltask";
    private static final String ENTITY_GROUP = "hsas_payrollgrp";
    private static final String ENTITY_SCENE = "hsas_payrollscene";
    private static final String ENTITY_PERIOD = "hsas_calperiod";
    private static final String ENTITY_PERIODTYPE = "hsas_calperiodtype";
    private static final String ENTITY_GRPSCENE = "hsas_payrollgrpschis";
    private static final String ENTITY_CALPERSON = "hsas_calperson";
    /**
     * Application id passed to every permission lookup together with ENTITY_TASK.
     */
    private static final String APP_ID = "/UHMBBGZQ65X";
    /** 查询权限项 */
    private static final String PERM_QUERY = "47150e89000000ac";
    /** 操作 -> 数据规则权限项 */
    private static final Map<String, String> OP_PERM_ITEMS = new HashMap<>(4);

    static {
        // An operation key not listed here falls back to PERM_QUERY in checkDataPermission.
        OP_PERM_ITEMS.put("modify", "4715a0df000000ac");
        OP_PERM_ITEMS.put("copy", "2B+PAOIVQZOE");
    }

    private PayRollTaskService() {
    }

    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    /**
     * 复制任务时依次校验引用的数据（"字段.id"）仍存在且可用，返回第一个不可用字段的位置，全部可用时为 -1。
     */
    public int checkFieldValid(List<String> orderFieldList, DynamicObject dataEntity) {
        // Fields are checked in list order and the method stops at the first failure, so the
        // returned index points back into the caller's list.
        for (int i = 0; i < orderFieldList.size(); i++) {
            String field = orderFieldList.get(i);
            // Removing the .id suffix gives the property name: payrollgroup.id becomes
            // payrollgroup, whose BasedataProp names the base entity to query.
            String prop = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
            IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(prop);
            long id = dataEntity.getLong(field);
            // A zero id, a property that is not base data, or a record that is disabled or deleted
            // all fail the field.
            if (id == 0L || !(property instanceof BasedataProp) || !isEnable(((BasedataProp) property).getBaseEntityId(), id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 核算名单视图须属于薪资核算组（位置 start）且为薪资方案版本所用的视图（位置 start + 1）；都满足时为 -1。
     */
    public int checkCalListViewValid(DynamicObject dataEntity, int start) {
        DynamicObject listView = dataEntity.getDynamicObject("callistviewv");
        // This fails when no view is set, or when the view belongs to a group other than the
        // task's; a view whose group id is 0 passes this test.
        if (listView == null || listView.getLong("payrollgroup.id") != 0L
            && listView.getLong("payrollgroup.id") != dataEntity.getLong("payrollgroup.id")) {
            // The result is start plus the constant minus 1: with start 7 and
            // CAL_LIST_VIEW_IN_GROUP equal to 1, the method returns 7.
            return start + CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP - 1;
        }
        // This runs only when the group test passed; the view must be exactly the one referenced
        // by the task's scene version.
        if (listView.getLong("id") != dataEntity.getLong("payrollscenev.callistviewv.id")) {
            return start + CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE - 1;
        }
        return -1;
    }

    /**
     * 复制任务时引用数据不可用的提示，键为校验的字段。
     */
    public Map<String, String> getFieldErrMsgWhenCopyMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("payrollgroup.id", ResManager.loadKDString("薪资核算组已被禁用或删除，请重新选择。", "PayRollTaskService_0", "swc-hsas-business"));
        map.put("payrollgroupv.id", ResManager.loadKDString("薪资核算组版本已失效，请重新选择薪资核算组。", "PayRollTaskService_1", "swc-hsas-business"));
        map.put("payrollscene.id", ResManager.loadKDString("薪资方案已被禁用或删除，请重新选择。", "PayRollTaskService_2", "swc-hsas-business"));
        map.put("payrollscenev.id", ResManager.loadKDString("薪资方案版本已失效，请重新选择薪资方案。", "PayRollTaskService_3", "swc-hsas-business"));
        map.put("calrule.id", ResManager.loadKDString("计算规则已被禁用或删除，请重新选择薪资方案。", "PayRollTaskService_4", "swc-hsas-business"));
        map.put("periodtype.id", ResManager.loadKDString("期间类型已被禁用或删除，请重新选择薪资方案。", "PayRollTaskService_5", "swc-hsas-business"));
        map.put("callistrule.id", ResManager.loadKDString("算薪清单规则已被禁用或删除，请重新选择薪资方案。", "PayRollTaskService_6", "swc-hsas-business"));
        // The two list view entries are keyed by the constants' text forms rather than by field
        // names.
        map.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
            ResManager.loadKDString("核算名单视图不属于该薪资核算组，请重新选择薪资方案。", "PayRollTaskService_7", "swc-hsas-business"));
        map.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(),
            ResManager.loadKDString("核算名单视图已不是薪资方案所用的视图，请重新选择薪资方案。", "PayRollTaskService_8", "swc-hsas-business"));
        return map;
    }

    /**
     * 校验期间类型并把期间的选择范围限定为该类型；期间类型不可用时提示并返回 true。
     */
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugin, Long periodTypeId) {
        // A null id, id 0 or an unavailable period type shows the period type message and skips
        // the filter; true signals the failure.
        if (periodTypeId == null || periodTypeId == 0L || !isEnable(ENTITY_PERIODTYPE, periodTypeId)) {
            plugin.getView().showErrorNotification(getFieldErrMsgWhenCopyMap().get("periodtype.id"));
            return true;
        }
        BasedataEdit periodEdit = plugin.getView().getControl("period");
        if (periodEdit != null) {
            // Limits the period F7 to periods whose periodtypeid equals the chosen type.
            periodEdit.setQFilter(new QFilter("periodtypeid", "=", periodTypeId));
        }
        return false;
    }

    /**
     * 薪资核算组、薪资方案、期间组成的键；数据为空时为 null。
     */
    public String getPayRollGrpSceneAndPeriodKey(DynamicObject taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        // Group 10, scene 20 and period 30 give "10_20_30"; a missing reference contributes 0.
        return taskInfo.getLong("payrollgroup.id") + "_" + taskInfo.getLong("payrollscene.id") + "_" + taskInfo.getLong("period.id");
    }

    /**
     * 同一薪资核算组、薪资方案、期间下的核算次数：已有任务数加一；期间未定时为 null。
     */
    public String getCalCount(DynamicObject taskInfo) {
        // The scene is not checked here, so a task without a scene is counted under scene 0.
        if (taskInfo.getLong("period.id") == 0L || taskInfo.getLong("payrollgroup.id") == 0L) {
            return null;
        }
        // The task's own id is excluded so that a saved task being edited does not count itself.
        QFilter filter = new QFilter("payrollgroup", "=", taskInfo.getLong("payrollgroup.id"))
            .and("payrollscene", "=", taskInfo.getLong("payrollscene.id"))
            .and("period", "=", taskInfo.getLong("period.id"))
            .and("id", "!=", taskInfo.getLong("id"));
        int count = new SWCDataServiceHelper(ENTITY_TASK).count(filter.toArray());
        // Two other tasks for the same group, scene and period give "3".
        return String.valueOf(count + 1);
    }

    /**
     * 基础资料的主键；为空或主键为 0 时为 null。
     */
    public Long getFieldPkId(DynamicObject dynamicObject) {
        // Id 0 is treated the same as a null object.
        if (dynamicObject == null || dynamicObject.getLong("id") == 0L) {
            return null;
        }
        return dynamicObject.getLong("id");
    }

    /**
     * 数据上某个基础资料字段的主键；没有时为 null。
     */
    public Long getDyObjFieldId(DynamicObject dynamicObject, String field) {
        if (dynamicObject == null) {
            return null;
        }
        long id = dynamicObject.getLong(field + ".id");
        // On a partially loaded object the reference can read as 0, so the full record is re-read
        // by entity name and key before the method gives up.
        if (id == 0L) {
            DynamicObject full = new SWCDataServiceHelper(dynamicObject.getDynamicObjectType().getName()).queryOne(dynamicObject.getPkValue());
            id = full == null ? 0L : full.getLong(field + ".id");
        }
        return id == 0L ? null : id;
    }

    /**
     * 主键转 Long；为空或为 0 时为 null。
     */
    public Long getPkId(Object pkValue) {
        if (pkValue == null) {
            return null;
        }
        // Numbers are truncated by longValue, and other values are parsed from text: "42" gives
        // 42, while non-numeric text throws NumberFormatException.
        long id = pkValue instanceof Number ? ((Number) pkValue).longValue() : Long.parseLong(pkValue.toString());
        return id == 0L ? null : id;
    }

    /**
     * 算薪清单规则在期间结束日期须有生效的版本；没有时返回提示，否则为 null。
     */
    public String checkCalListRuleV(Long calListRuleId, Date endDate) {
        // A version is effective when it starts on or before endDate and either ends on or after
        // it or has no end.
        QFilter filter = new QFilter("boid", "=", calListRuleId).and("bsed", "<=", endDate)
            .and(new QFilter("bsled", ">=", endDate).or(new QFilter("bsled", "is null", null)));
        if (new SWCDataServiceHelper("hsas_callistrule").count(filter.toArray()) > 0) {
            return null;
        }
        return ResManager.loadKDString("算薪清单规则在期间结束日期前不存在已生效的版本，请更换期间。", "PayRollTaskService_9", "swc-hsas-business");
    }

    /**
     * 按期间带出任务的起止日期、薪资所属年月、汇率日期、支付日期，并选定期间结束日期生效的计算规则版本。
     */
    public void setDateAboutPeriodAndCalRuleV(IFormView view, DynamicObject period, long calRuleId) {
        Map<String, Object> values = getDateAboutPeriod(period);
        // Values are written in the LinkedHashMap's insertion order, starting with startdate and
        // enddate.
        values.forEach((field, value) -> view.getModel().setValue(field, value));
        DynamicObject[] versions = PayrollTaskHelper.queryCalRuleVersionArr(calRuleId, period.getDate("enddate"));
        // With no version effective at the period end, calrulev is cleared and a tip is shown;
        // otherwise the first returned version is taken and the field is unlocked.
        if (versions.length == 0) {
            view.showTipNotification(ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。",
                "PayRollTaskService_10", "swc-hsas-business"));
            view.getModel().setValue("calrulev", null);
        } else {
            view.getModel().setValue("calrulev", versions[0].getLong("id"));
            view.setEnable(Boolean.TRUE, "calrulev");
        }
    }

    private Map<String, Object> getDateAboutPeriod(DynamicObject period) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        // The period is re-read so that fields missing from the passed object get filled; if the
        // re-read finds nothing, the passed object is used as it is.
        DynamicObject fullPeriod = new SWCDataServiceHelper(ENTITY_PERIOD).queryOne(period.getPkValue());
        DynamicObject source = fullPeriod == null ? period : fullPeriod;
        Date payrollDate = source.getDate("perioddate");
        values.put("startdate", source.getDate("startdate"));
        values.put("enddate", source.getDate("enddate"));
        values.put("payrolldate", payrollDate);
        // 期间的年度是日期（年度选择），任务记年份
        Date periodYear = source.getDate("periodyear");
        // Only the year of periodyear is kept, and a missing value gives 0.
        values.put("payrollyear", periodYear == null ? 0 : SWCDateTimeUtils.getYear(periodYear));
        // Month and the year display field are set only when a payroll date exists; otherwise the
        // map has no entry for them.
        if (payrollDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(payrollDate);
            // Calendar.MONTH counts from 0, hence the + 1: a payroll date in March yields 3.
            values.put("payrollmonth", calendar.get(Calendar.MONTH) + 1);
            values.put("payrollyearshow", payrollDate);
        }
        values.put("exratedate", source.getDate("ratedate"));
        values.put("paydate", source.getDate("paydate"));
        return values;
    }

    /**
     * 任务默认名称：薪资核算组名称 + 期间名称 + 薪资方案名称 + 第 N 次；核算组或期间为空时为空串。
     */
    public String getCalPayRollTaskDefaultName(DynamicObject taskInfo) {
        DynamicObject group = taskInfo.getDynamicObject("payrollgroup");
        DynamicObject period = taskInfo.getDynamicObject("period");
        if (group == null || period == null) {
            return "";
        }
        DynamicObject scene = taskInfo.getDynamicObject("payrollscene");
        // getCalCount gives null when the period or group id is 0, in which case the run number
        // falls back to "1".
        String calCount = getCalCount(taskInfo);
        // With group A, period P, scene S and one earlier task, the template fills {3} with 2; a
        // missing scene leaves {2} empty.
        return MessageFormat.format(ResManager.loadKDString("{0}{1}{2}第{3}次", "PayRollTaskService_11", "swc-hsas-business"),
            group.getString("name"), period.getString("name"), scene == null ? "" : scene.getString("name"), calCount == null ? "1" : calCount);
    }

    /**
     * 只能选择当前用户有薪资核算任务权限的组织的数据。
     */
    public static void setOrgAuthorFilter(List<QFilter> qFilters) {
        // A user with permission on all orgs gets no filter; otherwise an org-in condition is
        // appended to the caller's list, which is changed in place.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(APP_ID, ENTITY_TASK, PERM_QUERY);
        if (!permOrgs.hasAllOrgPerm()) {
            qFilters.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 薪资核算组下在该日期生效的薪资方案列表（模态，单选）。
     */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date date) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(ENTITY_GRPSCENE);
        showParameter.setBillFormId(ENTITY_GRPSCENE);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Keeps enabled rows of the group whose validity covers the date: bsed on or before it,
        // and bsled on or after it or empty.
        QFilter filter = new QFilter("payrollgroup", "=", payRollGrpId).and("enable", "=", "1").and("bsed", "<=", date)
            .and(new QFilter("bsled", ">=", date).or(new QFilter("bsled", "is null", null)));
        showParameter.getListFilterParameter().getQFilters().add(filter);
        return showParameter;
    }

    /**
     * 当前用户对该核算任务是否有该操作的数据规则权限。
     */
    public static boolean checkDataPermission(Object pkValue, String operationKey) {
        // Looks up the data rule item for the operation.
        String permItem = OP_PERM_ITEMS.getOrDefault(operationKey, PERM_QUERY);
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID, ENTITY_TASK, permItem);
        // A null rule list denies the check.
        if (rules == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", pkValue);
        // The rules are combined with the id condition through and, and the task passes when the
        // count is above zero.
        rules.forEach(filter::and);
        return new SWCDataServiceHelper(ENTITY_TASK).count(filter.toArray()) > 0;
    }

    /**
     * 所选的薪资核算组方案行：不可用时返回提示列表，否则返回要带出的字段与主键（有序）。
     */
    public static Object checkAndGetPayRollGroupInfo(Long grpSceneId) {
        // The result is either a List of messages or a Map of values, so callers must test its
        // type.
        List<String> errors = new ArrayList<>(4);
        DynamicObject row = new SWCDataServiceHelper(ENTITY_GRPSCENE).queryOne(grpSceneId);
        if (row == null) {
            errors.add(ResManager.loadKDString("所选薪资方案已被删除，请重新选择。", "PayRollTaskService_12", "swc-hsas-business"));
            return errors;
        }
        PayRollTaskService service = createInstance();
        Map<String, String> messages = service.getFieldErrMsgWhenCopyMap();
        DynamicObject sceneV = row.getDynamicObject("payrollscenev");
        // Group version, scene and scene version are checked separately, so several messages can
        // be returned together.
        if (!service.isEnable(ENTITY_GROUP, row.getLong("payrollgroupv.id"))) {
            errors.add(messages.get("payrollgroupv.id"));
        }
        if (!service.isEnable(ENTITY_SCENE, row.getLong("payrollscene.id"))) {
            errors.add(messages.get("payrollscene.id"));
        }
        if (sceneV == null || !service.isEnable(ENTITY_SCENE, sceneV.getLong("id"))) {
            errors.add(messages.get("payrollscenev.id"));
        } else if (sceneV.getLong("calrule.id") == 0L || !service.isEnable("hsas_calrule", sceneV.getLong("calrule.id"))) {
            errors.add(messages.get("calrule.id"));
        }
        if (!errors.isEmpty()) {
            return errors;
        }
        // LinkedHashMap keeps the keys in the order they are put below.
        Map<String, Long> result = new LinkedHashMap<>(8);
        result.put("payrollgroupv", row.getLong("payrollgroupv.id"));
        result.put("payrollscenev", sceneV.getLong("id"));
        result.put("payrollscene", row.getLong("payrollscene.id"));
        // The row's own list view wins; a zero id falls back to the list view of the scene
        // version.
        result.put("callistviewv", row.getLong("callistviewv.id") != 0L ? row.getLong("callistviewv.id") : sceneV.getLong("callistviewv.id"));
        result.put("calrule", sceneV.getLong("calrule.id"));
        result.put("callistrule", sceneV.getLong("callistrule.id"));
        result.put("periodtype", sceneV.getLong("periodtype.id"));
        return result;
    }

    /**
     * 调整后的计算规则版本中不允许结果覆盖的薪酬项目，若本任务有其覆盖数据则记入应用缓存并返回 true。
     */
    public boolean checkResultCoverChanged(long calTaskId, long calRuleVid) {
        // Zero ids skip the check and report no change.
        if (calTaskId == 0L || calRuleVid == 0L) {
            return false;
        }
        DynamicObject ruleVersion = new SWCDataServiceHelper("hsas_calrulev").queryOne(calRuleVid);
        if (ruleVersion == null) {
            return false;
        }
        // Collects the items whose rule entry has isresultcover set, meaning items still allowed
        // to be covered.
        Set<Long> allowCoverItems = ruleVersion.getDynamicObjectCollection("calruleitementry").stream()
            .filter(item -> item.getBoolean("isresultcover")).map(item -> item.getLong("salaryitem.id")).collect(Collectors.toSet());
        DynamicObjectCollection coverData = new SWCDataServiceHelper("hsas_calresultcoverdata").queryOriginalCollection("salaryitem.id",
            new QFilter("caltask", "=", calTaskId).toArray());
        // Cover data on any other item conflicts: cover rows on items 1, 2 and 2, with only item 1
        // allowed, give [2].
        List<Long> itemIds = coverData.stream().map(data -> data.getLong("salaryitem.id")).filter(id -> !allowCoverItems.contains(id))
            .distinct().collect(Collectors.toList());
        if (itemIds.isEmpty()) {
            return false;
        }
        // Region and key both embed the task id; task 5 uses region
        // cal_task_check_value_cache_key_5 and key cal_task_check_cache_key_5.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s", calTaskId));
        appCache.put(String.format(Locale.ROOT, "cal_task_check_cache_key_%s", calTaskId), itemIds);
        return true;
    }

    /**
     * 删除任务在这些薪酬项目上的结果覆盖数据。
     */
    public void deleteItemCoverData(long calTaskId, List<Long> itemIds) {
        // A null or empty list returns before any delete is issued.
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("hsas_calresultcoverdata",
            new QFilter("caltask", "=", calTaskId).and("salaryitem", "in", itemIds).toArray());
    }

    /**
     * 把以该任务为主任务的回溯计算任务的计算规则版本改为 calRuleVId。
     */
    public void updateRetroTaskCalRuleV(long calRuleVId, long calTaskId) {
        // Every task whose maintask equals calTaskId is loaded, updated in memory, and then saved
        // in one call.
        DynamicObject[] retroTasks = new SWCDataServiceHelper(ENTITY_TASK).query("id,calrulev", new QFilter("maintask", "=", calTaskId).toArray());
        for (DynamicObject retroTask : retroTasks) {
            retroTask.set("calrulev", calRuleVId);
        }
        SaveServiceHelper.save(retroTasks);
    }

    /**
     * 已保存的任务能否修改：状态已被他人改变或不再是“已创建”“未计算”时返回提示，否则为 null。
     */
    public String checkAllowModified(Long calTaskId, String taskStatus) {
        // The stored status is read instead of the form's, so a change made in another session is
        // detected.
        DynamicObject stored = new SWCDataServiceHelper(ENTITY_TASK).queryOriginalOne("id,taskstatus", new QFilter("id", "=", calTaskId).toArray());
        if (stored == null) {
            return ResManager.loadKDString("核算任务已被删除，无法保存。", "PayRollTaskService_13", "swc-hsas-business");
        }
        String storedStatus = stored.getString("taskstatus");
        // Any difference from the status the form loaded means the task changed after it was
        // opened.
        if (!storedStatus.equals(taskStatus)) {
            return ResManager.loadKDString("核算任务状态已变更，请刷新后重试。", "PayRollTaskService_14", "swc-hsas-business");
        }
        // Only the CREATE and UNCAL codes pass; any other stored status blocks the save.
        if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(storedStatus) && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(storedStatus)) {
            return ResManager.loadKDString("只有“已创建”或“未计算”的核算任务可以修改。", "PayRollTaskService_15", "swc-hsas-business");
        }
        return null;
    }

    /**
     * 把任务薪资核算组下可用的薪资档案添加为核算人员，进度记入应用缓存 hsas；无可添加的档案时返回提示，成功时为空串。
     */
    public String autoAddCalPerson(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper(ENTITY_TASK).queryOne(calTaskId);
        if (task == null) {
            return ResManager.loadKDString("核算任务已被删除。", "PayRollTaskService_16", "swc-hsas-business");
        }
        DynamicObjectCollection existing = new SWCDataServiceHelper(ENTITY_CALPERSON).queryOriginalCollection("salaryfile.id",
            new QFilter("caltask", "=", calTaskId).toArray());
        // Salary files already in the task are skipped, so running this twice adds no duplicates.
        Set<Long> existFiles = existing.stream().map(row -> row.getLong("salaryfile.id")).collect(Collectors.toSet());
        // Enabled salary files of the task's group are ordered by number, so calc persons are
        // created in file-number order.
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query("id,number,person.name",
            new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id")).and("enable", "=", "1").toArray(), "number");
        List<DynamicObject> persons = new ArrayList<>(files.length);
        for (DynamicObject file : files) {
            if (existFiles.contains(file.getLong("id"))) {
                continue;
            }
            DynamicObject person = BusinessDataServiceHelper.newDynamicObject(ENTITY_CALPERSON);
            person.set("caltask", calTaskId);
            person.set("salaryfile", file.getLong("id"));
            person.set("filenumber", file.getString("number"));
            person.set("name", file.getString("person.name"));
            // New persons start with the uncalculated state and calmainid 0.
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            person.set("calmainid", 0L);
            persons.add(person);
        }
        // When every file is already present, or the group has none, nothing is saved and the
        // status is not refreshed.
        if (persons.isEmpty()) {
            return ResManager.loadKDString("薪资核算组下没有可添加的薪资档案。", "PayRollTaskService_17", "swc-hsas-business");
        }
        SaveServiceHelper.save(persons.toArray(new DynamicObject[0]));
        // The task status is refreshed only after the persons are saved.
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        CalPersonAddProgressInfo progressInfo = new CalPersonAddProgressInfo();
        // Status 2 is written, with total and success count both equal to the number of persons
        // added.
        progressInfo.setStatus(2);
        progressInfo.setTotal(persons.size());
        progressInfo.setSuccessCount(persons.size());
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progressInfo);
        return "";
    }

    /**
     * 考勤周期：薪资方案版本的考勤期间规则（attperiod：1 上个期间，2 上上个期间）对应的期间；没有时为 null。
     */
    public DynamicObject getAttDateRange(DynamicObject sceneV, DynamicObject period, DynamicObject periodType) {
        if (sceneV == null || period == null || periodType == null) {
            return null;
        }
        DynamicObject fullScene = new SWCDataServiceHelper(ENTITY_SCENE).queryOne(sceneV.getPkValue());
        // A missing scene, or an attperiod below 1, counts as 1.
        int back = fullScene == null ? 1 : Math.max(fullScene.getInt("attperiod"), 1);
        Date startDate = new SWCDataServiceHelper(ENTITY_PERIOD).queryOne(period.getPkValue()).getDate("startdate");
        // Earlier periods of the same type are listed newest first, so attperiod 2 picks the
        // second element.
        DynamicObject[] before = new SWCDataServiceHelper(ENTITY_PERIOD).query("id,startdate,enddate",
            new QFilter("periodtypeid", "=", periodType.getLong("id")).and("startdate", "<", startDate).toArray(), "startdate desc");
        // Too few earlier periods give null: with one earlier period and attperiod 2, there is no
        // second element.
        return before.length >= back ? before[back - 1] : null;
    }

    /**
     * 快速创建：按界面数据生成核算任务并保存；校验不通过时返回 isSaveErrorMark（要重选的字段）与 SaveErrorField（提示键），
     * 成功时返回 id、name。
     */
    public Map<String, String> addPayrollTask(DynamicObject srcTaskInfo) {
        Map<String, String> result = new HashMap<>(4);
        // On failure both keys hold the same field name, such as period, which is also a key of
        // getFieldErrMsgWhenSaveMap.
        String errField = checkBeforeAdd(srcTaskInfo);
        if (errField != null) {
            result.put("isSaveErrorMark", errField);
            result.put("SaveErrorField", errField);
            return result;
        }
        DynamicObject sceneV = new SWCDataServiceHelper(ENTITY_SCENE).queryOne(srcTaskInfo.getLong("payrollscenev.id"));
        DynamicObject group = new SWCDataServiceHelper(ENTITY_GROUP).queryOne(srcTaskInfo.getLong("payrollgroup.id"));
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY_TASK);
        // These fields are copied from the source, with base data values reduced to their primary
        // key values.
        for (String field : new String[] {"name", "tasktype", "payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "callistviewv",
            "period", "calrulev", "isautoaddperson", "tracker", "description", "isenableretro", "retrodate", "retrotasktype"}) {
            Object value = srcTaskInfo.get(field);
            task.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        // The org comes from the group; the rule, list rule, period type and frequency come from
        // the scene version.
        task.set("org", group.getLong("org.id"));
        task.set("calrule", sceneV.getLong("calrule.id"));
        task.set("callistrule", sceneV.getLong("callistrule.id"));
        task.set("periodtype", sceneV.getLong("periodtype.id"));
        task.set("calfrequency", sceneV.getLong("periodtype.calfrequency.id"));
        task.set("aftercal", sceneV.getString("aftercal"));
        // Limit-add applies only to task type "1" and only when the scene version has it switched
        // on.
        task.set("islimitadd", "1".equals(srcTaskInfo.getString("tasktype")) && sceneV.getBoolean("islimitadd"));
        // Dates derived from the period overwrite any dates copied above.
        getDateAboutPeriod(srcTaskInfo.getDynamicObject("period")).forEach(task::set);
        // With no version chosen, the first version effective at the period end is used;
        // checkBeforeAdd ran the same lookup before this point.
        if (task.get("calrulev") == null) {
            DynamicObject[] versions = PayrollTaskHelper.queryCalRuleVersionArr(sceneV.getLong("calrule.id"), task.getDate("enddate"));
            task.set("calrulev", versions[0].getLong("id"));
        }
        // getCalCount excludes the source's own id and falls back to "1" when the period or group
        // is missing.
        task.set("calcount", getCalCount(srcTaskInfo) == null ? "1" : getCalCount(srcTaskInfo));
        // A null or empty name is replaced by the default name.
        if (task.getString("name") == null || task.getString("name").isEmpty()) {
            task.set("name", getCalPayRollTaskDefaultName(srcTaskInfo));
        }
        task.set("number", CodeRuleHelper.getNumber(ENTITY_TASK));
        task.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        task.set("tasknewmethod", "2");
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        // The proration flag is "1" only when both the group version and the scene have it
        // enabled.
        task.set("ishandleproration", kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper.getProrationCalValue(
            srcTaskInfo.getLong("payrollgroupv.id"), srcTaskInfo.getLong("payrollscene.id")));
        CalStepHelper.setCalStepCfg(task, srcTaskInfo.getLong("payrollgroupv.id"), srcTaskInfo.getLong("payrollscene.id"));
        // save returns the new keys, and the first one is the task's id.
        Object[] pks = SaveServiceHelper.save(new DynamicObject[] {task});
        result.put("id", String.valueOf(pks[0]));
        result.put("name", task.getString("name"));
        return result;
    }

    /**
     * 快速创建前校验引用数据，返回第一个要重选的字段；都可用时为 null。
     */
    private String checkBeforeAdd(DynamicObject srcTaskInfo) {
        // Checks run in this order and the first failure wins: group, then scene and scene
        // version, then period, then a rule version at the period end.
        if (!isEnable(ENTITY_GROUP, srcTaskInfo.getLong("payrollgroup.id"))) {
            return "payrollgroup";
        }
        if (!isEnable(ENTITY_SCENE, srcTaskInfo.getLong("payrollscene.id")) || !isEnable(ENTITY_SCENE, srcTaskInfo.getLong("payrollscenev.id"))) {
            return "payrollscene";
        }
        if (srcTaskInfo.getLong("period.id") == 0L || !isEnable(ENTITY_PERIOD, srcTaskInfo.getLong("period.id"))) {
            return "period";
        }
        DynamicObject sceneV = new SWCDataServiceHelper(ENTITY_SCENE).queryOne(srcTaskInfo.getLong("payrollscenev.id"));
        Date endDate = new SWCDataServiceHelper(ENTITY_PERIOD).queryOne(srcTaskInfo.getLong("period.id")).getDate("enddate");
        if (PayrollTaskHelper.queryCalRuleVersionArr(sceneV.getLong("calrule.id"), endDate).length == 0) {
            return "calrulev";
        }
        return null;
    }

    /**
     * 保存时要重选的字段的提示，键为 SaveErrorField。
     */
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isQuickCreate) {
        Map<String, String> map = new HashMap<>(8);
        map.put("payrollgroup", ResManager.loadKDString("薪资核算组已被禁用或删除，请重新选择。", "PayRollTaskService_0", "swc-hsas-business"));
        map.put("payrollscene", ResManager.loadKDString("薪资方案已被禁用或删除，请重新选择。", "PayRollTaskService_2", "swc-hsas-business"));
        map.put("period", ResManager.loadKDString("期间已被禁用或删除，请重新选择。", "PayRollTaskService_18", "swc-hsas-business"));
        // Only the calrulev text depends on isQuickCreate.
        map.put("calrulev", isQuickCreate
            ? ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。", "PayRollTaskService_10", "swc-hsas-business")
            : ResManager.loadKDString("计算规则版本已失效，请重新选择。", "PayRollTaskService_19", "swc-hsas-business"));
        return map;
    }

    /**
     * 期间结束日期生效的薪资核算组版本：与界面不同时改用该版本，没有时提示。
     */
    public void verifyPayrollGrpV(IFormView view, Date endDate) {
        long groupId = view.getModel().getDataEntity().getLong("payrollgroup.id");
        // A version is effective at endDate when it started on or before that date and has not
        // ended before it.
        QFilter filter = new QFilter("boid", "=", groupId).and("bsed", "<=", endDate)
            .and(new QFilter("bsled", ">=", endDate).or(new QFilter("bsled", "is null", null)));
        // Sorting by bsed descending means the latest start is taken when versions overlap.
        DynamicObject[] versions = new SWCDataServiceHelper(ENTITY_GROUP).query("id", filter.toArray(), "bsed desc");
        if (versions.length == 0) {
            view.showErrorNotification(ResManager.loadKDString("薪资核算组在期间结束日期不存在生效的版本。", "PayRollTaskService_20", "swc-hsas-business"));
            return;
        }
        // The value is written only when it differs, so an unchanged version triggers no update.
        if (versions[0].getLong("id") != view.getModel().getDataEntity().getLong("payrollgroupv.id")) {
            view.getModel().setValue("payrollgroupv", versions[0].getLong("id"));
        }
    }

    /**
     * 名称重复时在名称字段上的提示。
     */
    public static Map<String, Object> checkFieldsMustInput(String taskName) {
        Map<String, Object> result = new HashMap<>(2);
        String errMsg = MessageFormat.format(ResManager.loadKDString("名称“{0}”已存在，请修改。", "PayRollTaskService_21", "swc-hsas-business"), taskName);
        // The same text is returned both as a FieldTip on name and as errMsg.
        result.put("FieldTip", new FieldTip("name", errMsg));
        result.put("errMsg", errMsg);
        return result;
    }

    /**
     * 数据存在且可用（有 enable 字段时须为 "1"）。
     */
    private boolean isEnable(String entity, long id) {
        // Id 0 never counts as available, and no query is made for it.
        if (id == 0L) {
            return false;
        }
        DynamicObject data = new SWCDataServiceHelper(entity).queryOne(id);
        if (data == null) {
            return false;
        }
        // An entity without an enable property counts as available once the record is found;
        // otherwise enable must be "1".
        return data.getDynamicObjectType().getProperty("enable") == null || "1".equals(data.getString("enable"));
    }
}
