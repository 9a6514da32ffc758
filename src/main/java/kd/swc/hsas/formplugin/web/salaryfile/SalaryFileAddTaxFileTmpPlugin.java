/*
 * Drives the add-tax-file form opened from a salary file. preOpenForm cancels opening without a
 * parent page; afterCreateNewData fills fields from a parent whose form id starts with hsas_ and
 * limits employee groups. beforeBindData fills combo fields that have no items with
 * country-specific options fetched from a remote service. The F7 handlers narrow the org, employee
 * group and tax unit lists by permission. propertyChanged passes every change to a helper and
 * toggles whether the employment date is required. destory clears GlobalParam.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 薪资档案引入：添加个税档案
 */
public class SalaryFileAddTaxFileTmpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Application id passed to every permission lookup in beforeF7Select.
     */
    public static final String APP_ID_ITC = "17/+CT1QBPNP";
    public static final String APP_ITC = "itc";
    private static final String PAGE_ITC_TAX_FILE = "itc_taxfile";
    private static final Log LOGGER = LogFactory.getLog(SalaryFileAddTaxFileTmpPlugin.class);
    // 报税单位
    private static final String TAX_UNIT = "taxunit";
    /**
     * Prefix of message box callback ids; confirmCallBack strips it to get a control key, e.g.
     * "VALUE_NOT_SAME_TIPS_taxunit" gives "taxunit".
     */
    public static final String VALUE_NOT_SAME_TIPS = "VALUE_NOT_SAME_TIPS_";

    /**
     * 加载自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        parameter.setCustomParam("customHREntityNumber", PAGE_ITC_TAX_FILE);
        // The same permission item id is used again for the org lookup in beforeF7Select.
        parameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
    }

    /**
     * 打开界面前逻辑
     *
     * @param preOpenFormEventArgs the arguments of the preOpenForm event
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        FormShowParameter showParameter = (FormShowParameter) preOpenFormEventArgs.getSource();
        String parentPageId = showParameter.getParentPageId();
        // The form opens only as a child of another page; without a parent page id the opening is
        // cancelled.
        if (SWCStringUtils.isEmpty(parentPageId)) {
            preOpenFormEventArgs.setCancel(true);
        }
    }

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // All three basedata fields use this class as their listener, so beforeF7Select tells them
        // apart by field key.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit empGroup = this.getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);
        BasedataEdit taxUnit = this.getControl(TAX_UNIT);
        taxUnit.addBeforeF7SelectListener(this);
    }

    /**
     * 页面数据绑定之前
     *
     * @param e - EventObject
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        String countryId = (String) this.getView().getFormShowParameter().getCustomParam("countryId");
        // A missing country id or "0" leaves every combo field as defined in metadata.
        if (StringUtils.isEmpty(countryId) || StringUtils.equals("0", countryId)) {
            return;
        }
        List<String> dataProps = Lists.newArrayList();
        // Only combo properties with no items in metadata are collected, so only those are
        // requested from the service.
        EntityMetadataCache.getDataEntityType(this.getView().getEntityId()).getAllFields().forEach((s, iDataEntityProperty) -> {
            if (iDataEntityProperty instanceof ComboProp && CollectionUtils.isEmpty(((ComboProp)iDataEntityProperty).getComboItems())) {
                dataProps.add(s);
            }
        });
        // The response map is read for "success", "message" and "data"; the country id is sent as
        // a one-element list.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "TaxBaseDataApiService", "findDataByCountry", new Object[]{Lists.newArrayList(Long.valueOf(countryId)), dataProps});
        // Converted with Boolean.FALSE as the default, so a missing flag is handled like a failure
        // and shows the service message.
        Boolean success = (Boolean) BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        LOGGER.info("by ns findDataByCountry success = {} result = {}", new Object[]{success, result});
        if (!success) {
            String message = String.valueOf(result.get("message"));
            this.getView().showErrorNotification(message);
            return;
        }
        // The data table is keyed by country id, then property name; each cell is an ordered
        // value-to-caption map, so option order follows the service.
        HashBasedTable<Long, String, LinkedHashMap<String, String>> data = (HashBasedTable<Long, String, LinkedHashMap<String, String>>) result.get("data");
        Map<Long, Map<String, LinkedHashMap<String, String>>> rowMap = data.rowMap();
        // Each property name is used directly as a control key, so it must match a ComboEdit on
        // this form.
        rowMap.get(Long.valueOf(countryId)).forEach((dataProp, valueMap) -> {
            List<ComboItem> items = new ArrayList<>(valueMap.size());
            Iterator<Map.Entry<String, String>> valuePair = valueMap.entrySet().iterator();
            while (valuePair.hasNext()) {
                Map.Entry<String, String> kv = valuePair.next();
                // The map key becomes the stored combo value and the map value becomes the caption
                // shown.
                items.add(new ComboItem(new LocaleString(kv.getValue()), kv.getKey()));
            }
            ComboEdit comboEdit = this.getControl(dataProp);
            comboEdit.setComboItems(items);
        });
    }

    /**
     * 属性改变时候的事件
     *
     * @param e 控件的参数集
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Every field change goes to the tax file helper before the emptype check.
        SalaryTaxFileRelViewHelper.propertyOfTaxChanged(this.getView(), e.getProperty(), newValue);
        if (StringUtils.equals(fieldKey, "emptype")) {
            DynamicObject empType = null;
            if (newValue != null) {
                String number = (String) newValue;
                // The emptype value is the number of an itc_emptype record; only its id is loaded.
                empType = new HRBaseServiceHelper("itc_emptype").queryOne("id", new QFilter("number", "=", number));
            }
            this.updateMustInput(empType, "empdate", this.getView());
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only message boxes whose callback id carries the prefix are handled here; the rest of
        // the id names the control to act on.
        if (callBackId.startsWith(VALUE_NOT_SAME_TIPS)) {
            String substring = callBackId.substring(VALUE_NOT_SAME_TIPS.length());
            Control control = this.getView().getControl(substring);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setFocus(false);
            }
        }
    }

    /**
     * 新建数据后续事件
     *
     * @param e - EventObject
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Initial values are copied only when the parent form id starts with hsas_.
        if (parentView != null && parentView.getFormShowParameter().getFormId().startsWith("hsas_")) {
            SalaryTaxFileRelViewHelper.initTaxFileBySalaryFile(parentView, view, false);
        }
        List<Long> empGroupIds = SWCPermissionServiceHelper.getEmpgroupByAppNumber("itc");
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        BasedataEdit empGroupEdit = this.getControl("empgroup");
        // This filter sits on the field itself; beforeF7Select may add a list filter on top of it
        // for users who are not superusers.
        empGroupEdit.setQFilters(Collections.singletonList(qFilter));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String permItemId = "47156aff000000ac";
        switch (fieldKey) {
            case "empgroup"://人员组
                // Superusers get no filter; for others a null permission set also leaves the list
                // unfiltered.
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    Set<Long> empgrpSetByPermItem = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(APP_ID_ITC, "itc_taxfile");
                    if (empgrpSetByPermItem != null) {
                        ListShowParameter paramEmp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        QFilter filterEmp = new QFilter("id", "in", empgrpSetByPermItem);
                        paramEmp.getListFilterParameter().setFilter(filterEmp);
                        LOGGER.info("人员个税档案有权限的人员组：{}", SerializationUtils.toJsonString(empgrpSetByPermItem));
                    }
                }
                break;
            case "org":
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(APP_ID_ITC, "itc_taxfile", permItemId);
                // Users with permission on all orgs see the full list; otherwise only the orgs
                // returned here are listed.
                if (!permOrgResult.hasAllOrgPerm()) {
                    LOGGER.info("SalaryFileAddTaxFileTmpPlugin permOrgResult.getHasPermOrgs：{}", permOrgResult.getHasPermOrgs());
                    ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                    listShowParameter.getListFilterParameter().setFilter(filter);
                }
                break;
            case TAX_UNIT:
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                long taxRegionId = this.getModel().getDataEntity().getLong("taxregion.id");
                // A tax region id of 0 means none is chosen, so no region filter is set.
                if (taxRegionId != 0) {
                    param.getListFilterParameter().setFilter(new QFilter("admindivision.country.id", "=", taxRegionId));
                }
                Set<Long> taxUnitSetByPermItem = SWCPermissionServiceHelper.getTaxUnitSetByPermItem(APP_ID_ITC, "itc_taxfile", "47150e89000000ac");
                // A null set from the permission lookup means no tax unit restriction is applied.
                if (taxUnitSetByPermItem != null) {
                    QFilter filterUnit = new QFilter("id", "in", taxUnitSetByPermItem);
                    if (taxRegionId != 0) {
                        filterUnit = filterUnit.and(new QFilter("admindivision.country.id", "=", taxRegionId));
                    }
                    param.getListFilterParameter().setFilter(filterUnit);
                    LOGGER.info("人员个税档案有权限的纳税单位：{}", SerializationUtils.toJsonString(taxUnitSetByPermItem));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void destory() {
        super.destory();
        // GlobalParam is cleared when this form is torn down.
        GlobalParam.remove();
    }

    /**
     * @param empType     员工类型，非空且不为指定类型时字段必填
     * @param fieldKey    字段标识
     * @param formView    表单视图
     */
    private void updateMustInput(
            DynamicObject empType, String fieldKey, IFormView formView) {
        // The field is cast to DateEdit, so fieldKey must name a date field.
        DateEdit empTypeTmp = (DateEdit) formView.getControl(fieldKey);
        if (empType == null) {
            empTypeTmp.setMustInput(false);
        } else {
            Long empTypeId = empType.getLong("id");
            // No type, an id of 0, or this one fixed id keeps the date optional; any other
            // employee type makes it required.
            if (empTypeId.longValue() == 0 || empTypeId.longValue() == 1038316352756115456l) {
                empTypeTmp.setMustInput(false);
            } else {
                empTypeTmp.setMustInput(true);
            }
        }
        // Refreshes the field so the changed required marker shows.
        formView.updateView(fieldKey);
    }
}
