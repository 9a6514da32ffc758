/*
 * Limits business data to rows whose validity range overlaps the calculation task's period, which
 * is read from the task's startdate and enddate.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomFilterPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 默认查询核算周期内有效的业务数据
 */
public class StepBizDataCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEvent args) {
        Long calTaskId=args.getCalTaskId();
        SWCDataServiceHelper calTKHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTK = calTKHelper.queryOriginalOne("startdate,enddate",new QFilter[]{new QFilter("id","=",calTaskId)});
        Date startdate=calTK.getDate("startdate");
        Date enddate=calTK.getDate("enddate");
        args.addFilter(new  QFilter("bsed","<=",enddate));
        // With the line above, this keeps rows whose bsed to bsled range overlaps the period. A
        // null bsled counts as open-ended, so such a row only needs bsed on or before enddate.
        args.addFilter(new  QFilter("bsled",">=",startdate).or("bsled","is null",null));
    }
}
