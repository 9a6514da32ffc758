/*
 * Shows the result page after a batch operation on payroll calculation tasks, using a task context
 * passed as a JSON custom parameter. During beforeBindData it picks which columns to show and
 * fills the task status combo. It then builds one entry row per task from counts kept in the
 * SWC_PAYROLL_TASK app cache, writes the summary HTML and an operation log, and toggles the
 * buttons. Failure and skip reasons are collected from the same cache. When the view closes, the
 * context is passed back to the parent unchanged, and one button opens the approval bill list for
 * bill numbers held in the parent's page cache.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Description 运算操作结果
 */
public class CalOperationResultPlugin extends AbstractFormPlugin {

    /**
     * Field and control keys on this form; CLOSE, SHOW_APPROVAL and BUTTON_AP are the buttons
     * toggled by setVisible.
     */
    private static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";
    private static final String CAL_TABLE_COUNT = "caltablecount";
    private static final String RESULT_HTML0 = "resulthtml0";
    private static final String RESULT_HTML1 = "resulthtml1";
    private static final String SUCCESS_COUNT = "successcount";
    private static final String FAIL_COUNT = "failcount";
    private static final String FAIL_HTML = "failhtml";
    private static final String CLOSE = "close";
    private static final String SHOW_APPROVAL = "showapproval";
    /**
     * Operation key that beforeDoOperation watches to open the approval bill list.
     */
    private static final String DONOTHING_SHOW_APPROVAL ="donothing_showapproval";

    private static final String BUTTON_AP = "buttonap";


    private static final String DONOTHING_CREAT_EAGENCY = "donothing_createagency";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The context must be present as the "calPayRollTaskContext" custom parameter; every later
        // step reads its valid tasks, trace id and operation.
        CalPayRollTaskContext calPayRollTaskContext = (CalPayRollTaskContext)SerializationUtils.fromJsonString((String)this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // Delete and abandon report per-task status, so the count columns are hidden; every other
        // operation reports record counts, so the status, person count and result columns are
        // hidden instead.
        if(calPersonOperationEnum == CalPersonOperationEnum.OP_DELETE||calPersonOperationEnum == CalPersonOperationEnum.OP_ABANDON){
            this.getView().setVisible(Boolean.FALSE, new String[]{"caltablecount", "successcount", "failcount"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"taskstatus", "personcount", "result"});
        }
        // The status combo gets its options before createEntry adds rows, so the taskstatus values
        // written into those rows have captions to show.
        setStatusItems();
        createEntry(calPayRollTaskContext);
        String traceId = calPayRollTaskContext.getTraceId();
        buildFailMessage(calPayRollTaskContext, traceId);

    }

    private void setStatusItems() {

        // Copies the taskstatus options from the hsas_calpayrolltask entity metadata onto the
        // control, using each item's name as the caption and its value as the stored value.
        MainEntityType caltaskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        ComboProp statusProperty = (ComboProp) caltaskType.getProperty("taskstatus");
        List<ValueMapItem> comboItems = statusProperty.getComboItems();
        ComboEdit caltaskstatusCtl = this.getControl("taskstatus");
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
            items.add(comboItem);
        }
        caltaskstatusCtl.setComboItems(items);

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the show-approval operation is handled here; any other operation key passes through
        // unchanged.
        if (SWCStringUtils.equals(DONOTHING_SHOW_APPROVAL, operateKey)) {
            jumpApproveBillDetail();
        }
    }

    private void jumpApproveBillDetail() {
        IFormView parentView = this.getView().getParentView();
        IPageCache pageCache = parentView.getPageCache();
        // The parent view is expected to have stored the bill numbers as a JSON list under
        // "approveBillNoList".
        List<String> approveBillNos = JSON.parseObject(pageCache.get("approveBillNoList"), List.class);
        // With no stored list, the method returns without opening anything and this view stays
        // open.
        if (approveBillNos == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_approvebill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        parameter.setListFilterParameter(listFilterParameter);
        // The bill numbers are passed as a custom parameter, not through the list filter, which
        // stays empty.
        parameter.setCustomParam("defaultApproveBillNo", approveBillNos);
        parentView.showForm(parameter);
        // The form is shown through the parent view, so the parent's actions are sent before this
        // view closes; otherwise the new tab would not open.
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Reads the same custom parameter again and returns it to the parent as JSON, so the
        // parent gets back the context it passed in.
        CalPayRollTaskContext calPayRollTaskContext = (CalPayRollTaskContext)SerializationUtils.fromJsonString((String)this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(calPayRollTaskContext));
    }

    private void createEntry(CalPayRollTaskContext calPayRollTaskContext) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        String traceId = calPayRollTaskContext.getTraceId();
        // The fields are registered in the same order as the values in each addRow call below:
        // name, calculated person count, success, fail, status, person count, result flag.
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME, new Object[0]);
        tableValueSetter.addField("caltablecount", new Object[0]);
        tableValueSetter.addField("successcount", new Object[0]);
        tableValueSetter.addField("failcount", new Object[0]);
        tableValueSetter.addField("taskstatus", new Object[0]);
        tableValueSetter.addField("personcount", new Object[0]);
        tableValueSetter.addField("result", new Object[0]);

        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // Sorts the tasks by number in descending order, so task B002 comes before B001; the entry
        // rows follow this order.
        validDatas = validDatas.stream().sorted((v1, v2) -> {// 根据number降序
            return v2.getNumber().compareTo(v1.getNumber());
        }).collect(Collectors.toList());

        int sumCount = 0;
        int sumSuccessCount = 0;
        int sumFailCount = 0;
        for (CalPayRollTask calPayRollTask : validDatas) {
            // The per-task map is keyed by "process", then the trace id, then the task id, and
            // holds successCount and failCount. A task with no cache entry gets no row and adds
            // nothing to the totals.
            HashMap<String, Integer> map = appCache.get("process" + traceId + calPayRollTask.getCalPayRollTaskId(), HashMap.class);
            if (map != null) {
                // The record total adds each task's calculated person count, not success plus
                // fail.
                sumCount += calPayRollTask.getCountCalPersons();
                sumSuccessCount += map.get("successCount").intValue();
                sumFailCount += map.get("failCount").intValue();

                // The result flag is "1" when this task's own success count is above zero; for
                // example, if the first row has 0 successes and the second has 2, the rows get "0"
                // and then "1".
                tableValueSetter.addRow(new Object[]{calPayRollTask.getName(), calPayRollTask.getCountCalPersons(), map.get("successCount"), map.get("failCount")
                        , calPayRollTask.getTaskStatus(),calPayRollTask.getCalpersoncount(),(map.get("successCount").intValue()>0)?"1":"0"});
            }

        }
        AbstractFormDataModel model =(AbstractFormDataModel) this.getModel();
        // All rows are created in a single batch call on the entryentity table.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // The totals go to the summary text and the button logic; buildFailMessage runs after this
        // in beforeBindData.
        buildResultMessage(calPayRollTaskContext,sumCount, sumSuccessCount, sumFailCount,calPersonOperationEnum);
        setVisible(calPersonOperationEnum,sumSuccessCount);


    }

    /**
     * 构建页面结果描述
     * @param calPayRollTaskContext
     * @param sumCount
     * @param sumSuccessCount
     * @param sumFailCount
     * @param calPersonOperationEnum
     */
    private void buildResultMessage(CalPayRollTaskContext calPayRollTaskContext, int sumCount, int sumSuccessCount, int sumFailCount,CalPersonOperationEnum calPersonOperationEnum) {
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        int countValidDatas = validDatas.size();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        int countInvalidDatas = invalidDatas.size();
        Html calHtml0 = this.getControl("resulthtml0");
        Html calHtml1 = this.getControl("resulthtml1");
        String operationName = calPersonOperationEnum.getOperationName();
        String calHtml0Str ="";
        // For every operation except creating approvals, the total counts valid and invalid tasks,
        // and the invalid ones are reported as skipped; with 3 valid and 2 invalid that reads
        // total 5, skipped 2.
        if(!CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)){
            calHtml0Str = MessageFormat.format(
                ResManager.loadKDString("{0}本次{1}任务总数 {2} 个，不符合{3}条件的 {4} 个，已跳过{5}。处理耗时{6}。{7}",
                    "CalOperationResultPlugin_2", "swc-hsas-formplugin", new Object[0]),
                "<span style='font-size:14px;color:#666666'>", operationName, countValidDatas + countInvalidDatas,
                operationName, countInvalidDatas, operationName, SWCDateTimeUtils.getConsumeTime(calPayRollTaskContext.getStartTime()),"</span>");
        }
        // Delete and abandon replace that text, using only the valid count as the total and a
        // fixed 0 for skipped tasks.
        if(CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum) ||CalPersonOperationEnum.OP_ABANDON.equals(calPersonOperationEnum)){
            calHtml0Str = MessageFormat.format(ResManager.loadKDString("{0}本次{1}任务总数 {2} 个，不符合{3}条件的 {4} 个，已跳过{5}。处理耗时{6}。{7}",
                "CalOperationResultPlugin_2", "swc-hsas-formplugin", new Object[0]),
                "<span style='font-size:14px;color:#666666'>", operationName, countValidDatas,
                operationName, 0, operationName, SWCDateTimeUtils.getConsumeTime(calPayRollTaskContext.getStartTime()),"</span>");
        }
        calHtml0.setConent(calHtml0Str);
        String calHtml1ResultStr ;
        // 已处理{任务数}个任务，共{核算记录数}条核算记录。{核算记录生成审批单成功数}条核算记录生成审批单，{核算记录生成审批单失败数}条核算记录生成审批单失败。
        if(CalPersonOperationEnum.OP_CREATEAPPROVE == calPersonOperationEnum){
            calHtml1ResultStr =  MessageFormat.format(ResManager.loadKDString("{0}已处理 {1} 个任务，共 {2} 条核算记录。{3} 条核算记录已成功生成审批单，{4} 条核算记录生成审批单失败。{5}",
                "CalOperationResultPlugin_5", "swc-hsas-formplugin", new Object[0]),
                "<span style='font-size:14px;color:#212121'>", countValidDatas, sumCount,
                "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>",
                "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>", "</span>");
            // The log text uses the same numbers as the screen text but without HTML spans; its
            // four placeholders take the task count, record total, successes and failures in that
            // order.
            MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge(
                "已处理 {0} 个任务，共 {1} 条核算记录。{2} 条核算记录已成功生成审批单，{3} 条核算记录生成审批单失败。",
                "CalOperationResultPlugin_8", "swc-hsas-formplugin");
            // The log is written against the parent view, with the operation key taken from the
            // enum.
            SWCOpLogServiceHelper.addOpLog(this.getView().getParentView(), calPersonOperationEnum.getOperationKey(), "",
                multiLangEnumBridge, new String[] {String.valueOf(countValidDatas),String.valueOf(sumCount),String.valueOf(sumSuccessCount),String.valueOf(sumFailCount)});
        }else{
            calHtml1ResultStr =  MessageFormat.format(ResManager.loadKDString("{0}已处理 {1} 个任务，共 {2} 条核算记录。{3}成功 {4} 条，{5}失败 {6} 条。{7}",
                "CalOperationResultPlugin_6", "swc-hsas-formplugin", new Object[0]),
                "<span style='font-size:14px;color:#212121'>", countValidDatas, sumCount, operationName,
                "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>", operationName,
                "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>", "</span>");
            // The general log form has six placeholders, and the operation name fills two of them,
            // matching the screen text.
            MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge("已处理 {0} 个任务，共 {1} 条核算记录。{2}成功 {3} 条，{4}失败 {5} 条。",
                "CalOperationResultPlugin_7", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView().getParentView(), calPersonOperationEnum.getOperationKey(), "",
                multiLangEnumBridge, new String[] {String.valueOf(countValidDatas),String.valueOf(sumCount),operationName,String.valueOf(sumSuccessCount),operationName,String.valueOf(sumFailCount)});
        }
        // 删除核算记录、放弃任务时
        if(CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum) ||CalPersonOperationEnum.OP_ABANDON.equals(calPersonOperationEnum)) {
            // 已处理{任务数}个任务。任务{操作名称}成功 {成功数}个，任务{操作名称}失败 {失败数}个
            calHtml1ResultStr = MessageFormat.format(
                ResManager.loadKDString("{0}已处理 {1} 个任务。任务{2}成功 {3} 个，任务{4}失败 {5} 个。{6}",
                    "CalOperationResultPlugin_11", "swc-hsas-formplugin", new Object[0]),
                "<span style='font-size:14px;color:#212121'>", countValidDatas, operationName, "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>", operationName, "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>", "</span>");
        }
        // The second HTML control always gets one of the texts built above.
        calHtml1.setConent(calHtml1ResultStr);
    }

    /**
     * 设置页面控制按钮显示隐藏
     * @param calPersonOperationEnum
     * @param sumSuccessCount
     */
    private  void  setVisible(CalPersonOperationEnum calPersonOperationEnum,int sumSuccessCount){
        //成功数小于等于0时，显示buttonap按钮，关闭和查看审批单按钮不显示
        if(CalPersonOperationEnum.OP_CREATEPAY.equals(calPersonOperationEnum)){
            if (sumSuccessCount <=  0) {
                this.getView().setVisible(Boolean.TRUE, new String[]{BUTTON_AP});
                this.getView().setVisible(Boolean.FALSE, new String[]{CLOSE,SHOW_APPROVAL});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{CLOSE});
                this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_APPROVAL,BUTTON_AP});
            }
        } else if(CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)){
          if(sumSuccessCount <=0){
              this.getView().setVisible(Boolean.TRUE, new String[]{BUTTON_AP});
              this.getView().setVisible(Boolean.FALSE, new String[]{CLOSE,SHOW_APPROVAL});
          }else{
              this.getView().setVisible(Boolean.TRUE, new String[]{CLOSE,SHOW_APPROVAL});
              this.getView().setVisible(Boolean.FALSE, new String[]{BUTTON_AP});
          }
        }else{
            // Other operations hide CLOSE and SHOW_APPROVAL and leave BUTTON_AP as it was.
            this.getView().setVisible(Boolean.FALSE, new String[]{CLOSE,SHOW_APPROVAL});
        }
    }

    /**
     * 构建失败描述文本
     * @param calPayRollTaskContext
     * @param traceId
     */
    private void buildFailMessage(CalPayRollTaskContext calPayRollTaskContext, String traceId) {
        // Failure reasons are read from the same app cache as the counts, under a different key
        // for each task.
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // A set is used, so a reason reported by several tasks is listed once; the listing order
        // is not fixed.
        Set<String> errorInfoSum = new HashSet<>(16);
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            // 加上CalPayrollTaskId
            Set<String> errorInfos = (HashSet<String>) appCache.get(traceId + '_' + validData.getCalPayRollTaskId() + "opfail", HashSet.class);
            if (errorInfos != null) {
                errorInfoSum.addAll(errorInfos);
            }
        }
        Html validateFailHtml = this.getControl("failhtml");
        StringBuilder desc = new StringBuilder();

        // The failure heading is added only when at least one reason was found, and the reasons
        // are then numbered from (1) upward; two reasons print as (1) and (2).
        if (errorInfoSum.size() > 0) {
            String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px'>";
            String endDiv = "</span></div>";
            desc.append(startDiv).append(ResManager.loadKDString("失败原因：", "CalOperationResultPlugin_0", "swc-hsas-formplugin", new Object[0])).append(endDiv);
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;color:#666666'>";
            int i = 1;
            for (String errorInfo : errorInfoSum) {
                desc.append(startDiv).append(String.format(Locale.ROOT, "（%s）", Integer.valueOf(i++))).append(errorInfo).append(endDiv);
            }
        }
        Set<String> validateCauseOfFailure = calPayRollTaskContext.getValidateCauseOfFailure();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();

        //删除或者放弃没有跳过原因
        if(validateCauseOfFailure.size()>0&&(!CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum))&&(!CalPersonOperationEnum.OP_ABANDON.equals(calPersonOperationEnum))){
            String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px'>";
            String endDiv = "</span></div>";
            desc.append(startDiv).append(ResManager.loadKDString("跳过原因：", "CalOperationResultPlugin_1", "swc-hsas-formplugin", new Object[0])).append(endDiv);
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;color:#666666'>";

            int i = 1;
            for (String validateMessage : validateCauseOfFailure) {
                desc.append(startDiv).append(String.format(Locale.ROOT, "（%s）", Integer.valueOf(i++))).append(validateMessage).append(endDiv);
            }
        }

        // The fail HTML control is set only when at least one section was built; otherwise it
        // keeps whatever it already showed.
        if (SWCStringUtils.isNotEmpty(desc.toString())) {
            validateFailHtml.setConent(desc.toString());
        }
    }

}
