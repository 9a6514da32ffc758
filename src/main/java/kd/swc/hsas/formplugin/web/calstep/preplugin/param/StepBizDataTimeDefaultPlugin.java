/*
 * Prefills a list's common filter with the calculation task's period. It reads the task's
 * startdate and enddate and chooses which filter field receives them from the list's bill form id.
 * The resulting field-to-range map is stored as the defaultCommonFilterMap custom parameter.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 非周期性业务数据、考勤业务数据汇总、考勤业务数据明细、社保数据、薪资发放明细的普通过滤默认取薪资核算周期
 */
public class StepBizDataTimeDefaultPlugin implements ICalStepCustomParamPlugin  {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        Map<String,List<Object>> defaultCommonFilterMap=new HashMap<>(16);
        // The cast to ListShowParameter is needed because the bill form id comes from the list
        // parameter, so this code assumes the step opens a list.
        ListShowParameter param = (ListShowParameter)args.getParameter();

        //核算周期
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject payroll_task_obj = calTaskHelper.queryOriginalOne("startdate,enddate", new QFilter("id", "=",args.getCalTaskId()).toArray());
        Date startDate=payroll_task_obj.getDate("startdate");
        Date enddate=payroll_task_obj.getDate("enddate");

        //普通过滤字段“有效期”定制化过滤字段
        String billFormId = param.getBillFormId();
        // Each form puts the same range on its own date field: nonrecurring data on bsed, both
        // attendance forms on monthandyearoption, pay details on payrolldate and insurance data on
        // withholddate. Each value is a two-element list with the start first and the end second.
        if (SWCStringUtils.equals(billFormId, "hsas_nonrecurbizdata")) {
            defaultCommonFilterMap.put("bsed", Arrays.asList(startDate,enddate));
        }else if (SWCStringUtils.equals(billFormId, "hsas_attbizdatasummary")) {
            defaultCommonFilterMap.put("monthandyearoption", Arrays.asList(startDate,enddate));
        }else if (SWCStringUtils.equals(billFormId, "hsas_attbizdatadetail")) {
            defaultCommonFilterMap.put("monthandyearoption", Arrays.asList(startDate,enddate));
        }else if (SWCStringUtils.equals(billFormId, "hsas_paydetail")) {
            defaultCommonFilterMap.put("payrolldate", Arrays.asList(startDate,enddate));
        }else if (SWCStringUtils.equals(billFormId, "hsas_insurancedata")) {
            defaultCommonFilterMap.put("withholddate", Arrays.asList(startDate,enddate));
        }
        // For any other form id the map stays empty but is still set, so the custom parameter is
        // present on every call.
        param.setCustomParam("defaultCommonFilterMap",defaultCommonFilterMap);
    }
}
