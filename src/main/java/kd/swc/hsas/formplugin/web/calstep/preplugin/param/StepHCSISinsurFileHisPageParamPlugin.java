/*
 * Sets up a list that shows the non-current versions of the social insurance base settings. It
 * gives the list a localized caption, a filter on iscurrentversion being false, and custom params
 * for history-version display.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;

public class StepHCSISinsurFileHisPageParamPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        ListShowParameter parameter = (ListShowParameter)args.getParameter();
        //设置标题
        parameter.setCaption(ResManager.loadKDString("社保基数设置版本", "StepHCSISinsurFileHisPageParamPlugin_0", "swc-hsas-formplugin", new Object[0]));

        //设置过滤条件
        QFilter qFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        // The condition is appended to the existing QFilters list, so any filters already on the
        // parameter stay in force.
        parameter.getListFilterParameter().getQFilters().add(qFilter);

        parameter.setCustomParam("option", "showhisversion");
        parameter.setCustomParam("notOpenDefaultHyperLink", "number");

    }
}
