/*
 * Opens follow-up result pages for a payroll calculation task, using the custom parameters this
 * form was opened with. The before-operation hook sends the calc-result key to template resolution
 * and sends the proration and retro keys to one shared list opener. Template resolution opens the
 * detail page directly when zero or one template applies. Otherwise it shows a template picker,
 * and that picker's close callback reopens the detail page with the chosen template. Every path
 * reads the task id from the "payrolltaskdataid" custom parameter.
 */
package kd.swc.hsas.formplugin.web.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description: 薪酬引擎结果Form
 */
public class HSASCalResultDetailPlugin extends SWCDataBaseEdit {

    /**
     * Runs the base handling first, then branches on the operate key. Any other key gets no extra
     * action, and the operation itself is never cancelled here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_viewcalresult")) {
            openCalResultTplPage(args);
        } else if ("donothing_viewprorationresult".equals(optKey)) {
            opeanProrationResultPage(optKey);
        } else if ("donothing_viewretroresult".equals(optKey)) {
            opeanProrationResultPage(optKey);
        }
    }

    /**
     * 打开追补算结果查看页面
     */
    private void opeanProrationResultPage(String operateKey) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calTaskId = (Long) parameter.getCustomParam("payrolltaskdataid");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_prorationresult");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Copies the task context one key at a time (task number and id, org, period, rule, scene,
        // times, status, country) so the opened list works on the same task as this form.
        showParameter.setCustomParam("payrolltaskdatanumber",
            parameter.getCustomParam("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", parameter.getCustomParam("payrolltaskdataid"));
        showParameter.setCustomParam("org", parameter.getCustomParam("org"));
        showParameter.setCustomParam("name", parameter.getCustomParam("name"));
        showParameter.setCustomParam("startdate", parameter.getCustomParam("startdate"));
        showParameter.setCustomParam("enddate", parameter.getCustomParam("enddate"));
        showParameter.setCustomParam("calListViewVid", parameter.getCustomParam("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", parameter.getCustomParam("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", parameter.getCustomParam("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", parameter.getCustomParam("payrolldate"));
        showParameter.setCustomParam("calTaskType", parameter.getCustomParam("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", parameter.getCustomParam("payRollSceneVId"));
        showParameter.setCustomParam("calPeriodId", parameter.getCustomParam("calPeriodId"));
        showParameter.setCustomParam("calRuleId", parameter.getCustomParam("calRuleId"));
        showParameter.setCustomParam("calRuleVId", parameter.getCustomParam("calRuleVId"));
        showParameter.setCustomParam("calTimes", parameter.getCustomParam("calTimes"));
        showParameter.setCustomParam("orgName", parameter.getCustomParam("orgName"));
        showParameter.setCustomParam("taskstatus", parameter.getCustomParam("taskstatus"));
        showParameter.setCustomParam("countryId", parameter.getCustomParam("countryId"));
        // Records which operation opened the list, so the list page can tell a proration view from
        // a retro view.
        showParameter.setCustomParam("pageFromOperateKey", operateKey);
        //来自追算、补算缓存存储不同 都缓存一份
        String pageType = null;
        // Only the retro view sets a caption and loads the retro configuration and amount
        // precision; the proration view keeps the default caption.
        if ("donothing_viewretroresult".equals(operateKey)) {
            showParameter.setCaption(ResManager.loadKDString("回溯明细结果", "HSASCalResultDetailPlugin_0", "swc-hsas-formplugin"));
            this.setCalTaskInfoParam(calTaskId, showParameter);
            pageType = "retro";
        } else {
            pageType = "proration";
        }
        // The page id joins this page's id, the page type and the task id. For example, page "P1"
        // with task 1001 gives "P1retro1001" or "P1proration1001", so the two views of one task
        // get separate page ids, while repeating the same view for the same task reuses its id.
        showParameter.setPageId(this.getView().getPageId() + pageType +  calTaskId);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads one task record by id and fetches only the retro configuration id and currency amount
     * precision, both reached through the task's payroll group version.
     */
    private void setCalTaskInfoParam(Long calTaskId, ListShowParameter showParameter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = helper.queryOriginalOne("id,payrollgroupv.retrocfg.id,payrollgroupv.currency.amtprecision", calTaskId);
        // Precision stays 0 when no task is found, so "amtPrecision" is always passed to the list.
        int amtPrecision = 0;
        if (calTask != null) {
            Long retroCfgId = (Long) calTask.getLong("payrollgroupv.retrocfg.id");
            amtPrecision = calTask.getInt("payrollgroupv.currency.amtprecision");
            // A zero id is treated as having no retro configuration, and "retroCfgId" is then left
            // unset.
            if (retroCfgId != null && retroCfgId != 0) {
                showParameter.setCustomParam("retroCfgId", retroCfgId);
            }
        }
        showParameter.setCustomParam("amtPrecision", amtPrecision);
    }

    /**
     * 打开计算结果查看页面
     */
    private void openCalResultTplPage(BeforeDoOperationEventArgs args) {
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
        //没有结果模板时按模板ID 0 直接打开结果页面
        if (calResultTplInfos == null || calResultTplInfos.size() == 0) {
            Long calResultTplId = 0L;
            this.openCalResultPage(calResultTplId);
            return;
        }
        // With exactly one template, its id is opened directly; if that row is empty, nothing is
        // opened.
        if (calResultTplInfos.size() == 1) {
            DynamicObject firstObj = calResultTplInfos.get(0);
            if (SWCObjectUtils.isEmpty(firstObj)) {
                return;
            }
            Long calResultTplId = (Long) firstObj.getLong("id");
            this.openCalResultPage(calResultTplId);
        } else {
            // With several templates, the helper builds a picker list. If it returns none, the
            // code falls back to template 0, the same as the no-template case.
            ListShowParameter listShowParameter = SalaryDetailResultListHelper.openCalResultTplPage(calTaskId, calResultTplInfos);
            if (listShowParameter == null) {
                Long calResultTplId = 0L;
                this.openCalResultPage(calResultTplId);
                return;
            }
            // This action id links the picker's close to closedCallBack, which opens the detail
            // page for the selected template.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "closecaldetailpage"));
            this.getView().showForm(listShowParameter);
        }
    }

    private void openCalResultPage(Long calResultTplId) {
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The helper builds the detail page from the template id, the task id and this page's id.
        // A null result means nothing is shown.
        FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId, this.getView().getPageId());
        if (formShowParameter == null) {
            return;
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        // Only the picker's callback is handled. A cancelled or empty selection opens nothing, and
        // only the first selected row is used, with its primary key taken as the template id.
        if (SWCStringUtils.equals(actId, "closecaldetailpage")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            this.openCalResultPage(calResultTplId);
        }
    }
}
