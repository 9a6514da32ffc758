/*
 * Static helpers for the payroll calculation task entity. They read a task by id in several
 * shapes, and turn one task into string parameters for the person-list page, which they then open
 * or build. They also report whether retro tasks point at a task, and take an operation lock on a
 * task. getTaskInfo feeds addCalPersonCustomParam, which both openCalPersonListView and
 * getCalTableListForm use, so a key renamed in one must be renamed in the other. No state is kept
 * between calls, and each method queries the data service afresh.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算任务的公共方法。
 */
public final class CalPayrollTaskHelper {

    /** 核算任务实体 */
    public static final String ENTITY_CALPAYROLLTASK = "hsas_calpayrolltask";
    /** 核算名单列表 */
    public static final String FORM_CALPERSONLIST = "hsas_calpersonlist";
    /** 核算名单实体 */
    public static final String ENTITY_CALPERSON = "hsas_calperson";

    /**
     * Private because the class has only static members and is never instantiated.
     */
    private CalPayrollTaskHelper() {
    }

    /**
     * 核算任务信息，键为核算名单页面读取的自定义参数名；任务不存在时为空映射。
     *
     * @param calTaskId 核算任务id
     * @return 任务信息
     */
    public static Map<String, String> getTaskInfo(Long calTaskId) {
        // The same empty map is returned for a null id and for a task that is not found, so
        // callers test isEmpty() and never null.
        Map<String, String> taskInfo = new HashMap<>(16);
        if (calTaskId == null) {
            return taskInfo;
        }
        // Only the listed fields are loaded, so any field read below, including the .id of every
        // reference read through idOf, must appear in this select list.
        DynamicObject task = new SWCDataServiceHelper(ENTITY_CALPAYROLLTASK).queryOne(
            "id,number,name,org.id,org.name,startdate,enddate,payrollgroup.id,payrolldate,tasktype,taskstatus,calcount,"
                + "payrollgroupv.id,payrollscenev.id,callistviewv.id,period.id,calrule.id,calrulev.id,country.id", calTaskId);
        if (task == null) {
            return taskInfo;
        }
        // Keys are the parameter names used by addCalPersonCustomParam, not the entity field
        // names; for example number is stored as payrolltaskdatanumber and tasktype as
        // calTaskType.
        taskInfo.put("payrolltaskdatanumber", task.getString("number"));
        taskInfo.put("name", task.getString("name"));
        taskInfo.put("orgId", task.getString("org.id"));
        taskInfo.put("orgName", task.getString("org.name"));
        // Dates become yyyy-MM-dd text so that every value in the map is a String.
        taskInfo.put("startdate", SWCDateTimeUtils.format(task.getDate("startdate"), "yyyy-MM-dd"));
        taskInfo.put("enddate", SWCDateTimeUtils.format(task.getDate("enddate"), "yyyy-MM-dd"));
        taskInfo.put("payrollgroup", task.getString("payrollgroup.id"));
        taskInfo.put("payrolldate", SWCDateTimeUtils.format(task.getDate("payrolldate"), "yyyy-MM-dd"));
        taskInfo.put("calTaskType", task.getString("tasktype"));
        taskInfo.put("taskstatus", task.getString("taskstatus"));
        taskInfo.put("calCount", task.getString("calcount"));
        // References that may be left blank go through idOf, so an unset one is stored as null
        // rather than as the text 0.
        taskInfo.put("payrollgroupv", idOf(task, "payrollgroupv"));
        taskInfo.put("payRollSceneVId", idOf(task, "payrollscenev"));
        taskInfo.put("calListViewVid", idOf(task, "callistviewv"));
        taskInfo.put("calPeriodVId", idOf(task, "period"));
        taskInfo.put("calRuleId", idOf(task, "calrule"));
        taskInfo.put("calRuleVId", idOf(task, "calrulev"));
        taskInfo.put("countryId", idOf(task, "country"));
        return taskInfo;
    }

    /** 基础资料字段的主键文本；未填时为 null。 */
    private static String idOf(DynamicObject task, String field) {
        // An id of 0 counts as not filled in; for example 0 gives null, while 1001 gives the text
        // 1001.
        long id = task.getLong(field + ".id");
        return id == 0L ? null : String.valueOf(id);
    }

    /**
     * 把任务信息写入核算名单页面的自定义参数：orgId 记为 org，calCount 记为 calTimes，其余同名。
     */
    public static void addCalPersonCustomParam(Long calTaskId, Map<String, String> taskInfo, ListShowParameter showParameter) {
        // The task id goes out as the Long itself, while every other value is text taken from
        // taskInfo; the seven id entries from payrollgroupv to countryId are not forwarded here.
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
    }

    /**
     * 在新页签打开核算任务的核算名单。
     *
     * @param plugin 发起的插件
     * @param calTaskId 核算任务id
     */
    public static void openCalPersonListView(AbstractFormPlugin plugin, Long calTaskId) {
        // An empty map means the id was null or no task matched; the user then gets an error
        // notice and no page is opened.
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo.isEmpty()) {
            plugin.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString(
                "核算任务不存在，可能已被删除。", "CalPayrollTaskHelper_0", "swc-hsas-business"));
            return;
        }
        // The list form shows rows of the person entity set as its bill form.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(FORM_CALPERSONLIST);
        showParameter.setBillFormId(ENTITY_CALPERSON);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(taskInfo.get("name"));
        // The parameters are added before showForm hands the parameter object to the view.
        addCalPersonCustomParam(calTaskId, taskInfo, showParameter);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 为操作给核算任务加互斥锁；加锁成功返回空串，任务正被其他操作占用时返回提示（也记为该任务的校验提示）。
     *
     * @param calPayRollTask 核算任务
     * @param calPersonOperationEnum 要执行的操作
     * @return 互斥提示，空串表示可以执行
     */
    public static String checkCalPayRollTaskIsMutex(kd.swc.hsbp.common.vo.CalPayRollTask calPayRollTask,
        kd.swc.hsbp.common.enums.CalPersonOperationEnum calPersonOperationEnum) {
        // The lock is requested under this operation's key for the task id as text; a null result
        // is treated as success, and a non-null result is the current holder, which is compared by
        // operation key below.
        kd.swc.hsbp.common.vo.CalPayRollTaskMutex held = kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.tryLock(
            ENTITY_CALPAYROLLTASK, String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
        // 同一操作已持有的锁（如列表校验时加的锁）不算互斥
        if (held == null || held.getOperationKey().equals(calPersonOperationEnum.getOperationKey())) {
            return "";
        }
        // The holder is named by its operation name when its enum is known, and otherwise by its
        // raw operation key.
        String holder = held.getCalPersonOperationEnum() == null ? held.getOperationKey() : held.getCalPersonOperationEnum().getOperationName();
        // The message is stored on the task object as a side effect, with the task number, the
        // holder and this operation's name filling {0}, {1} and {2}, so anything reading the
        // task's validator message later sees it too.
        calPayRollTask.setCalPayRollTaskValidatorErrorMsg(java.text.MessageFormat.format(kd.bos.dataentity.resource.ResManager.loadKDString(
            "编码为{0}的核算任务：正在{1}中，无法{2}。", "CalPayrollTaskHelper_1", "swc-hsas-business"), calPayRollTask.getNumber(), holder,
            calPersonOperationEnum.getOperationName()));
        // The returned text is the stored message itself, so the return value and the task's
        // validator message always match.
        return calPayRollTask.getCalPayRollTaskValidatorErrorMsg();
    }

    /**
     * 按主键读核算任务；不存在时为 null。
     */
    public static DynamicObject queryTaskInfoById(Long calTaskId) {
        // Loads the whole object through queryOne, unlike queryOriginalTaskInfoById, which reads
        // only the named fields in flat form.
        return new SWCDataServiceHelper(ENTITY_CALPAYROLLTASK).queryOne(calTaskId);
    }

    /**
     * 核算任务的类型与状态：taskType、taskstatus；任务不存在时为空映射。
     */
    public static Map<String, Object> getStatusMap(Long calTaskId) {
        Map<String, Object> statusMap = new HashMap<>(2);
        // Only the two needed fields are read; in the map, tasktype becomes taskType while
        // taskstatus keeps its name.
        DynamicObject task = queryOriginalTaskInfoById("id,tasktype,taskstatus", calTaskId);
        // A missing task leaves the map empty rather than holding null values.
        if (task != null) {
            statusMap.put("taskType", task.getString("tasktype"));
            statusMap.put("taskstatus", task.getString("taskstatus"));
        }
        return statusMap;
    }

    /**
     * 核算任务的核算名单列表参数（新页签，页面按任务固定）；任务不存在时为 null。
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, Long calTaskId) {
        // Unlike openCalPersonListView, a missing task is not reported to the user here; the
        // caller gets null and decides what to do.
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo.isEmpty()) {
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(FORM_CALPERSONLIST);
        showParameter.setBillFormId(ENTITY_CALPERSON);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(taskInfo.get("name"));
        // The page id is built from the parent page and the task; for example parent P1 and task
        // 42 give P1_calperson_42, so repeated calls for the same pair yield the same page id.
        showParameter.setPageId(parentPageId + "_calperson_" + calTaskId);
        addCalPersonCustomParam(calTaskId, taskInfo, showParameter);
        return showParameter;
    }

    /**
     * 是否存在以该任务为主任务的回溯计算任务。
     */
    public static boolean checkHasRetro(Long calTaskId) {
        // Null and 0 both mean no task, so no query is run.
        if (calTaskId == null || calTaskId == 0L) {
            return false;
        }
        // Fetches only id for tasks whose maintask equals this id; one matching row is enough for
        // true.
        return new SWCDataServiceHelper(ENTITY_CALPAYROLLTASK).queryOriginalCollection("id",
            new kd.bos.orm.query.QFilter("maintask", "=", calTaskId).toArray()).size() > 0;
    }

    /**
     * 按主键读核算任务的指定字段（平铺）；不存在时为 null。
     */
    public static DynamicObject queryOriginalTaskInfoById(String selectFields, Long calTaskId) {
        // The filter is on the primary key alone, so at most one row comes back, and only the
        // fields named in selectFields can be read from it.
        return new SWCDataServiceHelper(ENTITY_CALPAYROLLTASK).queryOriginalOne(selectFields,
            new kd.bos.orm.query.QFilter("id", "=", calTaskId).toArray());
    }
}
