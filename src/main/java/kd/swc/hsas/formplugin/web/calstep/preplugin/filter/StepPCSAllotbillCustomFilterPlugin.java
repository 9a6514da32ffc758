/*
 * Limits the list to the cost allocation bills that the task's pcs_allotdetail rows point to. It
 * reads the details by caltask, collects their distinct allotbill ids into a set and adds an id-in
 * filter.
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
 * 默认查询成本分摊单信息
 */
public class StepPCSAllotbillCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEvent args) {
        Long calTaskId = args.getCalTaskId();

        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObjectCollection details = allotDetailHelper.queryOriginalCollection("allotbill", new QFilter[]{new QFilter("caltask", "=", calTaskId)});
        // allotbill is read as a long id, and repeats across detail rows collapse in the set.
        Set<Long> allotbills = details.stream().map(detail -> detail.getLong("allotbill")).collect(Collectors.toSet());

        args.addFilter(new QFilter("id", "in", allotbills));
    }
}
