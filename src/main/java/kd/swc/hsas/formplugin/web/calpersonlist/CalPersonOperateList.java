/*
 * Drives the toolbar operations of the payroll-calculation person list: audit, unaudit, add
 * person, add exception person, refresh, delete, and viewing backup details. Each operation goes
 * through the same pipeline. The operation-specific hooks say whether rows must be selected,
 * whether concurrency is checked and whether the view updates afterwards. beforeDoOperation then
 * validates the task, opens progress bars or dialogs and marks the task Cancel or Confirm. Confirm
 * dialogs return through confirmCallBack, which either re-invokes the operation with a
 * CallBackInvoke flag or does the work itself. The page cache carries state between these round
 * trips: retro_person, noNeedAudit, isDeleteConfirm and isUpDataConfirm.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.task.DeleteCalPersonTask;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算人员列表-操作列表
 */
public class CalPersonOperateList extends AbstractCalPersonList {

    /**
     * The operations this list plugin handles; any other operation key is not one of its cases.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_AUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_UNAUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDEXCCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_REFRESH);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWBAKINFO);
        return calPersonOperationEnums;
    }

    /**
     * Add, add-exception and refresh return false because they open their own progress bar or page
     * and never touch the rows directly. Audit, unaudit, delete and view-backup return true.
     */
    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Only audit, unaudit and delete act on selected rows. Refresh reads the selection itself in
     * beforeDoOperation and asks about "all persons" when none is chosen, so it reports false
     * here.
     */
    @Override
    protected boolean isSelectData() {
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            case OP_VIEWBAKINFO:
                return false;
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
                return true;
            default:
        }
        return false;
    }

    /**
     * Returns true only for add, add-exception, refresh and view-backup. Those cases check the
     * task status themselves in beforeDoOperation, using checkTaskStatus or the inline refresh
     * checks.
     */
    @Override
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            case OP_VIEWBAKINFO:
                return true;
            default:
        }
        return false;
    }

    /**
     * Cases fall through into an empty default, so the flag is set only for audit, unaudit and
     * delete.
     */
    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
                super.getPageCache().put("invokeOperation", "true");
            default:
        }
    }

    /**
     * Options are read once here because the audit and unaudit branches look for the
     * CallBackInvoke variable. confirmCallBack sets that variable when it re-invokes an operation
     * after a dialog.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
                //核算人员添加前进行基础条件校验
                if (!checkTaskStatus(calPayRollTask)) {
                    // checkTaskStatus has already set Cancel and shown any message.
                    return;
                }
                //获取键值缓存
                ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
                // The progress entry is keyed by the task id, so two users adding persons to the
                // same task share one entry.
                CalGetCouldAddPersonProgressInfo calGetCouldAddPersonProgressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(calPayRollTask.getCalPayRollTaskId()), CalGetCouldAddPersonProgressInfo.class);
                //是否存在进度条未完成的缓存，如果存在先提示等待
                if (calGetCouldAddPersonProgressInfo != null && calGetCouldAddPersonProgressInfo.getPercent() < 100) {
                    CalPersonListHelper.showGetAddProgress(this.getView(), true);
                    return;
                }
                //异步获取人员信息
                CalPersonHelper.asyncGetCouldAddFileVids(calPayRollTask.getCalPayRollTaskId());
                //显示等待
                CalPersonListHelper.showGetAddProgress(this.getView());
                // The task is left as Confirm by checkTaskStatus; the progress dialog finishes the
                // work.
                break;
            case OP_ADDEXCCALPERSON:
                //校验核算任务状态
                if (!checkTaskStatus(calPayRollTask)) {
                    return;
                }
                //弹出添加人员界面
                showAddEXCcalpersonPage();
                break;
            case OP_REFRESH:
                //已审批通过的核算任务不允许进入
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    // Refresh repeats the approved and disused checks with its own messages
                    // instead of using checkTaskStatus, because the wording is about updating
                    // rather than adding.
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再更新核算人员。",
                            "CalPersonOperateList_10", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                //已废弃的核算任务不允许进入
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再更新核算人员。",
                            "CalPersonOperateList_11", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                //核算任务需已设置期间和场景
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                // Loads the task row to make sure a period and a payroll scene are set. A missing
                // period, a period id of 0 or a missing scene cancels silently, with no message.
                DynamicObject taskDy = taskHelper.queryOne(calPayRollTask.getCalPayRollTaskId());
                DynamicObject periodDy = taskDy.getDynamicObject("period");
                DynamicObject scenevDy = taskDy.getDynamicObject("payrollscenev");
                if (periodDy == null || periodDy.getLong("id") == 0 || scenevDy == null) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                //校验核算用规则是否发生变化
                if (!CalPersonListHelper.validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), this.getView(), false)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                //如果没有选择人员提示用户是否需要更新全部人员
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // With no selection, refresh does not start right away. The confirm dialog's
                // "chooseAllConfirm" callback starts the progress, or releases the lock on cancel.
                // isUpDataConfirm records that such a dialog is open.
                if (selectedRows.size() == 0) {
                    String title = ResManager.loadKDString("未选择核算人员，\r\n点击确定将对全部核算人员执行更新操作。", "CalPersonOperateList_0", "swc-hsas-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("chooseAllConfirm", this);
                    this.getView().showConfirm(title, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    this.getPageCache().put("isUpDataConfirm", "1");
                } else {
                    //显示进度条
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", this.getView());
                }
                // Confirm is set in both branches: the operation goes on through a dialog or
                // progress bar, not through the normal row path.
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
            case OP_VIEWBAKINFO:
                // 查看备份明细信息
                Long payrolltaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("hsas_calpersonbakview");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getListFilterParameter().setFilter(new QFilter("caltask", "=", payrolltaskId));
                // The page id is built from this page's id plus a fixed suffix, so each person
                // list opens its own backup-view tab.
                parameter.setPageId(getView().getPageId() + "viewbak");
                parameter.setCustomParam("caltaskid", payrolltaskId);
                // Carries the sort order cached by the list over to the backup view; an empty
                // value keeps that view's default order.
                String orderby = super.getPageCache().get("calpersonorderby");
                if(SWCStringUtils.isNotEmpty(orderby)){
                    parameter.getListFilterParameter().setOrderBy(orderby);
                }
                getView().showForm(parameter);
                break;
            case OP_AUDIT:
                //校验核算任务和操作人是否互斥
                String mutexMsg = CalResultCoverHelper.checkTaskAndUserIsMutex(calPayRollTask.getCalPayRollTaskId(), RequestContext.get()
                        .getCurrUserId(), CalPersonOperationEnum.OP_AUDIT);
                if (SWCStringUtils.isNotEmpty(mutexMsg)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showErrorNotification(mutexMsg);
                    return;
                }
                String taskType = calPayRollTask.getTaskType();
                // Only task type "0" goes through the retro-change check below; any other type
                // audits without it.
                if (!SWCStringUtils.equals("0", taskType)) {
                    return;
                }
                //确认窗之后二次触发，需要刷新去除已经生成了回溯事件的数据
                if (operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    String noNeedAudit = getPageCache().get("noNeedAudit");
                    String personIds = super.getPageCache().get("retro_person");
                    // Both cache entries must be present; otherwise the second pass keeps the
                    // selection as it is.
                    if (SWCStringUtils.isEmpty(noNeedAudit) || SWCStringUtils.isEmpty(personIds)) {
                        return;
                    }
                    List<Long> personIdList = Arrays.stream(personIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
                    ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                    Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
                    while (iterator.hasNext()) {
                        ListSelectedRow next = iterator.next();
                        Long personId = (Long) next.getPrimaryKeyValue();
                        if (personIdList.contains(personId)) {
                            iterator.remove();
                        }
                    }
                    // Both keys are cleared so a later audit starts a fresh first pass.
                    super.getPageCache().remove("retro_person");
                    getPageCache().remove("noNeedAudit");
                    // When every selected person had a retro change, nothing is left to audit. The
                    // operation is cancelled and the task's audit lock is released here, since no
                    // later step would release it.
                    if (SWCListUtils.isEmpty(listSelectedData)) {
                        args.setCancel(true);
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), CalPersonOperationEnum.OP_AUDIT.getOperationKey());
                        return;
                    }
                    args.setListSelectedData(listSelectedData);
                    return;
                }
                //获取选中人员
                BillList personList = this.getControl("billlistap");
                ListSelectedRowCollection selected = personList.getSelectedRows();
                if (SWCListUtils.isEmpty(selected)) {
                    return;
                }
                List<Long> personIdList = selected.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                //对上次计算后监听数据有调整的人员进行提示
                RetroCalService retroCalService = new RetroCalService();
                // Returns person id mapped to file number for persons whose watched data changed
                // after their last calculation. An empty map means the audit goes ahead with no
                // prompt.
                Map<Long, String> fileNumberPersonMap = retroCalService.checkPersonHasCalRecordChange(calPayRollTask.getCalPayRollTaskId(), personIdList);
                if (fileNumberPersonMap.size() > 0) {
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CalPersonOperateList_14", "swc-hsas-formplugin", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续审核", "CalPersonOperateList_15", "swc-hsas-formplugin", new Object[0]));
                    // The Cancel and Yes results get custom button captions. The callback treats
                    // only Yes as "continue"; any other result sets noNeedAudit.
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String title = ResManager.loadKDString("以下数据上次计算完成后调整过监听数据，需要重新计算，是否需要继续审核？" +
                            "继续审核，将会自动生成回溯事件转到下期处理。", "CalPersonOperateList_16", "swc-hsas-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_audit_callback", this);
                    // The affected file numbers are joined with commas and shown as the dialog's
                    // detail text.
                    String fileNumberStr = String.join(",", fileNumberPersonMap.values());
                    this.getView().showConfirm(title, fileNumberStr, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                    // Confirm stops this first pass from auditing. The audit runs again when the
                    // callback invokes OP_AUDIT with CallBackInvoke set.
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                    List<String> personIds = fileNumberPersonMap.keySet().stream().map(e -> e + "").collect(Collectors.toList());
                    // Person ids are cached as a comma-separated string, because the page cache
                    // stores strings. The callback and the second pass parse them back with
                    // Long::parseLong.
                    super.getPageCache().put("retro_person", String.join(",", personIds));
                }
                break;
            case OP_UNAUDIT:
                // checkPersonStatus cancels when no persons are given or none can still be
                // unaudited.
                if (!checkPersonStatus(calPayRollTask)) {
                    return;
                }
                //非确认回调触发时，提示用户确认是否删除已生成的发放明细
                if (!operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    unAuditValidator(args, calPayRollTask);
                }
                break;
            case OP_DELCALPERSON:
                //已审批通过的核算任务不允许进入
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再删除核算人员。",
                            "CalPersonOperateList_2", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // The count comes from the view's current selection and is put into the {0}
                // placeholder of the warning.
                ListSelectedRowCollection selectedDelRows = ((ListView) this.getView()).getSelectedRows();
                String delTitle = ResManager.loadKDString("删除选择的{0}条记录后，将无法恢复，确定要删除该记录？",
                        "CalPersonOperateList_9", "swc-hsas-formplugin", selectedDelRows.size());
                ConfirmCallBackListener delConfirmCallBackListener = new ConfirmCallBackListener("deleteConfirm", this);
                this.getView().showConfirm(delTitle, MessageBoxOptions.OKCancel, delConfirmCallBackListener);
                //页面释放时据此释放删除锁
                this.getPageCache().put("isDeleteConfirm", "1");
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
            default:
        }
    }

    /**
     * Returns true when at least one of the task's persons still has a generation status other
     * than "2". Each failing step marks the task Cancel.
     */
    private boolean checkPersonStatus(CalPayRollTask calPayRollTask) {
        //人员信息不能为空
        List<Long> calPersons = calPayRollTask.getCalPersons();
        if (SWCListUtils.isEmpty(calPersons)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        //过滤掉生成业务数据状态为已生成的人员信息
        GenBizDataService service = new GenBizDataService();
        // No loaded rows for the given persons also cancels, with no message.
        List<DynamicObject> calPersonObjs = service.getCalPersonObjs(calPersons, "47162f66000000ac");
        if (SWCListUtils.isEmpty(calPersonObjs)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        // Drops persons whose bizdatagenstatus is "2". Only if every person is dropped is the tip
        // shown and unaudit stopped.
        calPersonObjs.removeIf(single -> SWCStringUtils.equals(single.getString("bizdatagenstatus"), "2"));
        if (calPersonObjs.size() == 0) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView().showTipNotification(ResManager.loadKDString("生成业务数据状态为“已生成”的数据不允许进行反审核。",
                    "CalPersonOperateList_13", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验核算任务状态
     */
    private boolean checkTaskStatus(CalPayRollTask calPayRollTask) {
        if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView().showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再添加核算人员。",
                    "CalPersonOperateList_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView().showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再添加核算人员。",
                    "CalPersonOperateList_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if (!CalPersonListHelper.validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), this.getView(), true)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        return true;
    }

    /**
     * After an audit or unaudit, the status of every task in the valid data is recomputed. The
     * empty default lets all other operations pass through.
     */
    @Override
    protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
                for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                }
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent handles its own callbacks first; the keys below belong to this list only.
        super.confirmCallBack(messageBoxClosedEvent);
        //回调按钮key
        String confirmKey = messageBoxClosedEvent.getCallBackId();
        switch (confirmKey) {
            case "chooseAllConfirm":
                // Yes starts the full refresh progress; any other answer releases the lock taken
                // for the refresh.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", this.getView());
                } else {
                    this.releaseDistributedLock();
                }
                break;
            case "deleteConfirm":
                // Cleared on any answer, because from here on this callback, not pageRelease,
                // handles the delete.
                this.getPageCache().remove("isDeleteConfirm");
                Long calPayRollTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    //加删除锁
                    String errorCode = CalPersonHelper.tryLock(calPayRollTaskId, CalPersonLockEnum.DELETE);
                    if (SWCStringUtils.isNotEmpty(errorCode)) {
                        this.getView().showErrorNotification(errorCode);
                        return;
                    }
                    ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
                    List<Long> selectIds = selectedRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
                    // The selection is read again when the user answers, not taken from when the
                    // dialog opened.
                    int total = selectIds.size();
                    //数量较少时同步删除，否则异步删除并显示进度
                    if(total <= 5000){
                        List<String> errMsgList = new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId);
                        //显示弹框
                        IFormView view = this.getView();
                        CalPersonListHelper.showDelResult(total, errMsgList, view);
                        // After a synchronous delete the parent list is refreshed and the refresh
                        // is pushed to the client, but only when the parent is a list view.
                        IFormView parentView = view.getParentView();
                        if (parentView instanceof IListView) {
                            ((IListView) parentView).refresh();
                            this.getView().sendFormAction(parentView);
                        }
                    }else{
                        RequestContext ctx = RequestContext.get();
                        // The progress entry is stored under the task's delete key before the
                        // thread starts, so the progress dialog finds a total from its first poll.
                        CalPersonOPProgressInfo progressinfo = new CalPersonOPProgressInfo();
                        progressinfo.setTotal(total);
                        ISWCAppCache appCache = SWCAppCache.get("hsas");
                        appCache.put(CalPersonHelper.getDelPersonProgresKey(calPayRollTaskId), progressinfo);
                        ThreadPools.executeOnce("SALARYDELPERSON_POOL_ASYNC", () -> {
                            // Pool threads do not inherit the request context, so a copy taken on
                            // the request thread is set before the task runs.
                            RequestContext.copyAndSet(ctx);
                            new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId);
                        });
                        CalPersonHelper.showDelPersonProgress(calPayRollTaskId, this.getView());
                    }
                    // The operation log is written once the delete is started or done, in both the
                    // synchronous and the asynchronous path. It does not wait for the background
                    // task to finish.
                    String opKey = CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey();
                    MultiLangEnumBridge bridge = new MultiLangEnumBridge("删除核算人员成功。", "CalPersonOperateList_12", "swc-hsas-formplugin");
                    SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "", bridge, new String[0]);
                }
                break;
            case "donothing_unaudit":
                // Yes re-runs unaudit with CallBackInvoke so beforeDoOperation skips the warning.
                // Cancel releases the lock taken for the first attempt.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    this.getView().invokeOperation(CalPersonOperationEnum.OP_UNAUDIT.getOperationKey(), operateOption);
                } else {
                    this.releaseDistributedLock();
                }
                break;
            case "continue_audit_callback":
                // Yes creates retro events for the cached persons so they are handled in a later
                // period. Any other answer sets noNeedAudit, so the second pass drops them from
                // the selection.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    String personIds = super.getPageCache().get("retro_person");
                    if (SWCStringUtils.isNotEmpty(personIds)) {
                        List<Long> personIdList = Arrays.stream(personIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
                        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                        RetroCalService retroCalService = new RetroCalService();
                        retroCalService.createRetroEventForAudit(personIdList, taskId);
                    }
                } else {
                    getPageCache().put("noNeedAudit", "true");
                }
                // Audit is re-invoked with either answer; the second pass in beforeDoOperation
                // decides which rows remain.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("CallBackInvoke", "true");
                this.getView().invokeOperation(CalPersonOperationEnum.OP_AUDIT.getOperationKey(), operateOption);
                break;
            default:
                break;
        }
    }

    /**
     * 反审核确认
     */
    private void unAuditValidator(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        this.getView().showConfirm(
                ResManager.loadKDString("反审核时，会删除生成的发放明细和分摊明细，同时废弃掉报盘失效、已解薪、银行卡变更中的发放明细，是否确认?",
                        "HSASCalTableList_118", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener(calPersonOperationEnum.getOperationKey()));
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        args.setCancel(true);
    }

    /**
     * 点击添加人员，弹出可添加人员f7列表
     */
    private void showAddEXCcalpersonPage() {
        // The add page gets the same task id under the same parameter key, so it works on this
        // task.
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The list form is built from one form id, then its form id is replaced before it is shown
        // as a modal dialog.
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_addexcpersonf7", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersonlist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        this.getView().showForm(form);
    }

    /**
     * Returns false for add, add-exception, refresh, view-backup and delete, so the concurrency
     * check applies only to audit and unaudit. Delete takes its own lock in the "deleteConfirm"
     * callback instead.
     */
    @Override
    protected boolean operationMutex() {
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            case OP_VIEWBAKINFO:
            case OP_DELCALPERSON:
                return false;//这几个按钮取消并发校验
            default:
        }
        return true;
    }

    /**
     * 可添加人员列表（CalGetAddFilesProgressPlugin 打开）关闭后：有添加失败的人员时打开添加失败列表，刷新名单。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (!SWCStringUtils.equals(closedCallBackEvent.getActionId(), "addcalperson")) {
            return;
        }
        Long calPayRollTaskId = getCalTaskId();
        CalPersonAddProgressInfo progressInfo = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calPayRollTaskId),
                CalPersonAddProgressInfo.class);
        if (progressInfo != null && progressInfo.getFailCount() > 0) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("hsas_addpersonfaillist");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taskId", calPayRollTaskId);
            parameter.setCustomParam("isExc", Boolean.FALSE);
            this.getView().showForm(parameter);
        }
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void pageRelease(EventObject e) {
        // "1" means a delete confirm dialog was still open when the page closed. The delete lock
        // for the task is released so the task is not left blocked.
        String isDeleteConfirm = this.getPageCache().get("isDeleteConfirm");
        Long calPayRollTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (SWCStringUtils.equals(isDeleteConfirm, "1")) {
            CalPersonHelper.releaseLock(calPayRollTaskId, CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
        }
    }
}
