/*
 * Drives payslip release and recall from a list of calculation records that belong to one payroll
 * calculation task. beforeDoOperation first cancels retro tasks and tasks whose post-calculation
 * scheme is not the common one. It then sends release to toCreateSalary and recall to
 * toRecoverSalary, which count the eligible records and either act at once or open a confirmation
 * form. Those forms return through closedCallBack, keyed by action id, which checks the task mutex
 * again and calls PaySalarySlipHelper to release or recall. Eligible counts travel between steps
 * in the page cache, so toCreateSalary must run before showReleaseSalaryViewForm, and
 * toRecoverSalary before showRecoverConfirm.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算表单工资条发放
 */
public class HSASCalTableListSalaryPlugin extends AbstractCalPersonList {
    private Log log = LogFactory.getLog(HSASCalTableListSalaryPlugin.class);

    /**
     * Limits the handled operations to payslip release and recall, the only two cases the switches
     * in beforeDoOperation act on.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATESALARY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_RECOVERSALARY);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean operationMutex() {
        // 本交互界面的操作，不用判断核算任务是否互斥锁定任务
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // Task-level checks run only for a real task id; a null or non-positive id skips straight
        // to the per-operation handling further down.
        if (taskId != null && taskId > 0) {
            switch (calPersonOperationEnum) {
                case OP_CREATESALARY:
                case OP_RECOVERSALARY: {
                    // 【回溯计薪】的核算任务，不允许发放
                    RetroCalService retroCalService = new RetroCalService();
                    boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
                    if (retroType) {
                        // Setting Cancel on the task object is how every check in this method
                        // stops the operation. The tip inserts the operation's display name into
                        // the message.
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        getView().showTipNotification(ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。", "CalPayRollTaskApproveBillList_7", "swc-hsas-formplugin",
                            calPersonOperationEnum.getOperationName()));
                        return;
                    }
                    // 核算后处理类型是否为【薪资发放】，不是的话不允许发放
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    // A task with no post-calculation scheme passes this check. Only a scheme
                    // whose id differs from COMMON_SCHEME_ID blocks release and recall.
                    if (schemeAfterCalObj != null) {
                        Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                        if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            getView().showTipNotification(
                                ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。", "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin",
                                    schemeAfterCalObj.getString("number")));
                            return;
                        }
                    }
                    break;
                }
            }
        }
        // Each case either cancels here or delegates; the delegated methods set Cancel or Confirm
        // themselves, depending on what they find.
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:
                // A locked payslip parameter cancels release before the encryption key is checked.
                if (PaySalarySlipHelper.checkSalarySlipParameterLock(this.getView())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                if (PaySalarySlipHelper.checkEncrypt(this.getView())) {//校验加密密钥
                    this.toCreateSalary(calPayRollTask);
                } else {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                break;
            case OP_RECOVERSALARY:
                this.toRecoverSalary(calPayRollTask);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The base class handles the event first. The branches below then act only on the action
        // ids this plugin registered.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map<String,Object> returnData = (Map)event.getReturnData();
        // Null return data means the form closed without a result, so the list is only refreshed.
        // A result with isOk false releases the distributed lock, because no follow-up action will
        // run.
        if (returnData != null) {
            Boolean isOk = (Boolean) returnData.get("isOk");
            if (isOk) {
                IListView view = (IListView) this.getView();
                CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
                // Only the first valid task is used. Its selected record ids are the ones released
                // or recalled below.
                List<CalPayRollTask> calPayRollTasks = calPayRollTaskContext.getValidDatas();
                if (calPayRollTasks == null) {
                    return;
                }
                List<Long> calPersons = calPayRollTasks.get(0).getCalPersons();
                CalPayRollTask calPayRollTask = calPayRollTasks.get(0);
                switch (actionId) {
                // Arrives from the partial-eligibility dialog opened by toCreateSalary, whose
                // callback id is the operation key; confirming there continues to the release
                // form.
                case "createsalary":
                    showReleaseSalaryViewForm();
                    break;
                // Return data from the release form carries the chosen slip view, the reuse-view
                // flag and the custom period, which releaseSalarySlip reads.
                case "releaseSalaryFormCloseCallBack":
                    // 发布工资条前，检查'串行互斥核算任务'
                    String errorMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, calPayRollTaskContext.getCalPersonOperationEnum());
                    if (SWCStringUtils.isNotEmpty(errorMsg)) {
                        getView().showErrorNotification(errorMsg);
                        return;
                    }
                    // The success note appears only if the helper reports that the release was
                    // started.
                    if (releaseSalarySlip(returnData, calPersons)) {
                        String msg = ResManager.loadKDString("后台已开始进行发布工资条处理，请耐心等候。", "CalPayrollTaskList_32", "swc-hsas-formplugin");
                        this.getView().showSuccessNotification(msg);
                    }
                    break;
                case "recoverSalarySlip":
                    // 回收工资条前，检查'串行互斥核算任务',如果不为空，则不允许操作
                    errorMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, calPayRollTaskContext.getCalPersonOperationEnum());
                    if (SWCStringUtils.isNotEmpty(errorMsg)) {
                        getView().showErrorNotification(errorMsg);
                        return;
                    }
                    // All selected record ids are passed here, not only the recallable ones
                    // counted in toRecoverSalary. The list is refreshed after the recall is
                    // started.
                    recoverSalarySlip(calPersons);
                    String msgRecover = ResManager.loadKDString("后台已开始进行工资条回收处理，请耐心等候。", "CalPayrollTaskList_33", "swc-hsas-formplugin");
                    this.getView().showSuccessNotification(msgRecover);
                    view.refresh();
                    break;
                default:
                    break;
                }
            } else {
                this.releaseDistributedLock();
            }
        } else {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * Unpacks the release form's result and starts the release for the current task only. A
     * missing useview entry counts as false. The custom dates are passed on exactly as returned,
     * null included, and the two fixed FALSE flags go to the helper unchanged.
     */
    private boolean releaseSalarySlip(Map<String, Object> returnData, List<Long> calPersons) {
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO)returnData.get("calSalarySlipView");
        Boolean isUseOldView;
        if(returnData.get("useview")==null){
            isUseOldView = Boolean.FALSE;
        }else {
            isUseOldView = (Boolean)returnData.get("useview");
        }
        Date customStartDate = (Date) returnData.get("customStartDate");
        Date customEndDate = (Date) returnData.get("customEndDate");
        List<Long> taskIdList = Collections.singletonList(getCalTaskId());
        return PaySalarySlipHelper.releaseSalarySlip(getView(), dto, taskIdList, calPersons, isUseOldView, Boolean.FALSE, Boolean.FALSE, customStartDate, customEndDate);
    }

    /**
     * 显示发布工资条页面
     */
    private void showReleaseSalaryViewForm() {
        // 参数：核算日期
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads the task's country, org and period to prefill the release form.
        QFilter qFilter = new QFilter("id", "=", this.getCalTaskId());
        DynamicObject task = helper.queryOriginalOne("id,country.id,org.id,startdate,enddate", new QFilter[] {qFilter});
        String countryId = task.getString("country.id");//核算所属国家

        IPageCache pageCache = getPageCache();
        // toCreateSalary caches these counts, so this form must open only after it has run;
        // Integer.parseInt throws on a missing entry.
        String unPayCount = pageCache.get("unPayCount");
        String payedCount = pageCache.get("payedCount");
        FormShowParameter releaseSalaryViewForm = PaySalarySlipHelper.getReleaseSalaryViewForm(Integer.parseInt(unPayCount), Integer.parseInt(payedCount));
        // The org list is a JSON array holding the task's single org id; for example, org 100
        // becomes "[100]".
        releaseSalaryViewForm.setCustomParam("orgIdList", JSON.toJSONString(Collections.singletonList(task.getLong("org.id"))));
        releaseSalaryViewForm.setCustomParam("countryId", countryId);
        // The default slip view is resolved from the current task id and that same one-element org
        // list.
        releaseSalaryViewForm.setCustomParam("salaryViewId", PaySalarySlipHelper.getDefaultSalarySlipView(this.getCalTaskId(), Collections.singletonList(task.getLong("org.id"))));

        // 默认工资条核算周期，如果没有就传空
        Date taskStartDate = task.getDate("startdate");
        Date taskEndDate = task.getDate("enddate");
        // Period bounds travel as epoch-millisecond strings, or an empty string when the task has
        // no date. For example, a Date whose getTime() is 86400000 is sent as "86400000".
        releaseSalaryViewForm.setCustomParam("defaultStartDate", taskStartDate != null ? String.valueOf(taskStartDate.getTime()) : "");
        releaseSalaryViewForm.setCustomParam("defaultEndDate", taskEndDate != null ? String.valueOf(taskEndDate.getTime()):"");

        // This callback id matches the releaseSalaryFormCloseCallBack case in closedCallBack,
        // where the release is actually started.
        releaseSalaryViewForm.setCloseCallBack(new CloseCallBack(this, "releaseSalaryFormCloseCallBack"));
        this.getView().showForm(releaseSalaryViewForm);
    }

    private void toCreateSalary(CalPayRollTask calPayRollTask) {
        List<Long> calPersonIds = calPayRollTask.getCalPersons();
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> calPayRollTaskIds = new ArrayList<>();
        calPayRollTaskIds.add(this.getCalTaskId());
        // Release setting keyed by task id. A null entry for this task leaves both counts at zero,
        // so release is refused below.
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper.getReleaseSalarySlip(calPayRollTaskIds);
        ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(this.getCalTaskId());
        // 可发布工资条数
        int unPayNum = 0;
        // 已发布工资条数
        int payedNum = 0;
        if (releaseSalarySlipEnum != null) {
            // 可发布工资条的核算记录状态条件；核算任务下核算主表id为0
            QFilter calStatusFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonFilter(releaseSalarySlipEnum);
            QFilter calTaskIdFilter = new QFilter("caltask", "=", this.getCalTaskId());
            calTaskIdFilter.and(new QFilter("calmainid", "=", 0));
            QFilter salaryUnPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
            QFilter salaryPayedFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();
            QFilter calPersonIdFilter = new QFilter("id", "in", calPersonIds);
            // Counts the selected records that are in a releasable calculation state, split by
            // slip status into not yet released and already released. Both counts are cached for
            // showReleaseSalaryViewForm and the confirm dialog.
            unPayNum = calTableHelper.count(new QFilter[] {calPersonIdFilter, calStatusFilter, salaryUnPayFilter});
            payedNum = calTableHelper.count(new QFilter[] {calPersonIdFilter, calStatusFilter, salaryPayedFilter});
            this.getView().getPageCache().put("unPayCount", String.valueOf(unPayNum));
            this.getView().getPageCache().put("payedCount", String.valueOf(payedNum));
        }
        // No countable record, for example every selected slip is set not to release or its
        // release point is unset, cancels with an error.
        if (unPayNum + payedNum == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("无法进行工资条发布：所选数据已发布或不发布工资条、未达到或未设置发布时点。", "HSASCalTableListSalaryPlugin_7", "swc-hsas-formplugin"));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }
        // Confirm is set before either form opens, so the operation goes ahead whichever form
        // follows.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        // If every selected record is countable (10 selected, 7 unreleased plus 3 released), the
        // release form opens directly. If only 6 of 10 are, a confirm dialog shows the split first
        // and closes back through closedCallBack under the operation key.
        if (unPayNum + payedNum == calPersonIds.size()) {
            this.showReleaseSalaryViewForm();
        } else {
            FormShowParameter parameters = PaySalarySlipHelper.getPaySalConfirm(unPayNum, payedNum, calPersonIds.size(), "calPerson",
                1);
            parameters.setCloseCallBack(new CloseCallBack(this, calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey()));
            this.getView().showForm(parameters);
        }
    }

    /**
     * 回收工资条
     */
    private void toRecoverSalary(CalPayRollTask calPayRollTask) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("name", "recoversalaryall");
        option.setVariableValue("pageId", this.getView().getPageId());
        option.setVariableValue("taskId", String.valueOf(calPayRollTask.getCalPayRollTaskId()));
        option.setVariableValue("confirm", "true");

        List<Long> idsCollect = null;
        List<QFilter> filters = new ArrayList<>(3);
        idsCollect = calPayRollTask.getCalPersons();

        // 仅选择了一条数据时，对工资条状态判断
        if (idsCollect.size() == 1 && !checkRecoverStatusByOne(idsCollect.get(0))) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }

        QFilter idsFilter = new QFilter("id", "in", idsCollect);
        filters.add(idsFilter);
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // Counts the selected records whose slip status is released; this is the number that can
        // be recalled.
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        QFilter calTableFilter = new QFilter("id", "in", idsCollect);
        filters.add(salaryFilter);
        filters.add(calTableFilter);
        QFilter[] newFilters = new QFilter[filters.size()];
        newFilters = filters.toArray(newFilters);
        int recoverNum = calTableHelper.count(newFilters);
        // 可回收工资条数
        this.getPageCache().put("recoverNum", String.valueOf(recoverNum));
        // The only call passes false for isAll, so the direct single-record path in
        // showRecoverConfirm is reachable.
        showRecoverConfirm(false, calPayRollTask);
    }

    /**
     * Chooses between recalling at once, refusing, or asking for confirmation, based on the
     * selection size and the cached recallable count; a missing cache entry counts as zero.
     */
    private void showRecoverConfirm(boolean isAll, CalPayRollTask calPayRollTask) {
        int recoverNum = 0;
        List<Long> ids = calPayRollTask.getCalPersons();
        int totalNum = ids.size();
        String recoverNumString = this.getPageCache().get("recoverNum");
        if (StringUtils.isNotEmpty(recoverNumString)) {
            recoverNum = Integer.parseInt(recoverNumString);
        }
        // One selected record that is recallable skips the dialog. Once the mutex check passes,
        // recall starts immediately, the list refreshes and the operation is confirmed.
        if (!isAll && totalNum == 1 && recoverNum == 1) {
            // 提交对核算表的操作，判断核算任务是否为允许执行操作的'互斥锁定任务'
            String errorMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.OP_RECOVERSALARY);
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                this.getView().showErrorNotification(errorMsg);
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                return;
            }
            this.getView().showSuccessNotification(
                ResManager.loadKDString("后台已开始进行工资条回收处理，请耐心等候。", "HSASCalTableListSalaryPlugin_9", "swc-hsas-formplugin"), 3000);
            recoverSalarySlip(ids);
            ((IListView) this.getView()).refresh();
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        } else if (recoverNum == 0) {
            String msg = ResManager.loadKDString("回收失败，所选核算任务中核算记录未发布工资条，或发布的工资条已回收或已失效。", "HSASCalTableListSalaryPlugin_6", "swc-hsas-formplugin");
            this.getView().showErrorNotification(msg);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        } else {
            // Otherwise a modal confirm shows the split; for example, 5 selected with 3 released
            // gives enable 3 and disenable 2. calTableNum is fixed at 1, and closing routes to the
            // recoverSalarySlip case in closedCallBack.
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setCloseCallBack(new CloseCallBack(this, "recoverSalarySlip"));
            parameters.setCustomParam("totalNum", totalNum);
            parameters.setCustomParam("calTableNum", 1);
            parameters.setCustomParam("enable", recoverNum);
            parameters.setCustomParam("disenable", totalNum - recoverNum);
            parameters.setFormId("hsas_recoverconfirm");
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            this.getView().showForm(parameters);
        }
    }

    /**
     * 确认回收工资条
     *
     * @param calList 核算记录id
     */
    private void recoverSalarySlip(List<Long> calList) {
        // Limits the recall to the current task; the helper receives a one-element task id list
        // along with the record ids.
        List<Long> taskIds = Collections.singletonList(this.getCalTaskId());
        PaySalarySlipHelper.recoverSalarySlip(taskIds, calList);
    }

    /**
     * 选择一条数据时，判断发布工资条状态是否可回收
     *
     * @param calPersonId 核算记录id
     * @return 是否可回收
     */
    private boolean checkRecoverStatusByOne(Long calPersonId) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // Reads the single record's slip status. The file number is read only when building a
        // rejection message.
        DynamicObject dynamicObject = calTableHelper.queryOne("calstatus,salarystatus,salaryfile", calPersonId);
        String salaryStatus = dynamicObject.getString("salarystatus");
        // 未发布工资条、不发布工资条、发布中、已回收、回收中、已失效状态的数据不可回收
        String failMessage;
        String fileNumber;
        // Each rejected status shows its own message with the record's file number and returns
        // false. Any status not listed, such as released, returns true and counts as recallable.
        if (ReleaseStateEnum.NORELEASE.getCode().equals(salaryStatus)
            || ReleaseStateEnum.UNRELEASE.getCode().equals(salaryStatus)
            || ReleaseStateEnum.RELEASEING.getCode().equals(salaryStatus)) {
            fileNumber = dynamicObject.getString("salaryfile.number");
            failMessage = String.format(Locale.ROOT, ResManager.loadKDString("档案编号为%s的核算记录未发布工资条，无法回收。", "CalTableRecoverPaySalaryValidator_0",
                "swc-hsas-formplugin"), fileNumber);
            this.getView().showErrorNotification(failMessage);
            return false;
        }
        if (ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus) || ReleaseStateEnum.RECOVEREING.getCode().equals(salaryStatus)) {
            fileNumber = dynamicObject.getString("salaryfile.number");
            failMessage = String.format(Locale.ROOT, ResManager.loadKDString("档案编号为%s的核算记录发布的工资条已回收，无需再次回收。", "CalTableRecoverPaySalaryValidator_1",
                "swc-hsas-formplugin"), fileNumber);
            this.getView().showErrorNotification(failMessage);
            return false;
        }
        if (ReleaseStateEnum.INVALID.getCode().equals(salaryStatus)) {
            fileNumber = dynamicObject.getString("salaryfile.number");
            failMessage = String.format(Locale.ROOT, ResManager.loadKDString("档案编号为%s的核算记录发布的工资条已失效，无法回收。", "CalTableRecoverPaySalaryValidator_2",
                "swc-hsas-formplugin"), fileNumber);
            this.getView().showErrorNotification(failMessage);
            return false;
        }
        return true;
    }
}
