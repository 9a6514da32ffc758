/*
 * Drives the release dialog used when the data to release includes slips already withdrawn or
 * invalidated, which are then released again. It extends the shared salary slip release plugin
 * with a caption label that shows the chosen display scheme, plus a radio choice between the last
 * view and a new one. On a successful release it returns the scheme, the view choice and the
 * custom dates to the parent form, then closes.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;

public class SalarySlipManyBothEdit extends SalarySlipPayPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers a click listener for the release button, on top of the F7 listener the parent
        // adds.
        this.addClickListeners("donothing_release");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The scheme label starts hidden and is shown only once a default scheme is found below.
        this.getView().setVisible(Boolean.FALSE, "newviewlab");
        Label label = (Label) this.getControl("labelap");
        label.setText(ResManager.loadKDString("即将发布的数据中含有工资条已收回/已失效的数据，将进行重发。重发时：",
            "SalarySlipManyBothEdit_0", "swc-hsas-formplugin", new Object[0]));

        //默认带入工资条显示方案
        DynamicObject viewObject = this.getSalarySlipView();
        if (viewObject != null) {
            this.getModel().setValue("salaryview", viewObject.get("id"));
            this.getView().setVisible(Boolean.TRUE, "newviewlab");
            // The localized pattern holds one %s filled with the scheme name; Locale.ROOT keeps
            // the formatting independent of the user's locale.
            this.getModel().setValue("newviewlab", String.format(Locale.ROOT,
                ResManager.loadKDString("(显示方案：%s)", "SalarySlipManyBothEdit_1", "swc-hsas-formplugin", new Object[0]),
                viewObject.getString("name")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (SalarySlipPayPlugin.KEY_SALARYVIEW.equals(name)) {
            DynamicObject salaryView = (DynamicObject) this.getModel().getValue(name);
            // The helper fills the form from the newly chosen scheme before the label is
            // refreshed.
            PaySalarySlipHelper.setSalaryViewValue(this.getView(), this.getModel(), salaryView);

            String salaryViewName = this.getModel().getDataEntity().getString("salaryview.name");
            // Clearing the scheme hides the label, yet its text is still rewritten, and
            // String.format prints "null" when the name is null.
            this.getView().setVisible(salaryView != null, "newviewlab");
            this.getModel().setValue("newviewlab", String.format(Locale.ROOT,
                ResManager.loadKDString("(显示方案：%s)", "SalarySlipManyBothEdit_1", "swc-hsas-formplugin", new Object[0]),
                salaryViewName));

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // super is not called here, so the parent's data-permission check does not run in this
        // form; only checkValue decides whether the release proceeds.
        if (SalarySlipManyBothEdit.BTN_OK.equals(operateKey)
            && !PaySalarySlipHelper.checkValue(this.getModel(), this.getView())) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // super runs first and sets the isClose page-cache flag, so the close below does not also
        // send an isOk false result from beforeClosed.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (SalarySlipManyBothEdit.BTN_OK.equals(operateKey) && e.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            DynamicObject dyObj = this.getModel().getDataEntity();
            returnData.put("isOk", Boolean.TRUE);
            returnData.put(SalarySlipPayPlugin.CAL_SALARY_SLIP_VIEW, PaySalarySlipHelper.getCalSalarySlipViewDTO(dyObj));
            //视图
            String radioValue = this.getModel().getDataEntity().getString("radiogroupfield");
            // USE_VIEW is true only when the radio value equals USE_LAST_VIEW ("1"); any other
            // value, including "2", gives false.
            returnData.put(SalarySlipPayPlugin.USE_VIEW, SalarySlipPayPlugin.USE_LAST_VIEW.equals(radioValue));
            //自定义数据
            this.putCustomDatesToReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();

        }
    }
}
