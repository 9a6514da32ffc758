/*
 * Approves and disapproves payroll calculation tasks from the guide list by overriding the hooks
 * of AbstractCalPayRollTaskList. Approve and disapprove are checked against the hsas_calperson
 * permission. Before each task runs, approval is refused if the task's after-calculation scheme
 * has calapprove off. A disapprove that finds on-hold released agency bills is marked Confirm. The
 * OK/Cancel prompt built here carries the disapprove operation key as its callback id, so
 * confirmCallBack can map it back to the enum and either re-invoke the operation or release the
 * distributed lock.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪资核算结果与发放明细引导页  审批/反审批 <br>
 *
 */
public class CalPayrollTaskApproveList extends AbstractCalPayRollTaskList{

    private static final Log logger = LogFactory.getLog(CalPayrollTaskApproveList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_APPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DISAPPROVE);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_APPROVE:
            case OP_DISAPPROVE:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                    "hsas_calperson", calPersonOperationEnum.getPermission());
            default:
                    return true;
        }
    }

    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_APPROVE:
            case OP_DISAPPROVE:
                getPageCache().put("invokeOperation", "true");
                doOperation();
                break;
        default:
            break;
        }
    }
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The scheme check needs a positive task id; a null or zero id skips it, but the
        // disapprove check below still runs.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        boolean canceled = false;
        if (taskId != null && taskId > 0){
            switch (calPersonOperationEnum) {
                case OP_APPROVE:
                case OP_DISAPPROVE:
                    // 识别当前核算任务状态所对应的核算后处理方案的业务启用情况
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    // With no after-calculation scheme found, the task is not blocked here.
                    if (schemeAfterCalObj != null){
                        boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                        if (!calapprove){
                            // Cancel stops this task, and the message names the scheme by its
                            // number field.
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            canceled = true;
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。",
                                "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin",
                                new Object[] {schemeAfterCalObj.getString("number")}));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after the scheme check and outside the task id guard, so it applies to every
        // disapproved task that the scheme check did not cancel.
        switch (calPersonOperationEnum) {
            case OP_DISAPPROVE:
                if (!canceled) {
                    disapproveValidator(calPayRollTask);
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        String msg = ResManager.loadKDString("反审批时，会将已解薪的代发单对应数据废弃，确定继续？", "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin",
            new Object[0]);
        getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey()));

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base callback runs first; callback ids that are not operation keys map to null and
        // end here.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        CalPersonOperationEnum calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(callBackId);
        if (calPersonOperationEnum == null) {
            return;
        }
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        switch (calPersonOperationEnum) {
            case OP_DISAPPROVE:
                // OK or Yes re-invokes disapprove with the variable CallBackInvoke set to "true",
                // marking the run as coming from this confirmation.
                if (MessageBoxResult.OK.equals(messageBoxResult) || MessageBoxResult.Yes.equals(messageBoxResult)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    getView().invokeOperation(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey(), operateOption);
                } else {
                    // Cancel or any other result releases the distributed lock, so the tasks do
                    // not stay locked.
                    releaseDistributedLock();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the task's calperson ids into the task, then checks whether any of those persons has
     * an on-hold released agency bill. If so, the task is marked Confirm so the user is warned
     * before it goes on. The query time is logged in milliseconds.
     */
    private void disapproveValidator(CalPayRollTask calPayRollTask) {
        // 是否有已解薪的单据
        long startTime = System.currentTimeMillis();
        queryCalPersonsAndSetCalPersonIds("id", calPayRollTask);
        boolean flag = CalDetailHelper.hasOnHoldReleaseAgencyBill(calPayRollTask.getCalPersons());
        logger.info("反审批查询数据耗时：{}", (System.currentTimeMillis() - startTime));
        if(flag) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }
    }
}
