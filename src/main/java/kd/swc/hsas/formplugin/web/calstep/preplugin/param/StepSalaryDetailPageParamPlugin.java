/*
 * Prepares the salary detail result page for a calculation task. It picks a result template for
 * the task's payroll group and caches the template id in an app cache keyed by the page id. It
 * also passes the task id and the page type as custom params.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资明细结果页面参数
 */
public class StepSalaryDetailPageParamPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        FormShowParameter parameter = args.getParameter();
        Long calTaskId=args.getCalTaskId();
        SalaryDetailResultListHelper resultListHelper = new SalaryDetailResultListHelper();
        Map<String, String> taskInfo = resultListHelper.getTaskInfoToMap(calTaskId);
        // 0 is what gets cached when the task has no payroll group or no template qualifies.
        Long tplId = 0L;
        String payrollgroup = taskInfo.get("payrollgroup");
        if(SWCStringUtils.isNotEmpty(payrollgroup)){
            // 获取当前薪资核算组下可用的薪资结果模板
            QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", Long.valueOf(payrollgroup));
            // A template qualifies when it is linked to the payroll group, starts on or before
            // today, has status C and is enabled.
            filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            SWCDataServiceHelper resultTplHelper=new SWCDataServiceHelper("hsas_calresulttpl");
            // Sorting by isdefault descending and then createtime descending makes the first row
            // the default template, or the most recently created one when there is no default.
            DynamicObject[] tpls = resultTplHelper.query("id,isdefault", new QFilter[]{filter}, "isdefault desc,createtime desc");
            if (tpls != null && tpls.length > 0) {
                tplId = tpls[0].getLong("id");
            }
        }
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = parameter.getPageId(); // 当前页面标识
        // 存储结果模板id
        appCache.put(pageId + "_calResultTplCache", tplId);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        parameter.setCustomParam("pageType", "salaryDetailResultPage");
    }
}
