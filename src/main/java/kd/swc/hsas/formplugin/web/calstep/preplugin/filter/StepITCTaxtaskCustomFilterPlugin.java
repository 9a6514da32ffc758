/*
 * Restricts tax tasks to those whose tax period date falls in the calendar month of the
 * calculation task's pay date.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomFilterPlugin;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateUtils;

/**
 * 核算任务发薪日期当月的个税期间
 */
public class StepITCTaxtaskCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEvent args) {
        Long calTaskId = args.getCalTaskId();

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("paydate", new QFilter[]{new QFilter("id", "=", calTaskId)});

        Date paydate = task.getDate("paydate");
        Date startDate = SWCDateUtils.firstDayOfMonth(paydate);
        // The time of day of each bound is replaced by the given string, so the whole first and
        // last day are covered. For example, a paydate of 15 April gives 1 April 00:00:00 to 30
        // April 23:59:59.
        startDate = HandleProrationHelper.replaceDateTime(startDate, "00:00:00");

        Date endDate = SWCDateUtils.lastDayOfMonth(paydate);
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");

        // This lower bound and the upper bound below are separate filters that together form an
        // inclusive range on taxperiod.perioddate.
        args.addFilter(new QFilter("taxperiod.perioddate", ">=", startDate));
        args.addFilter(new QFilter("taxperiod.perioddate", "<=", endDate));
    }
}
