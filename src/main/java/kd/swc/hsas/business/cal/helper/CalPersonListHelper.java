/*
 * Gives shared helpers for the calculation person list page and its progress forms. Most methods
 * query hsas_calperson and hsas_calpayrolltask through SWCDataServiceHelper and either return ids
 * or open a modal form. showGetRefreshProgress computes the whole refresh result synchronously and
 * stores it in the app cache region CACHE_REFRESH under the task's refresh key. Only then does it
 * open the refresh progress form, so the stored info is complete before the form shows. The
 * data-rule helpers return an empty set when the user has no rule list, and validateRuleVersion
 * blocks adding or updating persons once the task's rule version is no longer current.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

import com.alibaba.fastjson.JSON;

/**
 * 核算名单的公共方法：进度框、耗时、核算规则版本校验、数据存在与数据规则过滤、状态列。
 */
public class CalPersonListHelper {
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    private static final String ENTITY_CALPERSON = "hsas_calperson";
    private static final String ENTITY_CALTASK = "hsas_calpayrolltask";
    /** 获取可添加人员进度框 */
    public static final String FORM_GETADDFILES_PROGRESS = "hsas_getaddfilesprogress";
    /** 刷新核算人员进度框 */
    public static final String FORM_REFRESH_PROGRESS = "hsas_calpersonrefresh";
    /** 刷新进度所在的应用缓存区域 */
    public static final String CACHE_REFRESH = "cachekey_hsas_calperson_refresh";

    /**
     * 把开始到结束（未结束时到现在）的耗时写到标签上，如“已耗时：00:01:05”。
     */
    public static void setCostTime(Date startDate, Label timeLabel, Date endDate, boolean isFinish) {
        // A missing start date or label leaves the label unchanged.
        if (startDate == null || timeLabel == null) {
            return;
        }
        // While running, or when finished without an end date, the current time is used as the
        // end.
        Date end = isFinish && endDate != null ? endDate : new Date();
        // A negative span clamps to 0. Example: 3905 s gives 01:05:05. Hours do not wrap at 24, so
        // 90000 s gives 25:00:00.
        long seconds = Math.max(0L, (end.getTime() - startDate.getTime()) / 1000L);
        String cost = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        timeLabel.setText(ResManager.loadKDString("已耗时：{0}", "CalPersonListHelper_0", SWC_HSAS_BUSINESS, cost));
    }

    /** 打开获取可添加人员的进度框。 */
    public static void showGetAddProgress(IFormView view) {
        showGetAddProgress(view, false);
    }

    /** 打开获取可添加人员的进度框；isHasTask 为真表示已有一个进行中的获取，关闭时不再转入后台。 */
    public static void showGetAddProgress(IFormView view, boolean isHasTask) {
        // The task id comes from the current view's payrolltaskdataid param and is passed on under
        // the same key. A missing id gives an empty task name.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_GETADDFILES_PROGRESS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        parameter.setCustomParam("calTaskName", taskName(calTaskId));
        parameter.setCustomParam("isHasTask", isHasTask);
        view.showForm(parameter);
    }

    /**
     * 计算核算名单的刷新内容并打开刷新进度框：待新增的档案（同一核算组、未在名单中），
     * 档案信息（姓名、档案编号）有变化的核算人员，档案已不属于该核算组的核算人员；列表有选中行时只更新选中的人员。
     */
    public static void showGetRefreshProgress(String refreshType, IFormView view) {
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalPersonRefreshProgressInfo info = new CalPersonRefreshProgressInfo();
        info.setStartDate(new Date());
        DynamicObject task = new SWCDataServiceHelper(ENTITY_CALTASK).queryOne(calTaskId);
        // A missing task gives group 0, so each person is marked for deletion unless its file's
        // group is also 0.
        long groupId = task == null ? 0L : task.getLong("payrollgroup.id");
        // Only a list view has selected rows. Any other view, or a list with nothing selected,
        // acts on every person in the task.
        List<Object> selected = view instanceof IListView ? Arrays.asList(((IListView) view).getSelectedRows().getPrimaryKeyValues())
                : new ArrayList<>();
        QFilter personFilter = new QFilter("caltask", "=", calTaskId);
        if (!selected.isEmpty()) {
            personFilter.and("id", "in", selected);
        }
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Filled from every person in the task regardless of the selection. Files already
        // referenced by any person are therefore never offered for adding.
        Set<Long> inTask = new LinkedHashSet<>();
        for (DynamicObject person : new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,salaryfilev,name,empnumber",
                new QFilter("caltask", "=", calTaskId).toArray())) {
            inTask.add(person.getLong("salaryfilev.id"));
        }
        // The file is queried once per person inside this loop.
        for (DynamicObject person : new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,salaryfilev,name,empnumber,filenumber",
                personFilter.toArray(), "filenumber")) {
            DynamicObject file = fileHelper.queryOne(person.getLong("salaryfilev.id"));
            // A vanished file, or one now in another group, marks the person for deletion.
            // Otherwise a differing name or file number marks an update, with null treated as
            // empty. No person lands in both lists.
            if (file == null || file.getLong("payrollgroup.id") != groupId) {
                info.getDelIds().add(person.getLong("id"));
            } else if (!same(person.getString("name"), file.getString("name")) || !same(person.getString("filenumber"), file.getString("number"))) {
                info.getUpdateIds().add(person.getLong("id"));
            }
        }
        // Add candidates are gathered only when refreshType contains "add". They are all files of
        // the task's group not yet in the task, ordered by number, and the list selection does not
        // limit them.
        if (refreshType != null && refreshType.contains("add")) {
            for (DynamicObject file : fileHelper.query("id", new QFilter("payrollgroup", "=", groupId).toArray(), "number")) {
                if (!inTask.contains(file.getLong("id"))) {
                    info.getAddIds().add(file.getLong("id"));
                }
            }
        }
        // Progress is set to 100 because all the work above has already finished before the form
        // opens.
        info.setProgress(100);
        info.setEndDate(new Date());
        // The info is stored before showForm, under CalPersonHelper's refresh key for this task.
        SWCAppCache.get(CACHE_REFRESH).put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), info);

        String calTaskName = taskName(calTaskId);
        Map<String, Object> jobInfo = new HashMap<>(4);
        // The same task id, refresh type and a display name go to the form as a JSON string in
        // sch_clientjobinfo.
        jobInfo.put("taskName", ResManager.loadKDString("更新核算人员_{0}", "CalPersonListHelper_1", SWC_HSAS_BUSINESS, calTaskName));
        jobInfo.put("calTaskId", calTaskId);
        jobInfo.put("refreshType", refreshType);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_REFRESH_PROGRESS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.setCustomParam("refreshType", refreshType);
        parameter.setCustomParam("calTaskName", calTaskName);
        parameter.setCustomParam("sch_clientjobinfo", JSON.toJSONString(jobInfo));
        parameter.setCustomParam("isHasTask", Boolean.FALSE);
        view.showForm(parameter);
    }

    private static boolean same(String a, String b) {
        // null and empty compare equal, so same(null, "") is true and same(null, "A") is false.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    private static String taskName(Long calTaskId) {
        // A null id or a missing task gives an empty name.
        DynamicObject task = calTaskId == null ? null : new SWCDataServiceHelper(ENTITY_CALTASK).queryOne("name", calTaskId);
        return task == null ? "" : task.getString("name");
    }

    /** 删除结果：全部成功时提示成功条数，有失败时列出失败原因。 */
    public static void showDelResult(int total, List<String> errMsgList, IFormView view) {
        // A null error list counts as no failures.
        int failed = errMsgList == null ? 0 : errMsgList.size();
        if (failed == 0) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功{0}条。", "CalPersonListHelper_2", SWC_HSAS_BUSINESS, total));
            return;
        }
        // Example: total 10 with 2 messages shows 10 total, 8 succeeded and 2 failed, then the
        // messages joined by a full-width semicolon.
        view.showMessage(ResManager.loadKDString("共{0}条，删除成功{1}条，失败{2}条：{3}", "CalPersonListHelper_3", SWC_HSAS_BUSINESS,
                total, total - failed, failed, String.join("；", errMsgList)));
    }

    /**
     * 核算任务的核算规则是否仍是当前版本（hsas_calrule 的 curversion）；已变更时提示并返回 false。
     *
     * @param isAdd 为真时按添加人员提示，否则按更新人员提示
     */
    public static boolean validateRuleVersion(Long calTaskId, IFormView view, boolean isAdd) {
        DynamicObject task = calTaskId == null ? null : new SWCDataServiceHelper(ENTITY_CALTASK).queryOne("calrule,calrulev", calTaskId);
        // No task, or a task without a rule, has nothing to compare and is allowed.
        if (task == null || task.getLong("calrule.id") == 0L) {
            return true;
        }
        DynamicObject rule = new SWCDataServiceHelper("hsas_calrule").queryOne("name,curversion", task.getLong("calrule.id"));
        // A rule without a current version also passes. Only a nonzero curversion that differs
        // from the task's calrulev blocks.
        if (rule == null || rule.getLong("curversion.id") == 0L || rule.getLong("curversion.id") == task.getLong("calrulev.id")) {
            return true;
        }
        String msg = isAdd
                ? ResManager.loadKDString("核算规则“{0}”已变更，不允许再添加核算人员，请重新创建核算任务。", "CalPersonListHelper_4", SWC_HSAS_BUSINESS, rule.getString("name"))
                : ResManager.loadKDString("核算规则“{0}”已变更，不允许再更新核算人员，请重新创建核算任务。", "CalPersonListHelper_5", SWC_HSAS_BUSINESS, rule.getString("name"));
        view.showErrorNotification(msg);
        return false;
    }

    /** 仍存在的核算人员。 */
    public static Set<Long> checkDataIsExist(Set<Long> calPersonIds) {
        Set<Long> exist = new LinkedHashSet<>();
        // Null or empty input returns an empty set without querying.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return exist;
        }
        // Ids that no longer have a row are simply absent from the result.
        for (DynamicObject person : new SWCDataServiceHelper(ENTITY_CALPERSON).query("id", new QFilter("id", "in", calPersonIds).toArray())) {
            exist.add(person.getLong("id"));
        }
        return exist;
    }

    /** 满足用户在该实体该权限项上数据规则的数据；没有权限时为空。 */
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityId, String permItemId, Collection<Long> ids) {
        Set<Long> fit = new LinkedHashSet<>();
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, entityId, permItemId);
        // Null rules (no permission), null ids or empty ids all give an empty set.
        if (rules == null || ids == null || ids.isEmpty()) {
            return fit;
        }
        // The rules are copied, and the id condition is added as one more filter, so a row must
        // satisfy every rule and be among the given ids.
        List<QFilter> filters = new ArrayList<>(rules);
        filters.add(new QFilter("id", "in", ids));
        for (DynamicObject row : new SWCDataServiceHelper(entityId).query("id", filters.toArray(new QFilter[0]))) {
            fit.add(row.getLong("id"));
        }
        return fit;
    }

    /** 所选（未选时为任务全部）核算人员中满足数据规则的。 */
    public static Set<Long> getCalPersonFitDataRuleIdsByCalTask(long userId, String appId, String permItemId, List<Object> selectedIds, Long calTaskId) {
        Set<Long> ids = new LinkedHashSet<>();
        if (selectedIds != null && !selectedIds.isEmpty()) {
            // Selected keys go through String to Long, so keys of any numeric type work. A
            // non-numeric key throws NumberFormatException.
            selectedIds.forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
        } else {
            for (DynamicObject row : new SWCDataServiceHelper(ENTITY_CALPERSON).query("id", new QFilter("caltask", "=", calTaskId).toArray())) {
                ids.add(row.getLong("id"));
            }
        }
        return getFitDataRuleIds(userId, appId, ENTITY_CALPERSON, permItemId, ids);
    }

    /** 核算名单上的状态字段。 */
    public static List<String> getStatusList() {
        // Returns a new mutable list on each call. getStatusMap has labels for only the first five
        // of these fields.
        return new ArrayList<>(Arrays.asList("calstatus", "onholdstatus", "taxstatus", "paystatus", "allotstatus", "salarystatus",
                "bizdatagenstatus"));
    }

    /** 状态字段及其列名，按显示顺序。 */
    public Map<String, String> getStatusMap() {
        // Insertion order is the column display order, which is why a LinkedHashMap is used.
        Map<String, String> statusMap = new LinkedHashMap<>(8);
        statusMap.put("calstatus", ResManager.loadKDString("核算状态", "CalPersonListHelper_6", SWC_HSAS_BUSINESS));
        statusMap.put("onholdstatus", ResManager.loadKDString("停缓发状态", "CalPersonListHelper_7", SWC_HSAS_BUSINESS));
        statusMap.put("taxstatus", ResManager.loadKDString("个税状态", "CalPersonListHelper_8", SWC_HSAS_BUSINESS));
        statusMap.put("paystatus", ResManager.loadKDString("发放状态", "CalPersonListHelper_9", SWC_HSAS_BUSINESS));
        statusMap.put("allotstatus", ResManager.loadKDString("分摊状态", "CalPersonListHelper_10", SWC_HSAS_BUSINESS));
        return statusMap;
    }

    /** 按核算名单重算任务上的人员数。 */
    public static void updatePersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper(ENTITY_CALTASK);
        DynamicObject task = taskHelper.queryOne(calTaskId);
        if (task == null) {
            return;
        }
        // Counts every person row of the task, with no status or record-type condition, and writes
        // that count onto the task.
        task.set("calpersoncount", new SWCDataServiceHelper(ENTITY_CALPERSON).count(new QFilter("caltask", "=", calTaskId).toArray()));
        // Saves the whole task object as read by queryOne.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /** 核算人员的姓名。 */
    public String getCalPersonNameByCalPersonId(long calPersonId) {
        // A missing person gives an empty name.
        DynamicObject person = new SWCDataServiceHelper(ENTITY_CALPERSON).queryOne("name", calPersonId);
        return person == null ? "" : person.getString("name");
    }
}
