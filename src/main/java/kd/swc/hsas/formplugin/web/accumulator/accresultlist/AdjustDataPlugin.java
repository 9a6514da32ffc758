/*
 * Backs a dialog for adjusting one accumulated result value. When the form binds, it applies the
 * caller-supplied decimal scale to the old and new value fields and shows the old value. When the
 * user confirms, it checks that a new value was entered and passes it, together with the caller's
 * ids, to AccResultCheckService. On success it refreshes the parent view and closes; otherwise the
 * service's message is shown and the dialog stays open.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.accumulator.AccResultCheckService;

/**
 * @Description 调整数据
 *
 */
public class AdjustDataPlugin extends AbstractFormPlugin {

    public static final String DONOTHING_OK = "donothing_ok";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        BigDecimal oldValue = (BigDecimal)parameter.getCustomParam("resultValue");
        Integer scale = (Integer)parameter.getCustomParam("scale");
        HashMap<String, Object> mapHead = Maps.newHashMap();
        HashMap<String, Object> map = Maps.newHashMap();
        map.put("sc", scale);
        mapHead.put("item", map);
        // The same "sc" scale is applied to both fields, so the old and new values display with
        // the same number of decimals.
        this.getView().updateControlMetadata("oldresultvalue", mapHead);
        this.getView().updateControlMetadata("newresultvalue", mapHead);
        this.getModel().setValue("oldresultvalue", oldValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (AdjustDataPlugin.DONOTHING_OK.equals(operate.getOperateKey())) {
            BigDecimal value = this.getModel().getDataEntity().getBigDecimal("newresultvalue");
            // An empty new value cancels the operation before any service call is made.
            if (value == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("调整后累加结果值不能为空。", "AdjustDataPlugin_0", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // The result id, employee, salary file and person index all come from the dialog's
            // show parameters; the salary file id arrives as a String and is parsed to a long.
            Long accResultId = (Long)parameter.getCustomParam("accResultId");
            Long employeeId = (Long)parameter.getCustomParam("employee");
            String salaryFileIdStr = (String)parameter.getCustomParam("salaryfile");
            Long personIndexId = (Long)parameter.getCustomParam("personindexid");
            Map<String, Long> personMap = new HashMap(2);
            personMap.put("employee", employeeId);
            personMap.put("salaryfile", Long.parseLong(salaryFileIdStr));
            AccResultCheckService checkService = new AccResultCheckService();
            try {
                // Any exception raised by this check-and-save call, including validation failures,
                // ends in the catch below.
                checkService.checkDataAndSave(accResultId, value, personIndexId, personMap);
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification(
                        ResManager.loadKDString("调整成功。", "AdjustDataPlugin_1", "swc-hsas-formplugin", new Object[0]));
                    parentView.invokeOperation("refresh");
                    // Pushes the notification and refresh queued on the parent view to the client
                    // before this dialog closes.
                    this.getView().sendFormAction(parentView);
                }
                this.getView().close();
            } catch (Exception ex) {
                this.getView().showTipNotification(ex.getMessage());
                // Cancelling keeps the dialog open with the entered value, so the user can correct
                // it and confirm again.
                args.setCancel(true);
                return;
            }
        }
    }
}
