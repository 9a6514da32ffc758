/*
 * Narrows a calculation step's list to the agency pay bills linked from the task's pay detail
 * rows. It reads those rows by caltask, gathers their agencypaybill ids and adds an id-in filter
 * to the event.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomFilterPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 默认查询核算任务发放明细关联的代发单
 */
public class StepAgencypaybillCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEvent args) {
        Long calTaskId = args.getCalTaskId();

        SWCDataServiceHelper paydetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObjectCollection details = paydetailHelper.queryOriginalCollection("agencypaybill.id", new QFilter[]{new QFilter("caltask", "=", calTaskId)});
        // The set keeps each bill once when several detail rows point at the same bill.
        Set<Long> ids = details.stream().map(detail -> detail.getLong("agencypaybill.id")).collect(Collectors.toSet());

        args.addFilter(new QFilter("id", "in", ids));
    }
}
