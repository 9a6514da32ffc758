/*
 * Adjusts a calculation-mode confirmation dialog to the state counts of the first valid task. For
 * each state whose count is zero, it sets the model field to 0 and hides the control of the same
 * name. It hides panel flexpanelap3 when the task's handleProration is 0, and disables the
 * result-check controls when the taskType custom parameter is 1.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.formplugin.web.guide.CalCalPersonFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 前端：弹出二次确认框，调整按钮逻辑
 */
public class CalModeConfirmPlugin extends CalCalPersonFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取计算任务参数
        CalPayRollTaskContext context = this.getCalPayRollTaskContext();
        List<CalPayRollTask> calPayRollTasks = context.getValidDatas();
        // 默认拿到第一个
        CalPayRollTask task = calPayRollTasks.get(0);

        Map<String, String> failureInfo = task.getOperationParam();
        // All four counts must be present as decimal strings, or Integer.valueOf throws.
        Integer unCalCount = Integer.valueOf(failureInfo.get("uncalstate"));
        Integer partialCaledCount = Integer.valueOf(failureInfo.get("partialcaledstate"));
        Integer errorCount = Integer.valueOf(failureInfo.get("errorstate"));
        Integer caledCount = Integer.valueOf(failureInfo.get("caledstate"));

        StringBuilder sb = new StringBuilder();

        // Each state key names both a model field and a control, so the field is set to 0 before
        // the control of the same name is hidden.
        if (unCalCount == 0) {
            sb.append("uncalstate").append(',');
            this.getModel().setValue("uncalstate", "0");
        }
        if (partialCaledCount == 0) {
            sb.append("partialcaledstate").append(',');
            this.getModel().setValue("partialcaledstate", "0");
        }
        if (errorCount == 0) {
            sb.append("errorstate").append(',');
            this.getModel().setValue("errorstate", "0");
        }
        if (caledCount == 0) {
            sb.append("caledstate").append(',');
            this.getModel().setValue("caledstate", "0");
        }

        if (sb.length() > 0) {
            // 将最后一个','去掉
            String idStr = sb.substring(0, sb.length() - 1);
            String[] ids = idStr.split(",");
            this.getView().setVisible(Boolean.FALSE, ids);
        }

        // 判断是否选是按比例处理还是不按比例处理
        if (SWCStringUtils.equals("0", task.getHandleProration())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap3"});
        }

        // 任务类型为1时禁用结果校验
        FormShowParameter parameter = getView().getFormShowParameter();
        String taskType = (String)parameter.getCustomParam("taskType");
        if (SWCStringUtils.equals("1", taskType)) {
            this.getView().setEnable(false, new String[] {"resultcheck", "labelap2", "labelap21"});
        }
    }
}
