/*
 * Base for list-page plugins that run payroll-calculation operations on the 核算名单 list. Before an
 * operation runs, beforeDoOperation maps its key to a CalPersonOperationEnum and skips keys that
 * operationKey() does not include. On a first pass it checks the task, the selected rows and the
 * data-rule permission, then builds calPayRollTaskContext. On a callback pass it restores that
 * context from the page-cache entry "calPayRollTaskContext" instead. afterDoOperation then
 * releases the distributed lock, calls the subclass hook and refreshes the list.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 继承当前插件，额外的功能需要自己实现
 */
@SdkDeprecated
public abstract class AbstractCalPersonList extends AbstractCalPersonOperation {

    /**
     * Writes info lines when a batch run reports completion and when afterDoOperation releases the
     * lock.
     */
    private static final Log logger = LogFactory.getLog(AbstractCalPersonList.class);

    /**
     * 操作做完成以后，是否需要更新界面，默认直接刷新整个界面。
     */
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        // Returning true means every handled operation ends with a "refresh" invocation in
        // afterDoOperation; override it to return false to keep the current view.
        return true;
    }

    /**
     * 操作完成以后的回调
     * <p>
     *     <strong>注意</strong> 如果不需要刷新界面，请重写{@link AbstractCalPersonList#afterOperationUpdateView}
     * </p>
     * <p>获取上下文信息，请调用{@link AbstractCalPersonList#getCalPayRollTaskContext}
     */
    protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
        //do nothing
    }


    @Override
    @SdkDeprecated
    public void pageRelease(EventObject eventObject) {
        CalPayRollTaskContext context = getCalPayRollTaskContext();
        // Releases the lock on page close only if a context exists, its operation is one this list
        // handles, and the page cache holds no "invokeOperation" entry.
        if (context != null && operationKey().contains(context.getCalPersonOperationEnum())
                && getPageCache().get("invokeOperation") == null) {
            releaseDistributedLock(context);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operation = (FormOperate) args.getSource();
        String operateKey = operation.getOperateKey();
        // Stored in the inherited field, so the value is overwritten on every operation, including
        // ones this list ignores.
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        if (null == calPersonOperationEnum) {
            return;
        }

        if (!operationKey().contains(calPersonOperationEnum)) {
            return;
        }
        // A null option means the batch framework already flagged this run as completed, so
        // nothing is redone.
        OperateOption option = batchOpCompleted(operation);
        if (null == option) {
            return;
        }
        // The checks below run only while the inherited context is unset; once it is set, flow
        // goes straight to the first valid task.
        if (calPayRollTaskContext == null) {
            RefObject<Boolean> booleanRefObject = new RefObject<>();
            if (option.tryGetVariableValue("CallBackInvoke", booleanRefObject)) {
                // The callback pass reuses the JSON cached on a Confirm pass or after execute, so
                // the earlier row selection and task grouping are kept.
                calPayRollTaskContext = SerializationUtils.fromJsonString(getView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
            } else {
                // A null row means the task record no longer exists, so the operation is cancelled
                // with an error.
                DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(getCalTaskId());
                if (calTaskData == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务已删除，请重新进入核算名单。", "AbstractCalPersonList_2", "swc-hsas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                String pageNotification;
                // A task whose taskstatus equals the DISUSED code blocks every operation; the
                // operation name is put into the message.
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calTaskData.getString("taskstatus"))) {
                    pageNotification = ResManager.loadKDString("当前核算任务已废弃，无法进行%s操作。", "AbstractCalPayRollTaskList_15", "swc-hsas-formplugin", calPersonOperationEnum.getOperationName());
                    this.getView().showErrorNotification(pageNotification);
                    args.setCancel(true);
                    return;
                }
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
                // Only an empty selection is rejected, and only when the subclass requires
                // selected data.
                if (isSelectData() && selectedRows.size() <= 0) {
                    pageNotification = ResManager.loadKDString("请选择要执行的数据。", "AbstractCalPayRollTaskList_8", "swc-hsas-formplugin");
                    this.getView().showTipNotification(pageNotification);
                    args.setCancel(true);
                    return;
                }
                // Primary keys must be Long, or the cast fails. Duplicate keys collapse into the
                // set.
                Set<Long> selectDataIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
                if (isSelectData()) {
                    // 删除了部分核算名单数据，给出提醒
                    selectDataIds = CalPersonListHelper.checkDataIsExist(selectDataIds);
                    if (selectDataIds.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请重新进入核算名单。", "AbstractCalPersonList_3", "swc-hsas-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    // 如果是 【仅可对所选数据操作】的话，需要进行数据规则权限过滤
                    selectDataIds = CalPersonListHelper.getFitDataRuleIds(RequestContext.get().getCurrUserId(),
                            "/UHMBBGZQ65X",
                            "hsas_calperson",
                            operation.getPermissionItemId(),
                            selectDataIds);
                    if (selectDataIds.size() < 1) {
                        this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("您没有“核算名单”“{0}”的数据规则权限，请联系管理员。", "AbstractCalPersonList_0", "swc-hsas-formplugin"), operation.getOperateName().getLocaleValue()));
                        args.setCancel(true);
                        return;
                    }
                    // 部分有权限，部分无权限的取有权限的
                    if (selectedRows.size() > selectDataIds.size()) {
                        Iterator<ListSelectedRow> iterator = selectedRows.iterator();
                        // 只保留有数据规则权限的数据执行操作
                        while (iterator.hasNext()) {
                            if (!selectDataIds.contains((Long) iterator.next().getPrimaryKeyValue())) {
                                iterator.remove();
                            }
                        }

                        pageNotification = MessageFormat.format(ResManager.loadKDString("您仅有“核算名单”“{0}”的部分数据权限，已自动排除无权限数据。", "AbstractCalPersonList_1", "swc-hsas-formplugin"), operation.getOperateName().getLocaleValue());
                        this.getView().showTipNotification(pageNotification);
                    }
                }else if (isCanSelectData()) {
                    // 如果是 【全部数据或仅可对所选数据操作】的话，按核算任务进行数据规则权限过滤
                    List<Object> selectedDataList = java.util.Arrays.asList(selectedRows.getPrimaryKeyValues());
                    // The list of selected keys and the task id are filtered by the task's data
                    // rules, and the result replaces the set built above.
                    selectDataIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(
                            RequestContext.get().getCurrUserId(),
                            "/UHMBBGZQ65X",
                            operation.getPermissionItemId(),
                            selectedDataList,
                            getCalTaskId());
                }
                // 重新构建核心校验条件
                Map<Long, CalPayRollTask> calPayRollTaskMap = CalPayRollTaskCalHelper.groupCalPayRollTask(getCalTaskId(), selectDataIds);
                initCalPayRollTaskContext(calPayRollTaskMap);
                // If no task passes validation, cancelOperation shows the first invalid task's
                // message and stops the operation.
                if (calPayRollTaskContext.getValidDatas().size() <= 0) {
                    cancelOperation(args);
                    return;
                }
            }
        }

        // Only the first valid task decides whether the operation is confirmed, cancelled or run.
        CalPayRollTask calPayRollTask = calPayRollTaskContext.getValidDatas().get(0);
        // The subclass hook may set the task's CancelEnum or cancel args directly.
        beforeDoOperation(args, calPayRollTask);
        // On Confirm the state is flipped to OK and cached before cancelling. The next pass
        // restores the context with OK, so it goes past both checks and runs.
        if (CalPayRollTask.CancelEnum.Confirm == calPayRollTask.getCancelEnum()) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);
            getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
            args.setCancel(true);
            return;
        }
        // On Cancel the lock taken for this context is released, because afterDoOperation will not
        // run.
        if (CalPayRollTask.CancelEnum.Cancel == calPayRollTask.getCancelEnum()) {
            args.setCancel(true);
            releaseDistributedLock(calPayRollTaskContext);
            return;
        }

        option.setVariableValue("langCode", Lang.get().getLangTag());
        // Passed as a string, so the batch framework processes up to 5000 records per batch.
        option.setVariableValue("batchop_batchsize", String.valueOf(5000));
        // Skipped when the hook at 168 cancelled the operation while leaving the state at OK.
        if (!args.isCancel()) {
            execute();
            // Caches the context after execute so a later pass carrying CallBackInvoke can restore
            // it.
            getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(this.calPayRollTaskContext));
        }
    }

    @Override
    @SdkDeprecated
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The parent's handling runs before the operation filter, so it also runs for operations
        // this list ignores.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        if (null == calPersonOperationEnum) {
            return;
        }
        if (!operationKey().contains(calPersonOperationEnum)) {
            return;
        }
        // The lock is released here only for mutually exclusive operations; otherwise it is left
        // to the parent.
        if (operationMutex()) {
            logger.info("afterDoOperation：releaseDistributedLock");
            releaseDistributedLock();
        }
        afterDoOperation(afterDoOperationEventArgs, getCalPayRollTaskContext());
        // Since the operation check above already passed, the refresh depends only on
        // afterOperationUpdateView.
        if (operationKey().contains(calPersonOperationEnum) && afterOperationUpdateView(calPersonOperationEnum)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        List<CalPayRollTask> calPayRollTaskList = calPayRollTaskContext.getInvalidDatas();
        // Only the first invalid task's validator message is shown, even when several tasks
        // failed.
        getView().showTipNotification(calPayRollTaskList.get(0).getCalPayRollTaskValidatorErrorMsg());
        args.setCancel(true);
    }

    private OperateOption batchOpCompleted(FormOperate operation) {
        OperateOption option = operation.getOption();
        RefObject<Boolean> booleanRefObject = new RefObject<>();
        // The option is discarded as soon as "batchop_completed" is present, whatever its value.
        if (option.tryGetVariableValue("batchop_completed", booleanRefObject)) {
            logger.info("operate batch execute completed");
            return null;
        }
        return option;
    }


    public Long getCalTaskId() {
        // Reads the "payrolltaskdataid" custom parameter from the form's show parameter. The
        // opener must pass a Long, or the cast fails.
        return (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
    }

    protected DynamicObject getCalTaskInfo(String selectProperties) {
        // Delegates to the inherited two-argument overload using the task id from the show
        // parameter.
        return getCalTaskInfo(getCalTaskId(), selectProperties);
    }

}
