/*
 * Opens the step's list with a filter that shows only rows whose iscurrentversion is "1".
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;

/**
 * @Description 默认当前版本
 */
public class StepCurrentversionParamsPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        ListShowParameter parameter = (ListShowParameter)args.getParameter();
        // The flag is matched as the string "1", whereas the social insurance history plugin
        // matches Boolean.FALSE.
        parameter.getListFilterParameter().setFilter(new QFilter("iscurrentversion","=","1"));
    }
}
