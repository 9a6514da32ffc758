package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEvent;

/**
 * 生成薪资审批单的扩展点。
 */
public interface ICreateApproveBillExtService {

    /**
     * 生成审批单前对所选核算任务的校验：不通过的任务写入 event.getValidateResult()，或取消整个操作。
     */
    default void doPreValidate(CreateApproveBillValidateEvent event) {
    }
}
