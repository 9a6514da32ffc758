/*
 * Creates a payroll calculation task on demand from a task creation template and reports each
 * outcome as a notification on the given view. manaulExcuteSch reads the template, finds the
 * payroll group's scene record that is effective today, and asks PayRollTaskService for the group
 * and scene versions. It then picks the period of that period type that contains today and saves
 * the task through PayRollTaskService.addPayrollTask. The saved task is reloaded to record that it
 * came from this template, and the list is refreshed. Any lookup that comes back empty ends the
 * method with an error message before anything is saved.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算任务新建模板：按模板手工生成当前期间的核算任务。
 */
public final class CalTaskNewTplHelper {

    private CalTaskNewTplHelper() {
    }

    /**
     * 按模板（hsas_caltasknewtpl）生成核算任务：取薪资核算组下该薪资方案今天生效的方案行，期间为方案期间类型下包含今天的期间。
     * 结果提示在 view 上并刷新列表。
     */
    public static void manaulExcuteSch(IFormView view, Object tplId) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(tplId);
        if (tpl == null) {
            view.showErrorNotification(ResManager.loadKDString("核算任务新建模板已被删除。", "CalTaskNewTplHelper_0", "swc-hsas-business"));
            return;
        }
        Date today = SWCDateTimeUtils.getDateWithoutMinTs(new Date());
        // An empty end date (bsled) is treated as open-ended, so a record that starts on or before
        // today and has no end still counts as effective.
        QFilter effective = new QFilter("bsed", "<=", today).and(new QFilter("bsled", ">=", today).or(new QFilter("bsled", "is null", null)));
        DynamicObject grpScene = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne("id", new QFilter("payrollgroup", "=", tpl.getLong("payrollgroup.id"))
            .and("payrollscene", "=", tpl.getLong("payrollscene.id")).and("enable", "=", "1").and(effective).toArray());
        // Anything other than a Map is treated as having no effective scene, including the null
        // given when no enabled, effective record exists. The map supplies periodtype for the
        // period lookup and the version ids that are copied into the task.
        Object info = grpScene == null ? null : PayRollTaskService.checkAndGetPayRollGroupInfo(grpScene.getLong("id"));
        if (!(info instanceof Map)) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("模板“{0}”的薪资核算组下没有生效的薪资方案“{1}”，无法生成核算任务。",
                "CalTaskNewTplHelper_1", "swc-hsas-business"), tpl.getString("name"), tpl.getString("payrollscene.name")));
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Long> sceneInfo = (Map<String, Long>) info;
        DynamicObject period = new SWCDataServiceHelper("hsas_calperiod").queryOne("id", new QFilter("periodtypeid", "=", sceneInfo.get("periodtype"))
            .and("startdate", "<=", today).and("enddate", ">=", today).toArray());
        if (period == null) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("模板“{0}”：没有包含今天的期间，无法生成核算任务。",
                "CalTaskNewTplHelper_2", "swc-hsas-business"), tpl.getString("name")));
            return;
        }
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("hsas_calpayrolltask");
        taskInfo.set("payrollgroup", tpl.getLong("payrollgroup.id"));
        taskInfo.set("payrollgroupv", sceneInfo.get("payrollgroupv"));
        taskInfo.set("payrollscene", sceneInfo.get("payrollscene"));
        taskInfo.set("payrollscenev", sceneInfo.get("payrollscenev"));
        taskInfo.set("callistviewv", sceneInfo.get("callistviewv"));
        taskInfo.set("period", period.getLong("id"));
        taskInfo.set("tasktype", tpl.getString("tasktype"));
        taskInfo.set("isautoaddperson", tpl.getBoolean("isautoaddperson"));
        taskInfo.set("description", tpl.getString("description"));
        // A non-null isSaveErrorMark means the save failed. SaveErrorField is then mapped to its
        // message through getFieldErrMsgWhenSaveMap(true), and no template link is written.
        Map<String, String> result = PayRollTaskService.createInstance().addPayrollTask(taskInfo);
        if (result.get("isSaveErrorMark") != null) {
            view.showErrorNotification(PayRollTaskService.getFieldErrMsgWhenSaveMap(true).get(result.get("SaveErrorField")));
            return;
        }
        // The returned id is a string and is converted to Long for the reload. The task is then
        // saved again with creation method code "3" and the template id.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(Long.valueOf(result.get("id")));
        task.set("tasknewmethod", "3");
        task.set("tasknewtplhis", tpl.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {task});
        view.showSuccessNotification(MessageFormat.format(ResManager.loadKDString("已按模板生成核算任务“{0}”。", "CalTaskNewTplHelper_3",
            "swc-hsas-business"), result.get("name")));
        view.invokeOperation("refresh");
    }
}
