/*
 * Keeps only records whose effectivedate to expirydate span overlaps the calculation task's
 * startdate to enddate period.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomFilterPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按核算周期过滤生效日期和失效日期
 */
public class StepHPDIBizDataCustomFilterPlugin implements ICalStepCustomFilterPlugin {

    @Override
    public void addCustomFilter(AddStepCustomFilterEvent args) {
        Long calTaskId=args.getCalTaskId();
        SWCDataServiceHelper calTKHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTK = calTKHelper.queryOriginalOne("startdate,enddate",new QFilter[]{new QFilter("id","=",calTaskId)});
        Date startdate=calTK.getDate("startdate");
        Date enddate=calTK.getDate("enddate");
        args.addFilter(new QFilter("effectivedate","<=",enddate));
        // A missing expirydate means open-ended. For example, for a March period a record
        // effective in February with no expiry passes, while one that expired in February fails
        // this test.
        args.addFilter(new  QFilter("expirydate",">=",startdate).or("expirydate","is null",null));
    }
}
