/*
 * Runs the delete and abandon actions on payroll calculation tasks from a list view. Each task
 * first gets a status check in beforeDoOperation. The operation is then cancelled so a modal
 * confirmation form opens, and closing that form with "1" invokes the operation again with a
 * CallBackInvoke flag. execute hands the work to a pool thread, which removes a task's calculation
 * persons when it has any and then runs the delete or abandon operation, while the caller opens a
 * progress dialog. Every outcome is reported to processHandler, failure text goes to an app cache
 * keyed by trace id and task id, and the task's lock is released.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.task.DeleteCalPersonTask;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class CalPayrollTaskDelList extends AbstractCalPayRollTaskList{

    private static final Log logger = LogFactory.getLog(CalPayrollTaskDelList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELETE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ABANDON);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        // 已校验
        return true;
    }

    @Override
    protected void execute() {
        // OP_DELETE falls through into OP_ABANDON, so both share one path; the only difference is
        // which operation excuteTaskOp later invokes.
        switch (calPersonOperationEnum) {
            case OP_DELETE:
                // 已校验是否有权限
            case OP_ABANDON:
                getPageCache().put("invokeOperation", "true");
                List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
                List<Long> taskIds = validDatas.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
                // Reloads the tasks so that calpersoncount comes from stored data; an id that
                // matches no row is simply missing from the array.
                DynamicObject[] tasks = taskHelper.queryOriginalArray("id,calpersoncount,status,taskstatus", new QFilter("id", "in", taskIds).toArray());
                // This must run before the work is submitted, because the background loop and
                // addErrorInfo report through processHandler.
                createProcessHandler();
                // 删除核算人员权限
                List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                        "/UHMBBGZQ65X", "hsas_calperson", CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson",
                        CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
                ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
                // The loop runs asynchronously and execute returns right after openProcessHandler,
                // so outcomes show up only through logging, processHandler and the app cache.
                SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
                    for (DynamicObject task : tasks) {
                        int calpersoncount = task.getInt("calpersoncount");
                        long taskId = task.getLong("id");
                        try {
                            // A task with no persons goes straight to the task operation.
                            if (calpersoncount > 0) {
                                // 删除核算人员
                                if (!hasPerm) {
                                    // 有可能当前人员也无核算名单实体权限
                                    addErrorInfo(appCache, taskId,
                                            ResManager.loadKDString("当前用户无核算名单“删除核算人员”权限，执行失败。", "CalPayrollTaskDelList_3", "swc-hsas-formplugin"));
                                    continue;
                                }
                                // 如果当前用户无核算名单实体全部数据rule，无法执行删除
                                QFilter filter = new QFilter("caltask", "=", taskId);
                                // With no rule list, the condition 1 != 1 matches no row, so
                                // persons is empty and any task that has persons fails the size
                                // check below.
                                if (authorizedDataRuleQFilter != null) {
                                    authorizedDataRuleQFilter.forEach(filter::and);
                                } else {
                                    filter.and(new QFilter("1", "!=", 1));
                                }
                                DynamicObjectCollection persons = calpersonHelper.queryOriginalCollection("id", filter.toArray());
                                // For example, a calpersoncount of 5 with only 3 visible rows
                                // gives 3 < 5, so the error is recorded and the task is left
                                // untouched instead of being partly cleared.
                                if (persons.size() < calpersoncount) {
                                    addErrorInfo(appCache, taskId,
                                            ResManager.loadKDString("当前用户无删除核算名单全部人员权限，执行失败。", "CalPayrollTaskDelList_4", "swc-hsas-formplugin"));
                                    continue;
                                }
                                List<Long> personIds = persons.stream().map(person -> person.getLong("id")).collect(Collectors.toList());
                                // 删除核算人员并更新核算人员数
                                new DeleteCalPersonTask().execute(personIds, taskId);
                            }
                            // 删除、废弃核算任务
                            excuteTaskOp(appCache, taskId);
                        } catch (Exception e) {
                            // Any exception counts the task as one failure without putting a
                            // message in the cache, and the loop moves on to the next task.
                            logger.error("删除、废弃人员报错：", e);
                            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
                            processHandler.update(0, 1, calPayRollTaskContext.getTraceId(), taskId);
                        }
                    }
                    // 前端校验就不通过的直接修改错误状态
                    List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
                    // These tasks already failed the check in beforeDoOperation; they are counted
                    // as failures after the loop so that every selected task is reported.
                    for (CalPayRollTask invalidData : invalidDatas) {
                        processHandler.update(0, 1, calPayRollTaskContext.getTraceId(), invalidData.getCalPayRollTaskId());
                    }
                });
                // 打开进度条弹窗
                openProcessHandler();
                break;
            default:
                break;
        }
    }

    /**
      删除废弃核算任务
     */
    private void excuteTaskOp(ISWCAppCache appCache, long taskId) {
        OperateOption operateOption = OperateOption.create();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = null;
        if (calPersonOperationEnum == CalPersonOperationEnum.OP_DELETE) {
            operationResult = opImpl.localInvokeOperation("delete", "hsas_calpayrolltask", new Object[]{taskId}, operateOption);
            // The task lock is released as soon as the operation returns, whether it succeeded or
            // not.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
        } else if (calPersonOperationEnum == CalPersonOperationEnum.OP_ABANDON) {
            operationResult = opImpl.localInvokeOperation("abandon", "hsas_calpayrolltask", new Object[]{taskId}, operateOption);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
        }
        // On failure, the first detailed error or validation message replaces the summary message
        // when there is one, and addErrorInfo counts the failure; otherwise the task counts as one
        // success through update(1, 0).
        if (operationResult != null && !operationResult.isSuccess()) {
            String errorMsg = operationResult.getMessage();
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            if (!SWCListUtils.isEmpty(operateInfos)) {
                errorMsg = operateInfos.get(0).getMessage();
            }
            addErrorInfo(appCache, taskId, errorMsg);
        } else {
            processHandler.update(1, 0, calPayRollTaskContext.getTraceId(), taskId);
        }
    }

    /**
     * Reads the task's set from the app cache, adds to it and writes it back, so several messages
     * for one task accumulate and identical ones collapse. It also releases the task lock and
     * counts a failure, which is why callers continue without reaching excuteTaskOp.
     */
    private void addErrorInfo(ISWCAppCache appCache, long taskId, String info) {
        HashSet<String> errorInfos = appCache.get(
                calPayRollTaskContext.getTraceId() + '_' + taskId + "opfail", HashSet.class);
        if (errorInfos == null) {
            errorInfos = new HashSet<>(16);
        }
        errorInfos.add(info);
        appCache.put(calPayRollTaskContext.getTraceId() + '_' + taskId + "opfail", errorInfos);
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
        processHandler.update(0, 1, calPayRollTaskContext.getTraceId(), taskId);
    }
    /**
     * 校验任务状态是否符合删除、废弃条件
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // 判断核算状态
        String taskStatus = calPayRollTask.getTaskStatus();

        // Each task is marked Confirm or Cancel rather than failing the whole operation; a Cancel
        // task gets the error tip set on it.
        switch (calPersonOperationEnum) {
            case OP_DELETE:
                // Delete accepts tasks that are created, uncalculated or abandoned, and any task
                // with zero persons; for example, a task in another status with calpersoncount 0
                // still passes.
                if (SWCStringUtils.equals(CalPayrollTaskStateEnum.CREATE.getCode(), taskStatus)
                        || SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), taskStatus)
                        || SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskStatus)
                        || calPayRollTask.getCalpersoncount() == 0) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                } else {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    String errorTip = ResManager.loadKDString("核算任务状态不为“已创建”、“未计算”、“已废弃”，不符合删除条件。", "CalPayrollTaskDelList_2",
                            "swc-hsas-formplugin");
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorTip);
                }
                break;
            case OP_ABANDON:
                // Abandon is stricter, with no exception for a zero person count, so an already
                // abandoned task cannot be abandoned again.
                if (SWCStringUtils.equals(CalPayrollTaskStateEnum.CREATE.getCode(), taskStatus)
                        || SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), taskStatus)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                } else {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    String errorTip = ResManager.loadKDString("核算任务状态不为“已创建”、“未计算”，不符合废弃条件。", "CalPayrollTaskDelList_1",
                            "swc-hsas-formplugin");
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorTip);
                }
                break;
            default:
                break;
        }
    }
    /**
     * 展示二次确认弹窗
     */
    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        // The whole context is serialized into the custom parameter so the confirm form can read
        // it, and the action id routes its close back to closedCallBack.
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("calPayRollTaskContext", JSON.toJSONString(calPayRollTaskContext));
        parameter.setFormId("hsas_delcaltaskconfirm");
        parameter.setCloseCallBack(new CloseCallBack(this, "hsas_delcaltaskconfirm"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String operationName = calPayRollTaskContext.getCalPersonOperationEnum().getOperationName();
        String caption = ResManager.loadKDString("{0}确认", "CalPayrollTaskDelList_5", "swc-hsas-formplugin", operationName);
        parameter.setCaption(caption);
        getView().showForm(parameter);
    }

    /**
     * 确认弹窗关闭后回调
     * @param event 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId){
            case "hsas_delcaltaskconfirm":
                CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
                String returnData = (String)event.getReturnData();
                // A return value of "1" leads to the operation being invoked again with
                // CallBackInvoke set to "true" in its options.
                if (SWCStringUtils.equals(returnData, "1")) {
                    // When this check returns true, only the lock is released and the operation is
                    // not invoked again.
                    if(SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), true)){
                        // 删除分布式锁
                        releaseDistributedLock();
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke","true");
                    getView().invokeOperation(calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey(), operateOption);
                } else {
                    // 删除分布式锁
                    if(calPayRollTaskContext != null){
                        releaseDistributedLock();
                    }
                    return;
                }
            // The "1" branch falls through to here and simply breaks.
            default:
                break;
        }
    }
    /**
     * 不需要验证核算状态
     */
    @Override
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        // Always true, because the status rules for each operation are applied in
        // beforeDoOperation instead.
        return true;
    }

    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        // 取消操作，触发二次确认弹窗
        args.setCancel(true);
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("calPayRollTaskContext", JSON.toJSONString(calPayRollTaskContext));
        parameter.setFormId("hsas_delcaltaskconfirm");
        parameter.setCloseCallBack(new CloseCallBack(this, "hsas_delcaltaskconfirm"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String operationName = calPayRollTaskContext.getCalPersonOperationEnum().getOperationName();
        String caption = ResManager.loadKDString("{0}确认", "CalPayrollTaskDelList_5", "swc-hsas-formplugin", operationName);
        parameter.setCaption(caption);
        getView().showForm(parameter);
    }
}
