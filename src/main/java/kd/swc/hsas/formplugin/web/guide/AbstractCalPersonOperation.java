/*
 * Base list plugin that screens a batch of selected payroll calculation tasks before an operation
 * on their calculation persons runs, and keeps the result in a shared CalPayRollTaskContext.
 * initCalPayRollTaskContext builds the context, runs a per-task mutex check, then reloads each
 * surviving task and rejects deleted ones, tasks in the create or disused state, and tasks with no
 * countable persons. Rejected tasks move to the context's invalid list with a message, and from
 * the later checks onward they are also passed to PayrollTaskHelper.release. Accepted tasks are
 * enriched with status, tax switch, country, proration flag and payroll date. The context and the
 * person permission filter are cached in the page cache, so later requests can rebuild them.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

@SdkDeprecated
public abstract class AbstractCalPersonOperation extends SWCDataBaseList {

    private static final Log logger = LogFactory.getLog(AbstractCalPersonOperation.class);

    /**
     * Page cache key under which the Base64-serialized person permission filters are stored, so
     * the permission service is asked at most once per page while the cache holds a value.
     */
    public static final String CAL_PAY_ROLL_TASK_PERM_FILTER = "calPayRollTaskPermFilter";

    protected static final String KEY_CALTASK = "caltask";

    public static final int DEFAULT_SIZE = 5000;
    /**
     * Shared state for the current batch, filled by initCalPayRollTaskContext; it may be null on a
     * later request until getCalPayRollTaskContext reads it back from the page cache.
     */
    protected CalPayRollTaskContext calPayRollTaskContext;
    protected CalPersonOperationEnum calPersonOperationEnum;
    public static final String CALLBACK_INVOKE = "CallBackInvoke";
    public static final String OPERATION = "invokeOperation";

    /**
     * Default is an empty list; subclasses override it to declare which operations they handle.
     */
    protected List<CalPersonOperationEnum> operationKey() {
        return new ArrayList<>(10);
    }

    /**
     * 数据验证通过后执行的操作
     */
    protected abstract void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask);

    /**
     * 是否需要分布式加锁
     */
    protected boolean operationMutex() {
        // When true, operationMutex(Map) runs CalPayrollTaskHelper.checkCalPayRollTaskIsMutex for
        // every selected task; returning false accepts all selected tasks without that check.
        return true;
    }

    protected void execute() {

    }

    /**
     * Gates the zero-person rejection in initCalPayRollTaskContext; returning false lets tasks
     * with no countable persons through.
     */
    protected boolean isSelectData() {
        return true;
    }

    protected boolean isCanSelectData() {
        return false;
    }

    /**
     * Default false means tasks in the CREATE or DISUSED state are always rejected; a subclass
     * returns true for a state it wants to allow.
     */
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        return false;
    }

    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        args.setCancel(true);
    }

    protected void initCalPayRollTaskContext(Map<Long, CalPayRollTask> selectCalPayRollTaskMap) {
        long startTime = System.currentTimeMillis();
        // 初始化核算任务的数据
        calPayRollTaskContext = new CalPayRollTaskContext();
        calPayRollTaskContext.setStartTime(new Date());
        calPayRollTaskContext.setCalPersonOperationEnum(calPersonOperationEnum);
        calPayRollTaskContext.setTraceId(RequestContext.get().getTraceId());
        // The size is taken before operationMutex removes entries from the map, so it records how
        // many tasks were selected, not how many passed.
        calPayRollTaskContext.setSelectDatas((long) selectCalPayRollTaskMap.size());
        calPayRollTaskContext.setSourceTypeName(this.getPluginName());
        // Must run after the context is created, because it fills the context's lists, and before
        // initCalPayRollTaskContext(), which only rechecks the tasks this step accepted.
        operationMutex(selectCalPayRollTaskMap);
        logger.info("核算任务批量操作初始化加锁耗时{}", System.currentTimeMillis() - startTime);
        initCalPayRollTaskContext();
        // Measured from the same start time as the first log line, so this value includes the
        // mutex step.
        logger.info("核算任务批量操作初始化耗时{}", System.currentTimeMillis() - startTime);
    }

    /**
     * 查询核算任务
     */
    private List<DynamicObject> queryCalPayRollTask(List<CalPayRollTask> validDatas) {
        // 查询核算任务的国家和齐算开关
        Set<Long> calTables =validDatas.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toSet());
        // Only rows that still exist come back, so a deleted task id is simply missing from the
        // result, which the caller treats as "deleted".
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter ids = new QFilter("id", "in", calTables);
        // The field list must cover every property initCalPayRollTaskContext() reads, such as
        // taskstatus, calrulev.opentaxcal and payrolldate; reading one not listed here would not
        // get a loaded value.
        DynamicObject[] calPayRollTasks = helper.queryOriginalArray(
            "id,number,taskstatus,country.id,calrulev.opentaxcal,ishandleproration,payrolldate", new QFilter[] {ids});
        List<DynamicObject> result = new ArrayList<>(calPayRollTasks.length);
        Collections.addAll(result, calPayRollTasks);
        return result;
    }

    /**
     * 互斥校验
     */
    private void operationMutex(Map<Long, CalPayRollTask> selectCalPayRollTaskMap) {
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Iterator<Map.Entry<Long, CalPayRollTask>> iterator = selectCalPayRollTaskMap.entrySet().iterator();
        boolean operationMutex = operationMutex();
        while (iterator.hasNext()) {
            Map.Entry<Long, CalPayRollTask> calPayRollTaskEntry = iterator.next();
            CalPayRollTask calPayRollTask = calPayRollTaskEntry.getValue();
            // With mutexes off, every entry falls through to the valid list unchanged.
            if (operationMutex) {
                // 互斥校验
                String msg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, calPersonOperationEnum);
                // A non-empty message means the task conflicts with the operation; the message is
                // kept as a failure cause for the whole batch.
                if (SWCStringUtils.isNotEmpty(msg)) {
                    calPayRollTaskContext.getValidateCauseOfFailure().add(msg);
                    invalidDatas.add(calPayRollTask);
                    // Removing through the iterator also deletes the task from the caller's map,
                    // so after this call that map holds only tasks that passed.
                    iterator.remove();
                    continue;
                }
            }

            validDatas.add(calPayRollTask);
        }
    }

    /**
     * 核算任务初始化
     *
     */
    private void initCalPayRollTaskContext() {

        // 初始化核算任务的数据
        List<DynamicObject> DBCalPayRollTasks = queryCalPayRollTask(calPayRollTaskContext.getValidDatas());
        // Indexed by id so each valid task is matched to its row in one lookup; a duplicate id
        // would keep the last row.
        Map<Long, DynamicObject> DBCalPayRollTaskIdMap = new HashMap<>(DBCalPayRollTasks.size());
        for (DynamicObject calPayRollTask : DBCalPayRollTasks) {
            DBCalPayRollTaskIdMap.put(calPayRollTask.getLong("id"), calPayRollTask);
        }
        // This template uses %s and is filled with String.format, while the {0}/{1} templates
        // below go through MessageFormat; a template's placeholder style and its formatter must
        // change together.
        String errorMessage = ResManager.loadKDString("编码为%s的核算任务：核算任务已经被删除。",
            "AbstractCalPayRollTaskList_3", "swc-hsas-formplugin", new Object[] {});
        String validateCauseOfFailure =
            ResManager.loadKDString("核算任务已经被删除。", "AbstractCalPayRollTaskList_4", "swc-hsas-formplugin", new Object[] {});

        String createTaskValidatorErrorMessage = ResManager.loadKDString("{0}：核算任务未添加薪资档案，不能进行{1}操作。",
            "AbstractCalPayRollTaskList_5", "swc-hsas-formplugin", new Object[] {});
        String disusedTaskValidatorErrorMessage = ResManager.loadKDString("编码为{0}的核算任务：核算任务已废弃，无法{1}。",
            "AbstractCalPayRollTaskList_13", "swc-hsas-formplugin", new Object[] {});
        String createTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务未添加薪资档案，无法进行%s操作。",
            "AbstractCalPayRollTaskList_14", "swc-hsas-formplugin", new Object[] {});
        String disusedTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务已废弃，无法进行%s操作。",
            "AbstractCalPayRollTaskList_15", "swc-hsas-formplugin", new Object[] {});
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        while (iterator.hasNext()) {
            CalPayRollTask calPayRollTaskTemp = iterator.next();
            DynamicObject calPayRollTask = DBCalPayRollTaskIdMap.get(calPayRollTaskTemp.getCalPayRollTaskId());
            // No row means the task was deleted after selection; it is rejected and
            // PayrollTaskHelper.release is called for its id and operation key before it leaves
            // the valid list.
            if (calPayRollTask == null) {
                calPayRollTaskTemp
                    .setCalPayRollTaskValidatorErrorMsg(String.format(Locale.ROOT, errorMessage, (calPayRollTaskTemp.getNumber())));
                invalidDatas.add(calPayRollTaskTemp);
                calPayRollTaskContext.getValidateCauseOfFailure().add(validateCauseOfFailure);
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
                iterator.remove();
                continue;
            }
            CalPayrollTaskStateEnum calPayrollTaskStateEnum =
                CalPayrollTaskStateEnum.getCalTaskState(calPayRollTask.getString("taskstatus"));
            // 创建/废弃状态的任务，除非子类放行，否则不能操作
            if ((CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum)
                || CalPayrollTaskStateEnum.DISUSED.equals(calPayrollTaskStateEnum)) && !checkCalPayrollTaskState(calPayrollTaskStateEnum)) {

                if (CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum)) {
                    calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(createTaskValidatorErrorMessage, (calPayRollTaskTemp.getNumber()),
                        calPersonOperationEnum.getOperationName()));
                    calPayRollTaskContext.getValidateCauseOfFailure().add(String.format(Locale.ROOT, createTaskStatusCauseOfFailure, calPersonOperationEnum.getOperationName()));
                } else {
                    calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(disusedTaskValidatorErrorMessage, (calPayRollTaskTemp.getNumber()),
                        calPersonOperationEnum.getOperationName()));
                    calPayRollTaskContext.getValidateCauseOfFailure().add(String.format(Locale.ROOT, disusedTaskStatusCauseOfFailure, calPersonOperationEnum.getOperationName()));
                }
                // Called before removal so that releaseDistributedLock, which walks only the valid
                // list, does not need to handle rejected tasks.
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
                invalidDatas.add(calPayRollTaskTemp);
                iterator.remove();
                continue;
            }

            List<Long> calPersons = calPayRollTaskTemp.getCalPersons();
            // An explicit person list is trusted as is, so three ids give a count of 3 with no
            // query; a null list falls back to count, which applies the data permission filters
            // and so may return 0 for a user without rights.
            calPayRollTaskTemp.setCountCalPersons(calPersons == null ? count(calPayRollTaskTemp.getCalPayRollTaskId()) : calPersons.size());
            // A zero count is read as missing data-rule permission and rejects the task, except
            // for the approval detail, pay detail, delete and abandon operations, which proceed
            // without persons.
            if (isSelectData() && calPayRollTaskTemp.getCountCalPersons() == 0
                && !CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL.getOperationKey().equals(calPersonOperationEnum.getOperationKey())
                && !CalPersonOperationEnum.OP_VIEWPAYDETAIL.getOperationKey().equals(calPersonOperationEnum.getOperationKey())
                && !CalPersonOperationEnum.OP_DELETE.getOperationKey().equals(calPersonOperationEnum.getOperationKey())
                && !CalPersonOperationEnum.OP_ABANDON.getOperationKey().equals(calPersonOperationEnum.getOperationKey())) {
                calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(
                    MessageFormat.format(ResManager.loadKDString("{0}：您没有“核算名单”“{1}”的数据规则权限，请联系管理员。",
                        "AbstractCalPayRollTaskList_19", "swc-hsas-formplugin", new Object[] {}), (calPayRollTaskTemp.getNumber()), calPersonOperationEnum.getOperationName()));
                calPayRollTaskContext.getValidateCauseOfFailure().add(MessageFormat.format(
                    ResManager.loadKDString("您没有“核算名单”“{0}”的数据规则权限，请联系管理员。", "AbstractCalPersonList_0", "swc-hsas-formplugin", new Object[] {}), calPersonOperationEnum.getOperationName()));
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
                invalidDatas.add(calPayRollTaskTemp);
                iterator.remove();
                continue;
            }

            calPayRollTaskTemp.setPayRollTaskStatus(calPayRollTask.getString("taskstatus"));
            // A new map per task, so each task carries its own operation parameters; only the
            // current language tag is set here.
            Map<String, String> operationParam = new HashMap<>(16);
            // 国际化
            operationParam.put("langCode", Lang.get().getLangTag());
            calPayRollTaskTemp.setOperationParam(operationParam);
            String openTaxCal = calPayRollTask.getString("calrulev.opentaxcal");
            // Normalizes the tax switch to "1" or "0": a stored "2" becomes "1", while null or "0"
            // becomes "0".
            if (!SWCStringUtils.isEmpty(openTaxCal) && !SWCStringUtils.equals("0", openTaxCal)) {
                calPayRollTaskTemp.setOpenTaxCal("1");
            } else {
                calPayRollTaskTemp.setOpenTaxCal("0");
            }
            calPayRollTaskTemp.setCountryId(calPayRollTask.getLong("country.id"));
            calPayRollTaskTemp.setHandleProration(calPayRollTask.getString("ishandleproration"));
            calPayRollTaskTemp.setPayrollDate(calPayRollTask.getDate("payrolldate"));
        }
    }

    public void releaseDistributedLock() {
        CalPayRollTaskContext calPayRollTaskContext = SerializationUtils
            .fromJsonString(getView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
        releaseDistributedLock(calPayRollTaskContext);
    }

    /**
     * Releases only the tasks still in the valid list; tasks rejected during initialization were
     * already released when they were dropped.
     */
    public void releaseDistributedLock(CalPayRollTaskContext calPayRollTaskContext) {
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()),
                calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
        }
    }

    protected DynamicObject getCalTaskInfo(long taskId, String selectProperties) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne(selectProperties, taskId);
    }

    /**
     * Counts calculation persons of one task whose calmainid is 0, narrowed by the user's
     * data-rule filters.
     */
    protected int count(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        qFilter.and(new QFilter("calmainid", "=", 0));
        List<QFilter> authorizedDataRuleQFilter = getAuthorizedDataRuleQFilter();
        if (authorizedDataRuleQFilter != null) {
            for (QFilter authFilter : authorizedDataRuleQFilter) {
                qFilter.and(authFilter);
                logger.info("authorizedDataRuleQFilter:" + authFilter);
            }
        } else {
            // With no permission filters, including when loading them failed and null was
            // returned, a condition that is never true is added so the count is 0 and the task is
            // rejected as lacking permission.
            qFilter.and(new QFilter("1", "!=", 1));
        }
        logger.info("count qFilter:" + qFilter);
        return helper.count(new QFilter[] {qFilter});
    }

    /**
     * 返回核算人员的人员数据权限过滤条件
     */
    protected List<QFilter> getAuthorizedDataRuleQFilter() {
        List<QFilter> authorizedDataRuleQFilter = null;
        String calPayRollTaskPermFilter = this.getView().getPageCache().get(CAL_PAY_ROLL_TASK_PERM_FILTER);
        // A cached value is returned as is; an empty list, once cached, means no extra
        // restriction.
        if (HRStringUtils.isNotEmpty(calPayRollTaskPermFilter)) {
            authorizedDataRuleQFilter = SerializationUtils.deSerializeFromBase64(calPayRollTaskPermFilter);
        } else {
            try {
                // The field is null on a request where the context was not built, so it is rebuilt
                // from the page cache to find the operation's permission item.
                if(calPayRollTaskContext == null){
                    this.calPayRollTaskContext = getCalPayRollTaskContext();
                }
                String permItemId = this.calPayRollTaskContext.getCalPersonOperationEnum().getPermission();
                // Operations whose enum carries no permission item fall back to this fixed item
                // id.
                if(SWCStringUtils.isEmpty(permItemId)){
                    permItemId = "47150e89000000ac";
                }
                authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                    "hsas_calperson", permItemId);
                // Only a successful lookup is cached; after an exception nothing is stored and the
                // next call asks the permission service again.
                this.getView().getPageCache().put(CAL_PAY_ROLL_TASK_PERM_FILTER, SerializationUtils.serializeToBase64(authorizedDataRuleQFilter));
            }catch (Exception exception){
                logger.error("invoke hrcs IHRCSDataPermissionService error", exception);
            }

        }
        return authorizedDataRuleQFilter;
    }

    /**
     * Returns the in-memory context first, then one deserialized from the page cache, else null;
     * the deserialized copy is not stored in the field, so each such call builds a new object.
     */
    protected CalPayRollTaskContext getCalPayRollTaskContext() {
        if(this.calPayRollTaskContext != null){
            return this.calPayRollTaskContext;
        }
        String calPayRollTaskContextJson = this.getView().getPageCache().get("calPayRollTaskContext");
        if (calPayRollTaskContextJson != null) {
            CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString(calPayRollTaskContextJson, CalPayRollTaskContext.class);
            return calPayRollTaskContext;
        }
        return null;
    }

    /**
     * 获取traceId
     */
    protected String getTraceId() {
        // Yields an empty string rather than null when no context exists in memory or in the page
        // cache.
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        if (calPayRollTaskContext != null) {
            return calPayRollTaskContext.getTraceId();
        }
        return "";
    }

}
