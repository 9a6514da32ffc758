/*
 * Drives the pay-detail actions on a list of calculated payroll persons: creating, viewing and
 * deleting pay details, and approving or disapproving results. The parent list sets
 * calPersonOperationEnum and a task context, then calls the hooks here. beforeDoOperation checks
 * each task and may cancel it, execute runs the chosen action, and afterDoOperation refreshes task
 * status after approval changes. Creating details publishes the persons to a message queue and
 * opens a progress board. Closing the board opens a result dialog, and closing that dialog
 * refreshes the list. Disapproval may ask the user first and then re-invoke itself with a
 * CallBackInvoke flag.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.service.calperson.ProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.mq.BatchPayDetailPublisher;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Works on state inherited from AbstractCalPersonList: calPersonOperationEnum names the action in
 * progress and calPayRollTaskContext holds the tasks that passed validation.
 */
public class HSASCalTableListPayPlugin extends AbstractCalPersonList {

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Registers the five operations this plugin reacts to; every switch below branches on one
        // of these values.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEPAY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWPAYDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_APPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DISAPPROVE);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean operationMutex() {
        // Viewing pay details only opens forms, so it is the one operation that returns false
        // here; every other operation returns true.
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return false;
            default:
        }
        return true;
    }

    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                // Only the first valid task is used, so the context must hold at least one entry
                // when viewing.
                openPayDetailList(calPayRollTaskContext.getValidDatas().get(0));
                break;
            case OP_DELDETAIL:
                // Deletion is not carried out here; the flag is left in the page cache under
                // invokeOperation for other code to read.
                this.getPageCache().put("invokeOperation", "true");
                break;
            case OP_CREATEPAY:
                // Create pay runs the publish-and-board flow from doOperation.
                doOperation();
                break;
            default:
        }
    }

    @Override
    protected boolean isSelectData() {
        // Returning false for view also lets isCanSelectData reach its own switch.
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return false;
            default:
        }
        return true;
    }

    @Override
    protected boolean isCanSelectData() {
        // Traced through both methods: for OP_VIEWPAYDETAIL, isSelectData is false, so the switch
        // returns true; for every other operation, isSelectData is true and this returns false.
        if (isSelectData()) {
            return false;
        }
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return true;
            default:
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args,CalPayRollTask calPayRollTask){
        FormOperate formOperate=(FormOperate)args.getSource();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // The task checks run only for a positive id; a null or non-positive id skips straight to
        // the second switch.
        if(taskId!=null&&taskId>0){
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            // Loaded once and shared by both branches. When no after-calculation scheme is found
            // it is null, and the scheme checks are skipped, so the operation proceeds.
            DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
            switch (calPersonOperationEnum) {
                case OP_VIEWPAYDETAIL:
                case OP_DELDETAIL:
                case OP_CREATEPAY:
                    //回溯校验
                    RetroCalService retroCalService=new RetroCalService();
                    // Retro tasks are rejected for view, delete and create alike. Returning early
                    // leaves the task marked Cancel, with a tip that names the operation.
                    boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
                    if(retroType){
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        getView().showTipNotification(ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。", "CalPayRollTaskApproveBillList_7",
                                "swc-hsas-formplugin",new Object[]{calPersonOperationEnum.getOperationName()}));
                        return;
                    }
                    if(schemeAfterCalObj!=null) {
                        Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                        // Any scheme id other than COMMON_SCHEME_ID counts as a non-pay
                        // after-calculation type. A nonzero compareTo result cancels the task.
                        if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                    "CalPayrollTaskSalarySlipList_9",
                                    "swc-hsas-formplugin",new Object[]{schemeAfterCalObj.getString("number")}));
                            return;
                        }
                    }
                    break;
                case OP_APPROVE:
                case OP_DISAPPROVE:
                    if(schemeAfterCalObj!=null){
                       // Approve and disapprove need calapprove enabled on the scheme; if it is
                       // disabled, the task is cancelled with a tip naming the scheme number.
                       boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                       if(!calapprove){
                           calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                           getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。",
                                   "CalPayRollTaskApproveBillList_4",
                                   "swc-hsas-formplugin",new Object[]{schemeAfterCalObj.getString("number")}));
                           return;
                       }
                    }
                     break;
            }
        }
        // Reached only when the first switch did not return, so create pay is never validated here
        // for a task already cancelled above.
        switch (calPersonOperationEnum) {
            case OP_CREATEPAY:
                // 判定计算规则中是否存在实发项目
                Long calTaskId = calPayRollTask.getCalPayRollTaskId();
                // A calculation rule without any pay-out item cannot produce pay details. The task
                // is failed with a validator message as well as cancelled.
                if (!hasPayOutItem(calTaskId)) {
                    calPayRollTask.setValidatorResult(false);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("当前计算规则下无实发项目，无法生成明细。", "HSASCalTableListPayPlugin_25", "swc-hsas-formplugin", new Object[0]));
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // 操作参数缓存
                calPayRollTask.getOperationParam().put("caltaskid", calTaskId.toString()); // 核算任务id

                // The task is marked Confirm, and publishing starts directly from validation.
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                // 校验通过则继续操作方法
                doOperation();
                break;
            case OP_DISAPPROVE:
                // On the first pass the option has no CallBackInvoke variable, so the validator
                // may prompt. When confirmCallBack re-invokes the operation it sets that variable,
                // so the second pass skips the prompt and goes ahead.
                if(!formOperate.getOption().tryGetVariableValue("CallBackInvoke",new RefObject())) {
                    disapproveValidator(calPayRollTask);
                }

                break;
        }
    }

    @Override
    protected void afterDoOperation(AfterDoOperationEventArgs args,CalPayRollTaskContext calPayRollTaskContext){
        switch (calPersonOperationEnum) {
            case OP_APPROVE:
            case OP_DISAPPROVE:
                // After approve or disapprove, the status of each valid task is updated by its
                // task id.
                for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                }
                break;
        }
    }
    public void doOperation() {

        // Only the first valid task is published; its person list and task id, plus the context
        // trace id used as batch id, form the message.
        CalPayRollTask calPayRollTask = calPayRollTaskContext.getValidDatas().get(0);

        ProcessHandler processHandler = new DefaultProcessHandler();

        //将核算结果按照批次推入消息队列,生成发放明细
        Map<String, Object> param = new HashMap<>(16);
        // 核算人员ID&核算人员详情ID
        param.put("calPersonList", calPayRollTask.getCalPersons());
        param.put("calPayRollTaskId", calPayRollTask.getCalPayRollTaskId());
        param.put("batchId", calPayRollTaskContext.getTraceId());
        param.put("createPayDetailType", CreatePayDetailType.NORMAL);
        param.put("entityName", "hsas_calperson");
        // The message also carries the NORMAL detail type and the entity name hsas_calperson, so
        // consumers know where the person ids come from.
        BatchPayDetailPublisher.publishBatchPayDetailMsg(param);

        Map<String, Object> processHandlerParam = new HashMap<>(2);
        // Closing the board fires closedCallBack with action id processCloseCallBack. The whole
        // context travels to the board as JSON.
        processHandlerParam.put("closeCallBack", new CloseCallBack(this, "processCloseCallBack"));
        processHandlerParam.put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        // The board title substitutes the operation name into the localized pattern; Locale.ROOT
        // keeps the formatting independent of the user's locale.
        processHandler.open(this.getView(), String.format(Locale.ROOT, ResManager.loadKDString("薪资核算%s看板", "AbstractCalPayRollTaskList_0", "swc-hsas-formplugin"), this.calPersonOperationEnum.getOperationName()),processHandlerParam);
    }

    private void disapproveValidator(CalPayRollTask calPayRollTask){

        // A confirmation is needed only when a selected person has an on-hold release agency bill;
        // otherwise the task is left as it is and disapproval continues.
        boolean flag=CalDetailHelper.hasOnHoldReleaseAgencyBill(calPayRollTask.getCalPersons());

        if(flag){
            String msg = ResManager.loadKDString("反审批时，会将已解薪的代发单对应数据废弃，确定继续？", "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin");
            // The callback id is the disapprove operation key, which confirmCallBack switches on.
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey()));
            // The task is marked Confirm while the dialog is open; the disapproval itself is then
            // driven from confirmCallBack.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        switch(e.getCallBackId()){
            case "disapprove":
                // OK or Yes re-invokes disapprove with CallBackInvoke set, so beforeDoOperation
                // does not ask again.
                if (MessageBoxResult.OK.equals(e.getResult()) || MessageBoxResult.Yes.equals(e.getResult())) {

                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    this.getView().invokeOperation(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey(),operateOption);

            }else{
                // Any other answer ends the flow here and calls releaseDistributedLock.
                releaseDistributedLock();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The parent is called first so it can handle its own callback ids before the switch
        // below.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object data = event.getReturnData();
        switch (actionId) {
            case "processCloseCallBack":
                // If the board returns no data, no result dialog is shown and the list is not
                // refreshed.
                if (data != null) {
                    // 打开核算结果弹框
                    // 获取-核算结果信息弹框
                    FormShowParameter calOperationResultForm = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caloperationresult");
                    calOperationResultForm.setCustomParam("calPayRollTaskContext", data);
                    // Closing the result dialog comes back here under the action id
                    // hsas_caloperationresult, which refreshes the list.
                    calOperationResultForm.setCloseCallBack(new CloseCallBack(this, "hsas_caloperationresult"));
                    // 把核算结果信息弹框显示出来
                    getView().showForm(calOperationResultForm);
                }
                break;
            case "hsas_caloperationresult":
                getView().invokeOperation("refresh");
                break;
            default:
        }
    }

    /** 打开发放明细列表
     *
     * @param calPayRollTask 核算任务
     */
    private void openPayDetailList(CalPayRollTask calPayRollTask){
        String defaultTaskNumber = calPayRollTask.getNumber();
        List<Long> calPersons= calPayRollTask.getCalPersons();
        Map<String, Date> payrollDateMap = new HashMap<>(16);
        List<String> defaultTaskNumbers = new ArrayList<>();

        // 已生成发放明细 加配置的默认条件：核算任务+期间
        if (calPersons != null && !calPersons.isEmpty()) {
            ListShowParameter show = new ListShowParameter();
            // 设置列表显示请使用FormId
            show.setBillFormId("hsas_paydetail");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            HSASCalListService service = new HSASCalListService();

            // 数据量过大时按核算人员过滤
            if (calPersons.size() > 10000) {
                // Even on the large path, the list opens only if some selected person has a calc
                // row eligible for display.
                if (!service.isExsitCalTableForShowDetail(calPersons)) {
                    String msg = ResManager.loadKDString("权限内记录未生成发放明细，无可查询数据。", "HSASCalTableListPayPlugin_6", "swc-hsas-formplugin");
                    this.getView().showErrorNotification(msg);
                    return;
                }
                // The default date range covers the whole payroll month: a payroll date in any
                // month gives that month's first day and last day.
                payrollDateMap.put("beginDate", SWCDateTimeUtils.firstDayOfMonth(calPayRollTask.getPayrollDate()));
                payrollDateMap.put("endDate", SWCDateTimeUtils.lastDayOfMonth(calPayRollTask.getPayrollDate()));
                show.setCustomParam("defaultDateMap", payrollDateMap);
                // The value "0" makes the list hide abandoned details.
                show.setCustomParam("abandonedstatus", "0");// 过滤废弃数据
                QFilter filter = new QFilter("calpersonid", "in", calPersons);
                show.getListFilterParameter().setFilter(filter);
                // 显示发放明细列表
                this.getView().showForm(show);
                return;
            }

            QFilter filter = new QFilter("id", "in", calPersons);
            // Fetches calc rows for the selected persons, including rows whose details are
            // generated or pending abandonment.
            DynamicObject[] dyObjs = service.queryCalTableForShowDetail(new QFilter[]{filter});// 查询已生成明细和待废弃明细
            List<String> defaultEmpNumbers = new ArrayList<>();
            Map<Long, String> onHoldDatasMap = new HashMap<>(dyObjs.length);
            boolean isCreateDetail = false;
            for (DynamicObject dyObj : dyObjs) {
                String paystatus = dyObj.getString("paystatus");
                // Any of these five pay states means a detail exists. Employee and task numbers
                // are each collected once to become the list's default filters.
                if (SWCStringUtils.equals(PayStateEnum.UNPAY.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PAYING.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PAID.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PREPAREPAY.getCode(), paystatus)
                        || SWCStringUtils.equals(PayStateEnum.PAYFAIL.getCode(), paystatus)) {
                    isCreateDetail = true;
                    String empNumber = dyObj.getString("salaryfile.employee.empnumber");
                    String taskNumber = dyObj.getString("caltask.number");
                    if (!defaultEmpNumbers.contains(empNumber)) {
                        defaultEmpNumbers.add(empNumber);
                    }
                    if (!defaultTaskNumbers.contains(taskNumber)) {
                        defaultTaskNumbers.add(taskNumber);
                    }
                }
                String onholdstatus = dyObj.getString("onholdstatus");// 调整明细废弃时，需要根据条件查询是否有人员已经生成了明细，在列表默认条件上加上查询条件
                // An on-hold person whose state is UNCREATE may still own older detail rows. Such
                // persons are collected by calc person id for the check below.
                if (SWCStringUtils.isNotEmpty(onholdstatus) && SWCStringUtils.equals(PayStateEnum.UNCREATE.getCode(), paystatus)) {
                    onHoldDatasMap.put(dyObj.getLong("id"), dyObj.getString("salaryfile.employee.empnumber"));
                }
            }
            // If such detail rows exist, their employee numbers have already been added. The
            // task's own number is added too, so the list shows them.
            if (this.confirmAbandonPayDetails(defaultEmpNumbers, onHoldDatasMap)) {
                if (!defaultTaskNumbers.contains(defaultTaskNumber)) {
                    defaultTaskNumbers.add(defaultTaskNumber);
                }
                isCreateDetail = true;
            }
            // False means no row was in a generated state and no on-hold person had details, so an
            // error is shown instead of an empty list.
            if (isCreateDetail) {
                payrollDateMap.put("beginDate", SWCDateTimeUtils.firstDayOfMonth(calPayRollTask.getPayrollDate()));
                payrollDateMap.put("endDate", SWCDateTimeUtils.lastDayOfMonth(calPayRollTask.getPayrollDate()));
                show.setCustomParam("defaultEmpNumbers", defaultEmpNumbers);
                show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
                show.setCustomParam("defaultDateMap", payrollDateMap);
                show.setCustomParam("abandonedstatus", "0");// 过滤废弃数据
                // 显示发放明细列表
                this.getView().showForm(show);
            } else {
                String msg = ResManager.loadKDString("权限内记录未生成发放明细，无可查询数据。", "HSASCalTableListPayPlugin_6", "swc-hsas-formplugin");
                this.getView().showErrorNotification(msg);
            }
            return;
        }
        String msg = ResManager.loadKDString("权限内记录未生成发放明细，无可查询数据。", "HSASCalTableListPayPlugin_6", "swc-hsas-formplugin");
        this.getView().showErrorNotification(msg);
    }

    private boolean confirmAbandonPayDetails(List<String> defaultEmpNumbers, Map<Long, String> onHoldDatasMap){
        boolean isHavingAbanPayDetails = false;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Looks up hsas_paydetail rows whose calpersonid is among the on-hold persons.
        QFilter qFilter = new QFilter("calpersonid", "in", onHoldDatasMap.keySet());
        DynamicObject[] payDetailsObjs = helper.query("id,calpersonid",new QFilter[]{qFilter});
        if(null != payDetailsObjs && payDetailsObjs.length > 0){
            isHavingAbanPayDetails = true;
            for (DynamicObject payDetailsObj : payDetailsObjs) {
                // Each detail row maps back to its employee number through the map. A person with
                // several details is added only once, so the default list stays unique.
                Long id = payDetailsObj.getLong("calpersonid");
                String empNumber = onHoldDatasMap.get(id);
                if(!defaultEmpNumbers.contains(empNumber)){
                    defaultEmpNumbers.add(empNumber);
                }
            }
        }
        return isHavingAbanPayDetails;
    }

    private boolean hasPayOutItem(Long calTaskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties="calrulev.calruleitementry.ispayoutitem";
        // Loads only the ispayoutitem flags of the task's calculation rule entries.
        DynamicObject taskInfo = helper.queryOne(selectProperties, calTaskId);
        DynamicObjectCollection ent = taskInfo.getDynamicObjectCollection("calrulev.calruleitementry");
        if(ent!=null){
            for (DynamicObject dynamicObject : ent) {
                boolean ispayoutitem = dynamicObject.getBoolean("ispayoutitem");
                // Returns at the first pay-out item. A null or empty entry collection, or no
                // flagged entry, gives false and blocks create pay.
                if(ispayoutitem){
                    return true;
                }
            }
        }
        return false;
    }
}
