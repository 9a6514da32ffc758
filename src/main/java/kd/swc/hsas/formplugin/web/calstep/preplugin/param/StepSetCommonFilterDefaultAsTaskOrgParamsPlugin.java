/*
 * Sets the opened page's default organization to the calculation task's organization.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class StepSetCommonFilterDefaultAsTaskOrgParamsPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        FormShowParameter parameter = args.getParameter();

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only org.id is loaded, for the record matching the task id.
        DynamicObject task = taskHelper.queryOriginalOne("org.id", args.getCalTaskId());

        // The id is stored as a string inside an immutable one-element list, so an org id of 100
        // becomes ["100"].
        parameter.setCustomParam("defaultOrgs", Collections.singletonList(task.getString("org.id")));
    }
}
