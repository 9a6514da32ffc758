/*
 * Finds the tax files tied to the people in a calculation task and limits the list to them. It
 * first reads the task's hsas_calperson rows for their salary file ids. It then looks up the
 * hsas_salarytaxfilerel rows for those salary files and adds an id-in filter on the collected
 * taxfile ids.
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
 * 个税申报档案信息默认查询薪资核算人员关联的个税档案
 */
public class StepITCTaxfileCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEvent args) {
        Long calTaskId = args.getCalTaskId();

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calpersons = calPersonHelper.queryOriginalCollection("salaryfile.id", new QFilter[]{new QFilter("caltask", "=", calTaskId)});
        // The set removes repeats, so a salary file that appears on several person rows goes into
        // the second query once.
        Set<Long> salaryFileIds = calpersons.stream().map(calperson -> calperson.getLong("salaryfile.id")).collect(Collectors.toSet());

        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        DynamicObjectCollection rels = relHelper.queryOriginalCollection("taxfile", new QFilter("salaryfile", "in", salaryFileIds).toArray());
        // When one salary file relates to several tax files, all of their ids are kept.
        Set<Long> taxfileIds = rels.stream().map(rel -> rel.getLong("taxfile")).collect(Collectors.toSet());

        args.addFilter(new QFilter("id", "in", taxfileIds));
    }
}
