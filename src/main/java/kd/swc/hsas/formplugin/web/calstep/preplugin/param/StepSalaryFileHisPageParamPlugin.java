/*
 * Sets fixed custom params so the opened salary file list shows historical versions: the
 * hisinfolist flag, option showhisversion, a visible title, skipped filter-column control and no
 * default hyperlink on number.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.form.FormShowParameter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;

/**
 * 显示薪酬福利档案历史版本
 */
public class StepSalaryFileHisPageParamPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        FormShowParameter parameter = args.getParameter();
        parameter.setCustomParam("hisinfolist","hisinfolist");
        parameter.setCustomParam("skipFilterColumnsControl","true");
        parameter.setCustomParam("notOpenDefaultHyperLink","number");
        parameter.setCustomParam("isShowTitle","true");
        parameter.setCustomParam("option","showhisversion");
    }
}
