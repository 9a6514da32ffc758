/*
 * Backs the payroll group edit form: it narrows the selection lists of the working plan, proration
 * rule and retro config fields by country or organisation, and shows, hides, requires or clears
 * the retro fields to match the current retro settings. The same retro layout logic runs when the
 * form loads and whenever the enable flag or date method changes. Save and confirmchange are
 * checked twice in order: the click handler rejects a previous-period count outside 1–36, and then
 * the operation handler pauses when the payroll scene entry is empty. In that case it shows a
 * confirm dialog, and the close callback reruns the operation with an isConfirm option so the
 * second pass goes through.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪资核算组编辑页面插件
 *
 */
public class PayrollGroupEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The base class registers its own listeners first; the casts below assume each key is a
        // BasedataEdit control on this form.
        super.registerListener(e);

        BasedataEdit workingPlanEdit = (BasedataEdit) getView().getControl("workingplan");
        // One listener instance serves all four fields, and beforeF7Select tells them apart by
        // property name.
        workingPlanEdit.addBeforeF7SelectListener(this);

        BasedataEdit countryEdit = (BasedataEdit) getView().getControl("country");
        countryEdit.addBeforeF7SelectListener(this);

        BasedataEdit prorationGenRuleEdit = (BasedataEdit) getView().getControl("prorationgenrule");
        prorationGenRuleEdit.addBeforeF7SelectListener(this);

        BasedataEdit retroCfg = (BasedataEdit) getView().getControl("retrocfg");
        retroCfg.addBeforeF7SelectListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // Names not listed here fall through with no effect.
        switch (propName) {
            // 是否启用补发或补发日期方式变化时，刷新补发相关字段
            case "isenableretro":
            case "retrodatemethod":
                // Passing false means hidden fields also lose their required flag and are cleared,
                // unlike at load time.
                initRetroField(false);
                break;
            case "country":
                // 国家变化，将工作日历、补发配置清空
                getModel().setValue("workingplan", null);
                getModel().setValue("retrocfg", null);
                break;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 页面加载时，补发相关字段可见性处理
        initRetroField(true);
    }


    /**
     * 补发相关字段的可见性与必录设置
     */
    private void initRetroField(boolean init) {
        // Reads the values already in the model, so during propertyChanged the new value is the
        // one used.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isEnableRetro = dataEntity.getBoolean("isenableretro");
        if (!isEnableRetro) {
            getView().setVisible(Boolean.FALSE, "retrodatemethod", "retrodate", "preperiodcount", "retrocfg");
            // At load, stored values are kept and only visibility changes; fields are cleared only
            // after a user edit.
            if (!init) {
                this.setFieldMustInput(false, "retrodatemethod", "retrodate", "preperiodcount", "retrocfg");
                cleanField("retrodatemethod", "retrodate", "preperiodcount", "retrocfg");
            }
        } else {
            getView().setVisible(Boolean.TRUE, "retrodatemethod", "retrocfg");
            setFieldMustInput(true, "retrodatemethod", "retrocfg");
            String retroDateMethod = dataEntity.getString("retrodatemethod");
            // With no method chosen, retrodate and preperiodcount keep their earlier visibility;
            // for example, enabling retro first shows only the method and retrocfg.
            if (SWCStringUtils.isEmpty(retroDateMethod)) {
                return;
            }
            // "1" shows retrodate as required and clears preperiodcount; any other non-empty
            // value, such as "2" which checkPrePeriod validates, does the reverse; these clears
            // run even when init is true.
            if (SWCStringUtils.equals("1", retroDateMethod)) {
                getView().setVisible(Boolean.FALSE, "preperiodcount");
                setFieldMustInput(false, "preperiodcount");
                getView().setVisible(Boolean.TRUE, "retrodate");
                setFieldMustInput(true, "retrodate");
                cleanField("preperiodcount");
            } else {
                getView().setVisible(Boolean.FALSE, "retrodate");
                setFieldMustInput(false, "retrodate");
                getView().setVisible(Boolean.TRUE, "preperiodcount");
                setFieldMustInput(true, "preperiodcount");
                cleanField("retrodate");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        switch (propertyName) {
            case "workingplan":
                // 工作日历的国家范围设置
                long country = getModel().getDataEntity().getLong("country.id");
                // An id of 0 means no country is selected, and the working plan list is then left
                // unfiltered.
                if (country != 0L) {
                    QFilter qFilter = new QFilter("countryid", "=", country);
                    ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                    param.getListFilterParameter().setFilter(qFilter);
                }
                break;
            case "prorationgenrule":
                this.addGenRuleFilter(event);
                break;
            case "retrocfg":
                long countryId = getModel().getDataEntity().getLong("country.id");
                // Unlike the working plan, the retro config cannot be picked without a country, so
                // the selection is cancelled with a tip.
                if (countryId == 0L) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先维护“国家/地区”。", "PayrollGroupEdit_10", "swc-hsas-formplugin", new Object[0]));
                    event.setCancel(true);
                    return;
                } else {
                    QFilter countryFilter = new QFilter("country.id", "=", countryId);
                    // Rows for the selected country match, and so does any row whose areatype is
                    // "1".
                    countryFilter.or("areatype", "=", "1");
                    ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                    param.getListFilterParameter().setFilter(countryFilter);
                }
                break;
        }


    }

    /**
     * Used alongside setVisible so that hidden fields are not left marked required; each key must
     * name a FieldEdit control.
     */
    private void setFieldMustInput(boolean mustInput, String... fields) {
        for (String field : fields) {
            FieldEdit fieldEdit = (FieldEdit) getControl(field);
            fieldEdit.setMustInput(mustInput);
        }
    }

    /**
     * Writes null into the model for each named field.
     */
    private void cleanField(String... fields) {
        for (String field : fields) {
            getModel().setValue(field, null);
        }
    }

    /**
     * 增加折算生成规则过滤条件
     *
     * @param event F7选择事件
     */
    private void addGenRuleFilter(BeforeF7SelectEvent event) {
        DynamicObject data = this.getModel().getDataEntity();
        // With no country selected the id is 0, so the filter compares country with 0.
        long countryId = data.getLong("country.id");
        QFilter f = new QFilter("country", "=", countryId);

        IBaseDataService baseDataService = getModel().getService(IBaseDataService.class);
        // The base data service builds the organisation filter for hsas_prorationgenrule from the
        // group's org.id.
        QFilter qFilter = baseDataService.getBaseDataFilter("hsas_prorationgenrule", data.getLong("org.id"));


        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(f);
        qFilters.add(qFilter);
        // Both filters are added to the list's existing QFilters, so they combine with those
        // already present.
        showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();

        // Cancelling here stops the click before the operation starts, so the empty-scene dialog
        // is never reached.
        switch (operationKey) {
            case "save":
            case "confirmchange":
                // For example, method "2" with count 0 or 40 fails, while method "1" passes
                // whatever the count.
                boolean check = this.checkPrePeriod();
                if (!check) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("前序期间个数只能是1-36。", "PayrollGroupEdit_8", "swc-hsas-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
        }

    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            // 保存时判断组下是否存在核算场景
            case "save":
            case "confirmchange":
                // The true argument requests the entity with its entries, so the payroll scene
                // collection can be checked.
                DynamicObjectCollection payrollColl = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("payrollsceneentry");
                // isConfirm is set to "1" only by the callbacks that rerun the operation, and that
                // is how the second pass skips the dialog.
                String isConfirm = operate.getOption().getVariableValue("isConfirm", "");
                // The dialog is skipped if another handler has already cancelled the operation.
                if (SWCListUtils.isEmpty(payrollColl) && SWCStringUtils.isEmpty(isConfirm) && !args.isCancel()) {
                    args.setCancel(true);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("hsbp_confirmdlg");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("head", ResManager.loadKDString("重要提醒", "PayrollGroupEdit_7", "swc-hsas-formplugin", new Object[0]));
                    parameter.setCustomParam("imageap", "/images/pc/emotion/pt_tyyj_168_96.png");
                    parameter.setCustomParam("ishidelabel", "1");
                    parameter.setCustomParam("message", ResManager.loadKDString("该薪资核算组中的薪资核算场景为空，需要在发起薪资核算前维护，否则无法计算。 是否继续保存？", "PayrollGroupEdit_9", "swc-hsas-formplugin", new Object[0]));
                    // The callback action id is the operate key, so closedCallBack knows which
                    // operation to rerun.
                    parameter.setCloseCallBack(new CloseCallBack(this, operate.getOperateKey()));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 校验前序期间个数是否填写正确
     */
    private boolean checkPrePeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String retroDateMethod = dataEntity.getString("retrodatemethod");
        Integer prePeriod = dataEntity.getInt("preperiodcount");
        // Only method "2" is checked, with 1 to 36 inclusive allowed.
        if (SWCStringUtils.equals("2", retroDateMethod)) {
            if (prePeriod < 1 || prePeriod > 36) {
                return false;
            }
        }
        return true;
    }

    /**
     * 确认框关闭后回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // Handles message boxes whose callback id is "save"; the dialog from beforeDoOperation
        // returns through closedCallBack.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "save":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isConfirm", "1");
                    this.getView().invokeOperation("save", option);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String callBackId = closedCallBackEvent.getActionId();
        switch (callBackId) {
            case "save":
            case "confirmchange":
                String returnData = (String) closedCallBackEvent.getReturnData();
                // Any return data other than "Yes" leaves the original operation cancelled.
                if (SWCStringUtils.equals("Yes", returnData)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isConfirm", "1");
                    // Marks in the page cache that the confirmation was shown.
                    getPageCache().put("confirmShow", "1");
                    // Reruns the same operation key, save or confirmchange, and the isConfirm
                    // option lets beforeDoOperation pass it through.
                    this.getView().invokeOperation(callBackId, option);
                }
                break;
            default:
                break;
        }
    }
}
