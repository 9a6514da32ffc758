/*
 * Base for task-list plugins that run a batch operation on the selected payroll calculation tasks,
 * the task-list counterpart of AbstractCalPersonList. beforeDoOperation maps the operation key to
 * a CalPersonOperationEnum and skips keys that operationKey() does not include. On a first pass it
 * checks the function permission and the selection, builds the task context (mutex lock and state
 * checks of AbstractCalPersonOperation), runs the per-task hook on every valid task, moves
 * cancelled tasks to the invalid list and releases their lock, validates the whole selection and
 * either asks for confirmation or executes. On a callback pass (CallBackInvoke) it restores the
 * context from the page cache and executes. doOperation runs the operation on each task's
 * calculation persons in the background and shows the progress board, whose close opens the
 * result page.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.service.calperson.ProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪资核算任务列表批量操作基类：选择的操作、任务上下文、分布式锁与错误提示。
 */
public abstract class AbstractCalPayRollTaskList extends AbstractCalPersonOperation {

    private static final Log logger = LogFactory.getLog(AbstractCalPayRollTaskList.class);

    private static final String ENTITY_CALPAYROLLTASK = "hsas_calpayrolltask";

    private static final String ENTITY_CALPERSON = "hsas_calperson";

    private static final String CACHE_CONTEXT = "calPayRollTaskContext";

    /** 进度看板关闭回调 */
    private static final String PROCESS_CLOSE_CALLBACK = "processCloseCallBack";

    /** 操作结果页（关闭时回调标识同表单标识） */
    private static final String FORM_OPERATION_RESULT = "hsas_caloperationresult";

    /** 每批提交给操作服务的核算人员数 */
    private static final int BATCH_SIZE = 5000;

    /**
     * 进度处理器：doOperation 创建，后台执行时按任务汇报成功/失败数。
     */
    protected ProcessHandler processHandler;

    /**
     * 当前用户是否有该操作的功能权限；无权时整个操作被取消。
     */
    protected abstract boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum);

    /**
     * 有任务被标记为 Confirm 时调用，子类弹出自己的二次确认；确认后须带 CallBackInvoke 重新发起操作。
     * 默认不需要确认，直接带 CallBackInvoke 重新发起。
     */
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        // The variable is only checked for presence, so beforeDoOperation takes its callback
        // branch and reads the context that was cached before this method was called.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(CALLBACK_INVOKE, "true");
        getView().invokeOperation(calPersonOperationEnum.getOperationKey(), operateOption);
    }

    /**
     * 逐任务校验之后，对整批所选任务的校验；返回 false 时取消操作并释放剩余任务的锁。
     */
    public boolean doValidateChooseData() {
        return true;
    }

    /**
     * 执行时调用的操作：默认对每个有效任务的核算人员执行当前操作。
     */
    protected void invokeOperation() {
        // Runs between createProcessHandler and openProcessHandler, so an override that submits
        // work can rely on processHandler already being set.
        doInvokeOperation();
    }

    /**
     * 创建进度处理器，后台执行操作并打开进度看板。
     */
    protected void doOperation() {
        // The order matters: the handler must exist before invokeOperation hands it to the
        // background job, and the board opens only after the work has been submitted.
        createProcessHandler();
        invokeOperation();
        openProcessHandler();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class runs first; the key is then mapped again on every call.
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate) args.getSource();
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operation.getOperateKey());
        // Keys with no enum value, or keys this list does not handle, leave the event as the base
        // class left it.
        if (calPersonOperationEnum == null || !operationKey().contains(calPersonOperationEnum)) {
            return;
        }
        OperateOption option = operation.getOption();
        if (option.containsVariable(CALLBACK_INVOKE)) {
            // 二次确认后的回调：沿用首轮缓存的上下文，不再逐任务校验
            calPayRollTaskContext = SerializationUtils.fromJsonString(getPageCache().get(CACHE_CONTEXT), CalPayRollTaskContext.class);
            if (calPayRollTaskContext == null || calPayRollTaskContext.getValidDatas().isEmpty()) {
                args.setCancel(true);
                return;
            }
        } else if (!checkAndInitContext(args)) {
            // This is the first pass; a false result means checkAndInitContext has already
            // cancelled the event or shown a confirm.
            return;
        }
        // Both paths pass the caller's language tag and the batch size to the operation as option
        // variables; the batch size also sets the partitions in doInvokeOperation.
        option.setVariableValue("langCode", Lang.get().getLangTag());
        option.setVariableValue("batchop_batchsize", String.valueOf(BATCH_SIZE));
        // Execution runs only when nothing above cancelled the event, and the context is cached
        // afterwards so that later callbacks, afterDoOperation and pageRelease can find it.
        if (!args.isCancel()) {
            execute();
            getPageCache().put(CACHE_CONTEXT, SerializationUtils.toJsonString(calPayRollTaskContext));
        }
    }

    /**
     * 首轮校验：权限、所选数据、互斥与状态、逐任务校验、整批校验、二次确认。返回 true 时继续执行。
     */
    private boolean checkAndInitContext(BeforeDoOperationEventArgs args) {
        // A missing permission cancels the event before any lock is taken, since the context that
        // takes the mutex lock is built only later.
        if (!hasPerm(calPersonOperationEnum)) {
            getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("您没有“核算任务”的“{0}”权限，请联系管理员。",
                "AbstractCalPayRollTaskList_1", "swc-hsas-formplugin"), calPersonOperationEnum.getOperationName()));
            args.setCancel(true);
            return false;
        }
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // An empty selection is rejected only when the subclass requires a selection.
        if (isSelectData() && (selectedRows == null || selectedRows.isEmpty())) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractCalPayRollTaskList_8", "swc-hsas-formplugin"));
            args.setCancel(true);
            return false;
        }
        // Rows with the same primary key collapse to one id; distinct keeps the first-seen order,
        // which the task map below preserves.
        List<Long> taskIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).distinct().collect(Collectors.toList());
        initCalPayRollTaskContext(buildCalPayRollTaskMap(taskIds, selectedRows));
        // Every task failed the mutex or state checks, so the reasons are shown and the context is
        // still cached for later reads.
        if (calPayRollTaskContext.getValidDatas().isEmpty()) {
            cancelOperation(args);
            getPageCache().put(CACHE_CONTEXT, SerializationUtils.toJsonString(calPayRollTaskContext));
            return false;
        }
        // 逐任务校验
        List<CalPayRollTask> confirmDatas = new ArrayList<>(10);
        // An explicit iterator allows cancelled tasks to be removed from the valid list while it
        // is being walked.
        Iterator<CalPayRollTask> iterator = calPayRollTaskContext.getValidDatas().iterator();
        while (iterator.hasNext()) {
            CalPayRollTask calPayRollTask = iterator.next();
            // The subclass hook may mark a task Cancel or Confirm, or leave it as it is; it may
            // also cancel the whole event.
            beforeDoOperation(args, calPayRollTask);
            if (CalPayRollTask.CancelEnum.Cancel == calPayRollTask.getCancelEnum()) {
                iterator.remove();
                calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                if (calPayRollTask.getCalPayRollTaskValidatorErrorMsg() != null) {
                    calPayRollTaskContext.getValidateCauseOfFailure().add(calPayRollTask.getCalPayRollTaskValidatorErrorMsg());
                }
                // A cancelled task drops out before execution, so its lock is released at once
                // under this operation's key.
                PayrollTaskHelper.release(ENTITY_CALPAYROLLTASK, String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
            } else if (CalPayRollTask.CancelEnum.Confirm == calPayRollTask.getCancelEnum()) {
                confirmDatas.add(calPayRollTask);
            }
        }
        // The hook cancelled the event, so the locks of tasks still in the valid list are released
        // and nothing runs.
        if (args.isCancel()) {
            releaseDistributedLock(calPayRollTaskContext);
            return false;
        }
        // The hook dropped every task, which gets the same handling as the empty case before the
        // hook ran.
        if (calPayRollTaskContext.getValidDatas().isEmpty()) {
            cancelOperation(args);
            getPageCache().put(CACHE_CONTEXT, SerializationUtils.toJsonString(calPayRollTaskContext));
            return false;
        }
        // The whole-selection check runs after the per-task hooks, and an empty valid list also
        // stops here.
        if (!doValidateChooseData() || calPayRollTaskContext.getValidDatas().isEmpty()) {
            releaseDistributedLock(calPayRollTaskContext);
            args.setCancel(true);
            return false;
        }
        if (!confirmDatas.isEmpty()) {
            // 确认后以 OK 状态进入回调轮
            confirmDatas.forEach(task -> task.setCancelEnum(CalPayRollTask.CancelEnum.OK));
            // Tasks are set to OK before caching, so the callback pass, which skips the hooks,
            // sees them as cleared; the current event is cancelled and the locks stay held for
            // that pass.
            getPageCache().put(CACHE_CONTEXT, SerializationUtils.toJsonString(calPayRollTaskContext));
            args.setCancel(true);
            // 审核的回溯提示已在逐任务校验中弹出，其回答由子类的 confirmCallBack 处理
            if (CalPersonOperationEnum.OP_AUDIT != calPersonOperationEnum) {
                showConfirm(confirmDatas);
            }
            return false;
        }
        return true;
    }

    /**
     * 按所选任务ID读出核算任务，保持选择顺序；已删除的任务只带所选行上的编码与名称。
     */
    private Map<Long, CalPayRollTask> buildCalPayRollTaskMap(List<Long> taskIds, ListSelectedRowCollection selectedRows) {
        // A single query reads all the ids; the rows are keyed by id first because the query does
        // not follow the selection order.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_CALPAYROLLTASK);
        DynamicObjectCollection tasks = helper.queryOriginalCollection("id,number,name,taskstatus,calpersoncount,tasktype",
            new QFilter[] {new QFilter("id", "in", taskIds)});
        Map<Long, DynamicObject> taskMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            taskMap.put(task.getLong("id"), task);
        }
        // The LinkedHashMap keeps the order of taskIds. For example, if ids 7 and 3 are selected
        // and only 3 is found, task 7 gets its number and name from its selected row, with no
        // status, type or count, and task 3 then gets all its fields.
        Map<Long, CalPayRollTask> result = new LinkedHashMap<>(taskIds.size());
        for (Long taskId : taskIds) {
            DynamicObject task = taskMap.get(taskId);
            CalPayRollTask calPayRollTask = new CalPayRollTask();
            calPayRollTask.setCalPayRollTaskId(taskId);
            if (task != null) {
                calPayRollTask.setNumber(task.getString("number"));
                calPayRollTask.setName(task.getString("name"));
                calPayRollTask.setTaskStatus(task.getString("taskstatus"));
                calPayRollTask.setCalpersoncount(task.getInt("calpersoncount"));
                calPayRollTask.setTaskType(task.getString("tasktype"));
            } else {
                selectedRows.stream().filter(row -> taskId.equals(row.getPrimaryKeyValue())).findFirst().ifPresent(row -> {
                    calPayRollTask.setNumber(row.getNumber());
                    calPayRollTask.setName(row.getName());
                });
            }
            result.put(taskId, calPayRollTask);
        }
        return result;
    }

    /**
     * 没有可执行的任务：提示未通过校验的原因并取消操作。
     */
    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        // This cancels the event and shows the reasons; no lock is released here.
        args.setCancel(true);
        showErrMsg();
    }

    /**
     * 提示未通过校验的核算任务：一个时直接提示其原因，多个时逐条列出。
     */
    protected void showErrMsg() {
        List<String> messages = new ArrayList<>(10);
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getInvalidDatas()) {
            String msg = calPayRollTask.getCalPayRollTaskValidatorErrorMsg();
            // Each distinct validator message is kept once, in first-seen order; tasks without a
            // message add nothing.
            if (msg != null && !messages.contains(msg)) {
                messages.add(msg);
            }
        }
        // The fallback list is added as it stands, without removing repeats.
        if (messages.isEmpty()) {
            messages.addAll(calPayRollTaskContext.getValidateCauseOfFailure());
        }
        if (messages.isEmpty()) {
            return;
        }
        // For example, three invalid tasks where two share a message give two messages, and so the
        // titled list form below.
        if (messages.size() == 1) {
            getView().showErrorNotification(messages.get(0));
            return;
        }
        String title = MessageFormat.format(ResManager.loadKDString("以下核算任务不符合“{0}”条件：", "AbstractCalPayRollTaskList_2",
            "swc-hsas-formplugin"), calPersonOperationEnum.getOperationName());
        // The title and the messages are joined with the system line separator into one message
        // box.
        getView().showMessage(title + System.lineSeparator() + String.join(System.lineSeparator(), messages));
    }

    /**
     * 创建进度处理器；须在提交后台工作之前调用。
     */
    protected void createProcessHandler() {
        // Any earlier handler on this plugin is replaced.
        processHandler = new DefaultProcessHandler();
    }

    /**
     * 打开进度看板，关闭时回到 closedCallBack（processCloseCallBack）。
     */
    protected void openProcessHandler() {
        Map<String, Object> processHandlerParam = new HashMap<>(2);
        // When the board closes it returns to closedCallBack with processCloseCallBack, and the
        // board receives the serialized context.
        processHandlerParam.put("closeCallBack", new CloseCallBack(this, PROCESS_CLOSE_CALLBACK));
        processHandlerParam.put(CACHE_CONTEXT, SerializationUtils.toJsonString(calPayRollTaskContext));
        // The localized title has one %s for the operation name, formatted with Locale.ROOT.
        processHandler.open(getView(), String.format(Locale.ROOT, ResManager.loadKDString("薪资核算%s看板", "AbstractCalPayRollTaskList_0",
            "swc-hsas-formplugin"), calPersonOperationEnum.getOperationName()), processHandlerParam);
    }

    /**
     * 在线程池中对每个有效任务的核算人员分批执行当前操作，汇报进度，更新任务状态并释放任务锁。
     */
    protected void doInvokeOperation() {
        // Fields, processHandler among them, are copied to locals and the valid list to a new list
        // before submitting, so the job works on a snapshot that later changes to this plugin do
        // not reach.
        CalPayRollTaskContext context = calPayRollTaskContext;
        CalPersonOperationEnum operationEnum = calPersonOperationEnum;
        ProcessHandler handler = processHandler;
        List<CalPayRollTask> validDatas = new ArrayList<>(context.getValidDatas());
        SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
            String operationKey = operationEnum.getOperationKey();
            OperationServiceImpl opImpl = new OperationServiceImpl();
            for (CalPayRollTask validData : validDatas) {
                Long calPayRollTaskId = validData.getCalPayRollTaskId();
                // The value -1 marks the person count as not yet known; reportedCount counts
                // persons already passed to invokeOp, which has reported their results itself.
                int totalCount = -1;
                int reportedCount = 0;
                try {
                    OperateOption operateOption = OperateOption.create();
                    // Every call carries the task id, followed by any operation params of the task
                    // as further variables.
                    operateOption.setVariableValue("calTaskId", String.valueOf(calPayRollTaskId));
                    if (validData.getOperationParam() != null) {
                        validData.getOperationParam().forEach(operateOption::setVariableValue);
                    }
                    List<Long> calPersonIds = validData.getCalPersons();
                    // A task without a person list means all of its main records that the user's
                    // data rules allow.
                    if (calPersonIds == null) {
                        calPersonIds = getCalPersonIds(validData);
                    }
                    totalCount = calPersonIds.size();
                    // An empty task reports zero and zero; continue still runs the finally block,
                    // so its lock is released.
                    if (calPersonIds.isEmpty()) {
                        handler.update(0, 0, context.getTraceId(), calPayRollTaskId);
                        continue;
                    }
                    // Batches hold at most 5000 ids each, so 12001 persons run as batches of 5000,
                    // 5000 and 2001, and each batch reports its own counts through invokeOp.
                    for (List<Long> partitionId : Lists.partition(calPersonIds, BATCH_SIZE)) {
                        invokeOp(calPayRollTaskId, operateOption, operationKey, opImpl, partitionId.size(),
                            partitionId.toArray(new Long[0]), handler, context.getTraceId());
                        reportedCount += partitionId.size();
                    }
                    // The task status is updated once, after every batch has run.
                    PayrollTaskHelper.updateCalPayRollTaskStatus(calPayRollTaskId);
                } catch (RuntimeException e) {
                    logger.error("核算任务批量操作失败：", e);
                    // The failure count is the persons not yet passed on: the known total, or else
                    // the size of the task's person list or its stored count, minus reportedCount,
                    // and never below 0. For example, with 12000 persons, where the first batch
                    // finishes and the second throws, 7000 are reported as failed.
                    int count = totalCount >= 0 ? totalCount
                        : (validData.getCalPersons() == null ? validData.getCountCalPersons() : validData.getCalPersons().size());
                    handler.update(0, Math.max(count - reportedCount, 0), context.getTraceId(), calPayRollTaskId);
                    // If every batch ran, the exception came from the status update itself, and if
                    // none ran, nothing changed, so the update is retried only for a partial run.
                    if (reportedCount > 0 && reportedCount < count) {
                        try {
                            PayrollTaskHelper.updateCalPayRollTaskStatus(calPayRollTaskId);
                        } catch (RuntimeException ex) {
                            // A failing retry is only logged, so the loop goes on to the remaining
                            // tasks.
                            logger.error("核算任务状态更新失败：", ex);
                        }
                    }
                } finally {
                    // The lock is released for every task, whether it succeeded, failed or had no
                    // persons.
                    PayrollTaskHelper.release(ENTITY_CALPAYROLLTASK, String.valueOf(calPayRollTaskId), operationKey);
                }
            }
        });
    }

    /**
     * 对一批核算人员执行操作：成功、失败数计入进度，失败原因按任务记入应用缓存。
     */
    protected void invokeOp(Long calPayRollTaskId, OperateOption operateOption, String operationKey, OperationServiceImpl opImpl,
        int size, Long[] calPersonIds) {
        // This overload, for subclasses, uses the plugin's current handler and trace id instead of
        // captured ones.
        invokeOp(calPayRollTaskId, operateOption, operationKey, opImpl, size, calPersonIds, processHandler,
            calPayRollTaskContext.getTraceId());
    }

    private void invokeOp(Long calPayRollTaskId, OperateOption operateOption, String operationKey, OperationServiceImpl opImpl,
        int size, Long[] calPersonIds, ProcessHandler handler, String traceId) {
        // All ids of the batch go into one local operation call on hsas_calperson with the task's
        // option.
        OperationResult result = opImpl.localInvokeOperation(operationKey, ENTITY_CALPERSON, calPersonIds, operateOption);
        int successCount = result.getSuccessPkIds().size();
        // Failures are derived rather than read: a batch of 5000 with 4990 success ids counts 10
        // failures.
        int failCount = size - successCount;
        if (failCount > 0) {
            ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
            // The key is built per trace and task, so trace t1 and task 42 give t1_42opfail;
            // messages from earlier batches are read back and merged, so the set holds each
            // distinct message once.
            String key = traceId + '_' + calPayRollTaskId + "opfail";
            java.util.HashSet<String> errorInfos = appCache.get(key, java.util.HashSet.class);
            if (errorInfos == null) {
                errorInfos = new java.util.HashSet<>(16);
            }
            List<IOperateInfo> operateInfos = result.getAllErrorOrValidateInfo();
            // Detailed error or validation messages are used first; the overall message of the
            // result is used only when there are none.
            if (!SWCListUtils.isEmpty(operateInfos)) {
                for (IOperateInfo operateInfo : operateInfos) {
                    errorInfos.add(operateInfo.getMessage());
                }
            } else if (result.getMessage() != null) {
                errorInfos.add(result.getMessage());
            }
            appCache.put(key, errorInfos);
        }
        // Counts are reported for every batch, including batches where all ids succeed.
        handler.update(successCount, failCount, traceId, calPayRollTaskId);
    }

    /**
     * 本次操作中通过校验的核算任务ID（上下文取自内存或页面缓存）。
     */
    protected List<Long> getCalTaskIds() {
        CalPayRollTaskContext context = getCalPayRollTaskContext();
        // With no context yet, the method returns an empty list rather than null.
        if (context == null) {
            return new ArrayList<>(0);
        }
        return context.getValidDatas().stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
    }

    /**
     * 任务的核算人员ID（只取主记录，按当前用户的数据规则过滤）。
     */
    protected List<Long> getCalPersonIds(CalPayRollTask calPayRollTask) {
        DynamicObject[] calPersons = queryCalPersons("id", calPayRollTask);
        List<Long> ids = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            ids.add(calPerson.getLong("id"));
        }
        return ids;
    }

    /**
     * 查询任务的核算人员（只取主记录，按当前用户的数据规则过滤）。
     */
    protected DynamicObject[] queryCalPersons(String selectProperties, CalPayRollTask calPayRollTask) {
        QFilter qFilter = new QFilter(KEY_CALTASK, "=", calPayRollTask.getCalPayRollTaskId());
        // A calmainid of 0 selects main records only.
        qFilter.and(new QFilter("calmainid", "=", 0L));
        List<QFilter> authorizedDataRuleQFilter = getAuthorizedDataRuleQFilter();
        // Each data-rule filter narrows the query; a null rule list adds a condition no row can
        // meet, so the task then yields no persons.
        if (authorizedDataRuleQFilter != null) {
            authorizedDataRuleQFilter.forEach(qFilter::and);
        } else {
            qFilter.and(new QFilter("1", "!=", 1));
        }
        return new SWCDataServiceHelper(ENTITY_CALPERSON).queryOriginalArray(selectProperties, qFilter.toArray());
    }

    /**
     * 查询任务的核算人员并记到任务上（人员数一并更新）。
     */
    protected void queryCalPersonsAndSetCalPersonIds(String selectProperties, CalPayRollTask calPayRollTask) {
        List<Long> ids = getCalPersonIds(calPayRollTask);
        // Storing the list lets doInvokeOperation use these ids instead of querying again.
        calPayRollTask.setCalPersons(ids);
        calPayRollTask.setCountCalPersons(ids.size());
    }

    /**
     * 本列表的操作完成后：同步执行的操作在此释放锁并刷新列表；后台执行的操作由后台释放锁。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        CalPersonOperationEnum operationEnum = CalPersonOperationEnum.getCalOperationEnum(args.getOperateKey());
        // Operations handled by other plugins on the list are ignored.
        if (operationEnum == null || !operationKey().contains(operationEnum)) {
            return;
        }
        // With no OPERATION entry in the page cache, the locks of a mutex operation are released
        // here and the list is refreshed; while the entry exists, the background job releases
        // them.
        if (getPageCache().get(OPERATION) == null) {
            if (operationMutex()) {
                CalPayRollTaskContext context = getCalPayRollTaskContext();
                if (context != null) {
                    releaseDistributedLock(context);
                }
            }
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 进度看板关闭后打开操作结果页；结果页关闭后刷新列表。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (PROCESS_CLOSE_CALLBACK.equals(actionId)) {
            // Clearing OPERATION here lets afterDoOperation and pageRelease release locks again on
            // later runs.
            getPageCache().remove(OPERATION);
            // The board's return data is the result context; without it no result page opens, but
            // the list is still refreshed.
            if (returnData != null) {
                FormShowParameter resultForm = CalPayRollTaskCalHelper.getModalFormShowParameter(FORM_OPERATION_RESULT);
                resultForm.setCustomParam(CACHE_CONTEXT, returnData);
                resultForm.setCloseCallBack(new CloseCallBack(this, FORM_OPERATION_RESULT));
                getView().showForm(resultForm);
            }
            getView().invokeOperation("refresh");
        } else if (FORM_OPERATION_RESULT.equals(actionId)) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 页面关闭时释放本列表操作仍持有的锁（后台执行中的操作除外）。
     */
    @Override
    public void pageRelease(java.util.EventObject eventObject) {
        super.pageRelease(eventObject);
        CalPayRollTaskContext context = getCalPayRollTaskContext();
        // Locks are released only for a context of this list's operations, and only when no
        // OPERATION entry is cached.
        if (context != null && context.getCalPersonOperationEnum() != null && operationKey().contains(context.getCalPersonOperationEnum())
            && getPageCache().get(OPERATION) == null) {
            releaseDistributedLock(context);
        }
    }
}
