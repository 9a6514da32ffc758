/*
 * Calculates and cancels the calculation of the selected payroll calculation tasks from the task
 * list. The tasks pass the checks of AbstractCalPayRollTaskList, then every valid task goes to the
 * calculation dialog (hsas_caltaskconfirm) or the cancel-calculation dialog
 * (hsas_cancelcaltaskconfirm), which read the task context from this list's page cache. A
 * calculation that returns a cache UUID opens the calculation check wait; its close shows the
 * error or the certificate check result. A dialog closed without running releases the task locks.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪资核算任务列表：计算、撤销计算
 */
public class CalPayrollTaskCalList extends AbstractCalPayRollTaskList {

    /** 计算确认弹窗 */
    private static final String FORM_CAL_CONFIRM = "hsas_caltaskconfirm";

    /** 撤销计算确认弹窗 */
    private static final String FORM_CANCEL_CAL_CONFIRM = "hsas_cancelcaltaskconfirm";

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        return Arrays.asList(CalPersonOperationEnum.OP_CAL, CalPersonOperationEnum.CANCEL_CAL);
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_calperson",
            calPersonOperationEnum.getPermission());
    }

    /**
     * 通过校验的任务都进入确认弹窗，由弹窗列出可计算、可撤销计算的核算人员。
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
    }

    /**
     * 打开计算或撤销计算确认弹窗，弹窗从本页面缓存读取任务上下文。
     */
    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        String formId = CalPersonOperationEnum.OP_CAL == calPersonOperationEnum ? FORM_CAL_CONFIRM : FORM_CANCEL_CAL_CONFIRM;
        FormShowParameter parameter = CalPayRollTaskCalHelper.getModalFormShowParameter(formId);
        parameter.setCloseCallBack(new CloseCallBack(this, formId));
        getView().showForm(parameter);
    }

    /**
     * 确认弹窗、计算校验等待页关闭后：未执行即关闭或没有发起计算时释放任务锁，刷新列表。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (FORM_CAL_CONFIRM.equals(actionId) || FORM_CANCEL_CAL_CONFIRM.equals(actionId)
            || CalPayRollTaskCalHelper.FORM_CAL_CHECK_WAIT.equals(actionId)) {
            if (CalPayRollTaskCalHelper.afterCalClosed(this, getView(), event)) {
                releaseDistributedLock();
            }
            getView().invokeOperation("refresh");
        }
    }
}
