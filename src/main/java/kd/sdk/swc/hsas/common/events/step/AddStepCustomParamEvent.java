/*
 * Gives a step-page parameter plugin the show parameter and task id before the page opens. It
 * returns a cancel flag and a message to the caller.
 */
package kd.sdk.swc.hsas.common.events.step;

import kd.bos.form.FormShowParameter;

/**
 * 算发薪向导步骤页面打开前的自定义参数事件：插件可改写打开参数，或取消打开并给出提示。
 */
public class AddStepCustomParamEvent {
    /**
     * Only the reference is final. The show parameter itself is mutable, so a plugin changes how
     * the page opens by calling its setters.
     */
    private final FormShowParameter parameter;
    private final Long calTaskId;
    /**
     * False unless a plugin sets it. errMsg goes with it as the reason.
     */
    private boolean cancel;
    private String errMsg;

    public AddStepCustomParamEvent(FormShowParameter parameter, Long calTaskId) {
        this.parameter = parameter;
        this.calTaskId = calTaskId;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
