/*
 * Backs a confirmation dialog for calculating or rolling back payroll calculation records.
 * afterBindData builds an HTML summary from counts. For a calculation it reads them from the first
 * valid task's operation parameters; when isCancel is true it reads them from the show parameters
 * instead. Before donothing_cancelcal runs, beforeDoOperation checks the rollback permission. It
 * then checks each task for a rollback mutex or a record still in process, and cancels the
 * operation on the first failure. If the operation goes through, afterDoOperation sends a success
 * result to the parent and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.formplugin.web.guide.CalCalPersonFormPlugin;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 前端：弹出二次确认框
 */
public class CalConfirmPlugin extends CalCalPersonFormPlugin {
    private static final String DESCRIPTION = "description";

    private static final String BTN_OK = "btnok";

    private static final String BTN_CAL = "btn_cal";

    /**
     * Permission item passed to hasPerm together with the hsas_calperson entity in checkCalPerms.
     */
    private static final String CANCELCAL_PERMID = "21DOBGWY42LE";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Only the rollback operation is guarded; other operation keys pass through unchanged.
        if (SWCStringUtils.equals(operate.getOperateKey(), "donothing_cancelcal")) {
            // 校验计算回滚功能权限
            if (!this.checkCalPerms()) {
                args.setCancel(true);
                return;
            }
            // 如所选任务有计算回滚中则不允许回滚
            if (!this.checkIsCancelCaling()) {
                args.setCancel(true);
                return;
            }
        }
    }

    // 是否在计算回滚中
    private boolean checkIsCancelCaling() {
        // Stops at the first task that fails checkTaskIsMutex and releases that task's CANCEL_CAL
        // lock under the hsas_calpayrolltask entity; later tasks are not examined, and an empty
        // list returns true.
        CalPayRollTaskContext context = this.getCalPayRollTaskContext();
        List<CalPayRollTask> taskList = context.getValidDatas();
        for (CalPayRollTask task : taskList) {
            if (!checkTaskIsMutex(task)) {
                // 释放任务互斥锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(task.getCalPayRollTaskId()),
                        CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
                return  false;
            }
        }
        return true;
    }

    /**
     * Returns false and shows an error notification in three cases. If checkCalPayRollTaskIsMutex
     * returns a non-empty message, that message is shown. If checkIsHasCalingRecord reports a
     * record for the task with argument 2, the localized text is shown with the task number in
     * place of %s. If either call throws, the exception message is shown.
     */
    private boolean checkTaskIsMutex(CalPayRollTask calPayRollTask){
        String errMsg = ResManager.loadKDString("%s正在回滚中，请稍候。", "CalPersonCalOperateList_12", "swc-hsas-formplugin");
        String mutex = null;
        try {
            mutex = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.CANCEL_CAL);
            if (SWCStringUtils.isNotEmpty(mutex)) {
                getView().showErrorNotification(mutex);
                return false;
            }
            // 再校验是否有计算回滚中的记录
            if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "2", null)) {
                getView().showErrorNotification(String.format(Locale.ROOT, errMsg, calPayRollTask.getNumber()));
                return false;
            }
            return true;
        }catch (Exception e){
            getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // isCancel must arrive as the string true; in rollback mode the calculate button and the
        // result-check controls are hidden, and the rollback summary replaces the calculation one.
        if (SWCStringUtils.equals(String.valueOf(true), (String) parameter.getCustomParam("isCancel"))) {
            this.getView().setVisible(false, new String[] {BTN_CAL, "resultcheck", "labelap2"});
            this.displayCancelCalConfirm(parameter);
            return;
        }

        // 任务类型为1时禁用结果校验
        String taskType = (String)parameter.getCustomParam("taskType");
        if (SWCStringUtils.equals("1", taskType)) {
            this.getView().setEnable(false, new String[] {"resultcheck", "labelap2"});
        }

        CalPayRollTaskContext context = this.getCalPayRollTaskContext();

        List<CalPayRollTask> calPayRollTasks = context.getValidDatas();
        // 默认拿到第一个
        CalPayRollTask task = calPayRollTasks.get(0);

        Map<String, String> failureInfo = task.getOperationParam();
        this.getView().setVisible(Boolean.FALSE, new String[] {BTN_OK});
        // The operation parameters must hold totalCount, unCalCount, calCount and salaryItemCount
        // as decimal strings; Integer.valueOf throws NumberFormatException otherwise, including
        // when a key is missing.
        Integer totalCount = Integer.valueOf(failureInfo.get("totalCount"));
        Integer unCalCount = Integer.valueOf(failureInfo.get("unCalCount"));
        Integer calCount = Integer.valueOf(failureInfo.get("calCount"));
        Integer salaryItemCount = Integer.valueOf(failureInfo.get("salaryItemCount"));

        Html desc = (Html) this.getView().getControl(DESCRIPTION);
        String msg1 = ResManager.loadKDString("无法进行计算：共选中{0}条核算记录，其中{1}条“已审核”或“回滚失败”。", "CalConfirmPlugin_1", "swc-hsas-formplugin");
        // MessageFormat fills {0} and {1} in order, so totalCount 10 and unCalCount 3 read as 10
        // selected and 3 blocked; msg2 uses %s instead so that calCount can be inserted as a blue
        // span.
        String msg1html = MessageFormat.format(msg1, totalCount, unCalCount);
        String msg2 = ResManager.loadKDString("可计算的共%s条核算记录。", "CalConfirmPlugin_4", "swc-hsas-formplugin");
        String numberMsg = "<span style='color:blue'>" + calCount + "</span>";
        String msg2html = String.format(Locale.ROOT, msg2, numberMsg);
        String msg3 = ResManager.loadKDString("涉及{0}个核算人员，{1}个薪资档案，{2}个薪酬项目。", "CalConfirmPlugin_2", "swc-hsas-formplugin");
        // calCount fills both the person and the salary-file slot, and salaryItemCount fills the
        // item slot.
        String msg3html = MessageFormat.format(msg3, calCount, calCount, salaryItemCount);
        String msg4 = ResManager.loadKDString("如需继续请点“开始计算”。", "CalConfirmPlugin_3", "swc-hsas-formplugin");
        String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;'>";
        String endDiv = "</span></div>";
        // Four sentences, each wrapped in the same indented div, become the content of the
        // description Html control.
        String msg5htll = startDiv + msg1html + endDiv + startDiv + msg2html + endDiv + startDiv + msg3html + endDiv + startDiv + msg4 + endDiv;
        desc.setConent(msg5htll);
    }

    private void displayCancelCalConfirm(FormShowParameter parameter) {
        // personCount, salaryFileCount, cancelCalCount and failCount arrive as strings and are
        // parsed, while salaryItemCount must already be an Integer.
        Integer personCount = Integer.valueOf((String) parameter.getCustomParam("personCount"));
        Integer salaryFileCount = Integer.valueOf((String) parameter.getCustomParam("salaryFileCount"));
        Integer salaryItemCount = (Integer) parameter.getCustomParam("salaryItemCount");
        Integer cancelCalCount = Integer.valueOf((String) parameter.getCustomParam("cancelCalCount"));
        Integer failCount = Integer.valueOf((String) parameter.getCustomParam("failCount"));
        // The selected total is the rollable count plus the failing count: 7 rollable and 3
        // failing give 10 in the first sentence.
        Integer count = cancelCalCount + failCount;

        String msg1 = ResManager.loadKDString("本次计算回滚共选中{0}条核算记录", "CalConfirmPlugin_15", "swc-hsas-formplugin");
        msg1 = MessageFormat.format(msg1, count);
        String msg2 = ResManager.loadKDString("其中{0}条记录正在处理中/未计算/已审核，无法计算回滚。", "CalConfirmPlugin_7", "swc-hsas-formplugin");
        msg2 = MessageFormat.format(msg2, failCount);
        String msg3 = ResManager.loadKDString("可计算回滚的共{0}条核算记录。", "CalConfirmPlugin_9", "swc-hsas-formplugin");
        msg3 = MessageFormat.format(msg3, cancelCalCount);
        String msg4 = ResManager.loadKDString("涉及{0}个核算人员，{1}个薪资档案，{2}个薪酬项目。", "CalConfirmPlugin_10", "swc-hsas-formplugin");
        msg4 = MessageFormat.format(msg4, personCount, salaryFileCount, salaryItemCount);
        String msg5 = ResManager.loadKDString("如需继续请点“计算回滚”。", "CalConfirmPlugin_11", "swc-hsas-formplugin");

        Html desc = (Html) this.getView().getControl(DESCRIPTION);
        String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;'>";
        String endDiv = "</span></div>";
        StringBuilder desData = new StringBuilder();
        // A full-width comma ends the first sentence inside its div, before the closing tags.
        desData.append(startDiv).append(msg1).append('，').append(endDiv).append(startDiv).append(msg2).append(endDiv)
            .append(startDiv).append(msg3).append(endDiv).append(startDiv).append(msg4).append(endDiv).append(startDiv)
            .append(msg5).append(endDiv);
        desc.setConent(desData.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        FormOperate operate = (FormOperate) arg.getSource();
        // For the rollback operation, the parent receives result set to success and the dialog
        // closes.
        if (SWCStringUtils.equals(operate.getOperateKey(), "donothing_cancelcal")) {
            Map<String, Object> resultMap = new HashMap<String, Object>(1);
            resultMap.put("result", "success");
            this.getView().returnDataToParent(resultMap);

            this.getView().close();
        }
    }

    private boolean checkCalPerms() {
        // On a missing permission the user sees a localized notification, and the caller cancels
        // the operation.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", CANCELCAL_PERMID);
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“计算回滚”权限，请联系管理员。", "CalConfirmPlugin_16", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

}
