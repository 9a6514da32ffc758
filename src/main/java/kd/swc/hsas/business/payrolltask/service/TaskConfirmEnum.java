/*
 * Asks for confirmation before saving a common payroll task when a task already exists for the
 * same payroll group, scheme and period. A form plugin gets its constant from getInstance and
 * calls confirmBeforeSave before saving; when that returns true, the plugin cancels the save. The
 * dialog's callback carries the constant name and reaches confirmCallBack, which sets a page-cache
 * flag and runs the save operation again. On that second run, confirmBeforeSave finds the flag,
 * clears it and lets the save through.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 保存核算任务前的二次确认：常规任务所在的薪资核算组、薪资方案和期间下已有核算任务时，确认后才创建下一次核算。
 * 每个表单一个确认：表单标识、保存操作。
 */
public enum TaskConfirmEnum {
    /** 核算任务编辑 */
    CAL_PAYROLL_TASK("hsas_calpayrolltask", "save"),
    /** 快速创建核算任务 */
    QUICK_CREATE("hsas_createcalpayrolltask", "donothing_ok");

    /**
     * Page-cache flag that is set by confirmCallBack and used up by the next confirmBeforeSave
     * call.
     */
    private static final String CONFIRMED = "taskConfirmed";

    private final String entityId;
    private final String saveOperation;

    TaskConfirmEnum(String entityId, String saveOperation) {
        this.entityId = entityId;
        this.saveOperation = saveOperation;
    }

    /**
     * 表单对应的确认；非常规任务（commonTask 为 false）或其他表单为 null。
     */
    public static TaskConfirmEnum getInstance(String entityId, boolean commonTask) {
        if (!commonTask) {
            return null;
        }
        for (TaskConfirmEnum value : values()) {
            if (value.entityId.equals(entityId)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 需要确认时弹出确认并返回 true（保存应取消）；已确认过或无需确认时返回 false。
     */
    public boolean confirmBeforeSave(AbstractFormPlugin plugin) {
        // Removing the flag here makes the following save attempt ask again.
        if ("true".equals(plugin.getPageCache().get(CONFIRMED))) {
            plugin.getPageCache().remove(CONFIRMED);
            return false;
        }
        DynamicObject taskInfo = plugin.getModel().getDataEntity();
        String calCount = PayRollTaskService.createInstance().getCalCount(taskInfo);
        // A count of "1" means this would be the first task, so there is nothing to confirm; a
        // null count also skips the dialog.
        if (calCount == null || "1".equals(calCount)) {
            return false;
        }
        String msg = MessageFormat.format(ResManager.loadKDString("当前薪资核算组、薪资方案和期间下已存在核算任务，是否继续创建第{0}次核算任务？",
            "TaskConfirmEnum_0", "swc-hsas-business"), calCount);
        // The constant name is the callback id, so confirmCallBack can find which save operation
        // to rerun.
        plugin.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(name()));
        return true;
    }

    /**
     * 确认（是）后的回调：记下已确认并再次保存。
     */
    public static void confirmCallBack(AbstractFormPlugin plugin, String callBackId) {
        // A callback id that matches no constant is ignored, and no flag is set.
        for (TaskConfirmEnum value : values()) {
            if (value.name().equals(callBackId)) {
                plugin.getPageCache().put(CONFIRMED, "true");
                plugin.getView().invokeOperation(value.saveOperation);
                return;
            }
        }
    }
}
