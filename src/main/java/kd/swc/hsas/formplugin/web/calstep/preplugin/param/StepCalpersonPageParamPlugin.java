/*
 * Configures the calculation person list by passing the task id, the task's info map and the list
 * show parameter to CalPayrollTaskHelper.addCalPersonCustomParam.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;

/**
 * @Description 核算人员清单参数
 */
public class StepCalpersonPageParamPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        FormShowParameter parameter = args.getParameter();
        Long calTaskId = args.getCalTaskId();
        // The task info is fetched first because addCalPersonCustomParam takes it as an argument.
        Map<String, String> taskInfo = CalPayrollTaskHelper.getTaskInfo(calTaskId);
        CalPayrollTaskHelper.addCalPersonCustomParam(calTaskId,taskInfo,(ListShowParameter) parameter);
    }
}
