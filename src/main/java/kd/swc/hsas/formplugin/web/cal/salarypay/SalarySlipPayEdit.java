/*
 * Drives the standard salary slip release dialog. It preloads the default display scheme with its
 * title and end note, and validates the form when the release button runs. On success it hands the
 * scheme settings and custom dates back to the parent, closes, and records the release. Permission
 * checks, default dates and the close-time cancel result come from the shared parent plugin.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;

public class SalarySlipPayEdit extends SalarySlipPayPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //默认带入工资条显示方案
        DynamicObject viewObject = this.getSalarySlipView();
        if (viewObject != null) {
            this.getModel().setValue("salaryview", viewObject.get("id"));
            // Caption and remark are copied from the scheme's defaulttitle and autoendnote, so the
            // user starts with the scheme's wording.
            this.getModel().setValue("caption", viewObject.get("defaulttitle"));
            this.getModel().setValue("remark", viewObject.get("autoendnote"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (SalarySlipPayPlugin.KEY_SALARYVIEW.equals(name)) {
            DynamicObject salaryView = (DynamicObject) this.getModel().getValue(name);
            // Choosing another scheme lets the helper refill the dependent fields.
            PaySalarySlipHelper.setSalaryViewValue(this.getView(), this.getModel(), salaryView);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // super runs first, so the parent's data-permission check can cancel before checkValue is
        // consulted. checkValue then cancels on invalid input.
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case SalarySlipPayEdit.BTN_OK:
                if (!PaySalarySlipHelper.checkValue(this.getModel(), this.getView())) {
                    e.setCancel(true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (SalarySlipPayEdit.BTN_OK.equals(operateKey) && e.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            DynamicObject dyObj = this.getModel().getDataEntity();
            returnData.put("isOk", Boolean.TRUE);
            returnData.put(SalarySlipPayPlugin.CAL_SALARY_SLIP_VIEW, PaySalarySlipHelper.getCalSalarySlipViewDTO(dyObj));
            //自定义数据
            this.putCustomDatesToReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
            // The release record is saved after the parent has received the result and the view is
            // closed, reading from the model this plugin still holds.
            PaySalarySlipHelper.saveSalarySlipReleaseRecord(this.getModel());

        }
    }
}
