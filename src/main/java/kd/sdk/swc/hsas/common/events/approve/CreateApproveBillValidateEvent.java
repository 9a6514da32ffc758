/*
 * Carries the result of extension validation before approval bills are created. The caller
 * supplies the selected tasks. Extensions either set cancel with an optional message or record a
 * failure reason for each task, and the caller reads both back.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 生成薪资审批单前的校验事件：所选核算任务（id、薪资核算组、组织、币别）；扩展可整体取消（可带提示），
 * 或按任务给出不通过的原因（核算任务ID -> 原因）。
 */
public class CreateApproveBillValidateEvent {
    private final DynamicObjectCollection calTasks;
    /**
     * Defaults to false and stays false unless an extension sets it.
     */
    private boolean cancel;
    private String errorMessage;
    /**
     * Starts empty with initial capacity 16 and has no setter, so extensions add entries directly
     * to the returned map. An empty map means no extension recorded a task failure.
     */
    private final Map<Long, String> validateResult = new HashMap<>(16);

    public CreateApproveBillValidateEvent(DynamicObjectCollection calTasks) {
        this.calTasks = calTasks;
    }

    public DynamicObjectCollection getCalTasks() {
        return calTasks;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Map<Long, String> getValidateResult() {
        return validateResult;
    }
}
