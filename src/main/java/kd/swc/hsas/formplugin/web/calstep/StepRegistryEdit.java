/*
 * Edit form for registering a page as a calculation step. It keeps the "app" field in step with
 * the chosen entity's bizappid. It shows the filter tab only when the chosen entity is a bill type
 * and limits edits on preset records. The entity picker is redirected to a form tree list opened
 * on a fixed node. Binding, property changes and the F7 hook each apply the same visibility rule
 * for "filterap".
 */
package kd.swc.hsas.formplugin.web.calstep;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description: 无代码页面注册
 */
public class StepRegistryEdit extends SWCDataBaseEdit implements BeforeF7SelectListener{
    @Override
    public void initialize() {
        BasedataEdit entity = this.getControl("entity");
        entity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        String bizappid = getModel().getDataEntity().getString("entity.bizappid");
        // "app" is derived from the entity, so the changed flag is reset afterwards to keep the
        // form from counting as modified just by opening.
        getModel().setValue("app",bizappid);
        getModel().setDataChanged(false);
        boolean issyspreset = getModel().getDataEntity().getBoolean("issyspreset");
        if (issyspreset){
            // Preset records have the base info fieldset and "checkboxap" locked.
            this.getView().setEnable(Boolean.FALSE, "checkboxap","fs_baseinfo");
        }
        // The parameter tab is shown only for preset records, and hidden again whenever "parament"
        // has no rows.
        this.getView().setVisible(issyspreset, "paramap");
        if (SWCListUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("parament"))) {
            this.getView().setVisible(Boolean.FALSE, "paramap");
        }
        //通用单据则显示
        DynamicObject choosedPage= getModel().getDataEntity().getDynamicObject("entity");
        if(null != choosedPage){
            MainEntityType mainEntityType =  CalStepHelper.getEntityTypeByBillId(choosedPage.getString("number"));
            if (mainEntityType instanceof BillEntityType) {
                this.getView().setVisible(Boolean.TRUE, "filterap");
            }else{
                this.getView().setVisible(Boolean.FALSE, "filterap");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "entity"://页面注册
                DynamicObject choosedPage = (DynamicObject) e.getChangeSet()[0].getNewValue();

                // The tab is shown first, so clearing the entity leaves it visible and leaves
                // "app" at its previous value; only a non-null entity re-evaluates both.
                this.getView().setVisible(Boolean.TRUE, "filterap");
                //根据实体类型设置是否显示条件设置页签
                if (choosedPage != null) {
                    MainEntityType mainEntityType =  CalStepHelper.getEntityTypeByBillId(choosedPage.getString("number"));
                    getModel().setValue("app",choosedPage.getString("bizappid"));
                    if (mainEntityType instanceof BillEntityType) {
                        this.getView().setVisible(Boolean.TRUE, "filterap");
                    }else{
                        this.getView().setVisible(Boolean.FALSE, "filterap");
                    }
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "entity":
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // Replaces the default basedata list with the form tree list picker and passes a
                // fixed tree node id, so the list opens on that node.
                formShowParameter.setFormId("bos_devp_formtreelistf7");
                formShowParameter.setCaption(ResManager.loadKDString("通用表单选择", "StepRegistryEdit_1", "swc-hsas-formplugin", new Object[0]));
                formShowParameter.setCustomParam("nodeid", "/U+QDTL900//"); //通用表单
               break;
        }



    }
}
