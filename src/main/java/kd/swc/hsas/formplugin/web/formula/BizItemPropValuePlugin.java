/*
 * Builds a dynamic input form for custom property values. The property definitions arrive as a
 * JSON list in the custom parameter itemPropList, and each entry carries uniquecode, name,
 * dataTypeId and either scale or dataLength. Each property becomes a layout control
 * (loadCustomControlMetas), an entity property (getEntityType) and a runtime edit control
 * (onGetControl), all under one shared key. afterBindData fills initial values from the other
 * custom parameters. Confirm reads the values back, returns them to the parent as a key-to-value
 * map, and closes the form.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 子类对象自定义属性值填写
 * 
 */
public class BizItemPropValuePlugin extends AbstractFormPlugin {

    /**
     * Joins the business item code and the property code into one field key. The same
     * join-then-lowercase rule is repeated in createPanel, itemFieldPropRegister and
     * resetItemPropDataTypeMap, and all four must produce identical keys or the controls,
     * properties and values will not line up.
     */
    private static final String SPLITSTR = "_@_";
    /**
     * 自定义属性的数据类型
     */
    private Map<String, Long> itemPropDataTypeMap;

    @Override
    public void registerListener(EventObject e) {
        Button close = this.getControl("close");
        close.addClickListener(this);
        Button confirm = this.getControl("confirm");
        confirm.addClickListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // 拿到“自定义属性值填写”界面的参数
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // With no property list the form gets no extra controls. getEntityType and
        // resetItemPropDataTypeMap make the same check, so the form stays empty but still opens.
        String itemPropList = (String) formShowParameter.getCustomParam("itemPropList");
        if (SWCStringUtils.isEmpty(itemPropList)) {
            return;
        }
        String bizItemUniqueCode = (String) formShowParameter.getCustomParam("bizItemUniqueCode");
        // 获取界面所有自定义属性数组
        List<Map<String, String>> itemPropLists = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(itemPropList, List.class);
        // The generated panel's items are attached to the existing container whose id is
        // flexpanelap, so the properties render inside it.
        Map<String, Object> mapHead = new HashMap<>(2);
        FlexPanelAp flexAp = createPanel("propflex", itemPropLists, bizItemUniqueCode);
        if (flexAp != null) {
            mapHead.put("id", "flexpanelap");
            mapHead.put("items", flexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
    }

    /**
     * Returns null for an empty or null list, which makes the caller add nothing. Otherwise it
     * returns one FieldAp per property, in list order.
     */
    private FlexPanelAp createPanel(String key, List<Map<String, String>> itemList, String uniqueCode) {
        if (SWCListUtils.isEmpty(itemList)) {
            return null;
        }
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(key);

        FieldAp fieldAp = null;
        for (Map<String, String> tempMap : itemList) {
            String itemUniqueCode = uniqueCode + SPLITSTR + tempMap.get("uniquecode");
            // For example, item code ITEM01 and property code Prop1 give the key item01_@_prop1,
            // which serves as both the control id and the field key.
            itemUniqueCode = itemUniqueCode.toLowerCase(Locale.ROOT);
            String name = tempMap.get("name");
            // A missing or non-numeric dataTypeId makes Long.parseLong throw, which aborts
            // building the whole form.
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));

            fieldAp = new FieldAp();
            fieldAp.setId(itemUniqueCode);
            fieldAp.setKey(itemUniqueCode);
            fieldAp.setName(new LocaleString(name));

            /**
             * 判断不同的数据类型，使用不同的控件
             */
            // 日期类型
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                DateField field = new DateField();
                field.setKey(itemUniqueCode);
                fieldAp.setField(field);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()
                    || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 金额或数字类型
                DecimalField decimalField = new DecimalField();
                decimalField.setKey(itemUniqueCode);
                // Fixed precision 31 with a per-property scale. These match the DecimalProp
                // settings in itemFieldPropRegister so that the control and the model agree.
                decimalField.setPrecision(31);
                // scale is only read for numeric properties, and dataLength only for text
                // properties. Each must parse as an int for its type.
                decimalField.setScale(Integer.parseInt(tempMap.get("scale")));
                decimalField.setZeroShow(true);
                fieldAp.setField(decimalField);
            } else {
                // 默认为文本类型
                TextField field = new TextField();
                field.setKey(itemUniqueCode);
                field.setMaxLength(Integer.parseInt(tempMap.get("dataLength")));
                fieldAp.setField(field);
            }
            panel.getItems().add(fieldAp);
        }
        return panel;
    }

    /**
     * The original entity type is cloned, and the new properties are registered on the copy, which
     * then becomes the form's entity type. If there is no property list, setNewEntityType is never
     * called and the original type stays in use.
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // A failed clone is rethrown as a KDException that keeps the cause.
            throw new KDException(e1, new ErrorCode("getEntityType", e1.getMessage()));
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 拿到“自定义属性值填写”界面的参数
        String itemPropList = (String) formShowParameter.getCustomParam("itemPropList");
        if (SWCStringUtils.isEmpty(itemPropList)) {
            return;
        }
        String bizItemUniqueCode = (String) formShowParameter.getCustomParam("bizItemUniqueCode");
        // 获取界面所有自定义属性数组
        List<Map<String, String>> itemPropLists = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(itemPropList, List.class);
        itemFieldPropRegister(bizItemUniqueCode, itemPropLists, newMainType);
        args.setNewEntityType(newMainType);
    }

    /**
     * 配置自定义属性的属性在动态表单模型中的属性注册
     * 
     * @param uniqueCode
     * @param itemList
     * @param newMainType
     */
    private void itemFieldPropRegister(String uniqueCode, List<Map<String, String>> itemList,
            MainEntityType newMainType) {
        if (SWCListUtils.isEmpty(itemList)) {
            return;
        }
        for (Map<String, String> tempMap : itemList) {
            // 属性字段标识
            String itemUniqueCode = uniqueCode + SPLITSTR + tempMap.get("uniquecode");
            itemUniqueCode = itemUniqueCode.toLowerCase(Locale.ROOT);
            // 属性字段名称
            String name = tempMap.get("name");

            // 不同的数据类型，配置成不同的字段
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));

            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 配置日期类型
                DateProp dateProp = new DateProp();
                dateProp.setName(itemUniqueCode);
                dateProp.setDisplayName(new LocaleString(name));
                // dbIgnore keeps these properties out of any table, so their values live only in
                // the form model until confirm collects them.
                dateProp.setDbIgnore(true);
                // Allowing null lets an unfilled property stay empty, so it is not forced to a
                // default value.
                dateProp.setEnableNull(true);
                newMainType.registerSimpleProperty(dateProp);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()
                    || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 配置金额或数字类型
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(itemUniqueCode);
                decimalProp.setDisplayName(new LocaleString(name));
                decimalProp.setDbIgnore(true);
                decimalProp.setPrecision(31);
                decimalProp.setScale(Integer.parseInt(tempMap.get("scale")));
                decimalProp.setZeroShow(true);
                decimalProp.setEnableNull(true);
                newMainType.registerSimpleProperty(decimalProp);
            } else {
                // 配置默认类型，如文本类型等
                TextProp textProp = new TextProp();
                textProp.setName(itemUniqueCode);
                textProp.setDisplayName(new LocaleString(name));
                textProp.setDbIgnore(true);
                textProp.setEnableNull(true);
                newMainType.registerSimpleProperty(textProp);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // Lazy initialisation, because this event can fire before afterBindData.
        if (itemPropDataTypeMap == null) {
            resetItemPropDataTypeMap();
        }
        String key = args.getKey();
        Long dataTypeId = itemPropDataTypeMap.get(key);
        // Keys not in the map belong to ordinary form controls, so they are left to the default
        // control lookup.
        if (dataTypeId == null) {
            return;
        }
        // 日期类型
        if (dataTypeId.longValue() == DataTypeEnum.DATE.getDbId()) {
            FieldEdit dateEdit = new DateEdit();
            // 构建控件属性
            setFieldEditControl(key, args, dateEdit);
        }
        // 金额或数字类型
        else if (dataTypeId.longValue() == DataTypeEnum.AMOUNT.getDbId()
                || dataTypeId.longValue() == DataTypeEnum.NUMBERIC.getDbId()) {
            FieldEdit decimalEdit = new DecimalEdit();
            // 构建控件属性
            setFieldEditControl(key, args, decimalEdit);
        } else {
            FieldEdit textEdit = new TextEdit();
            // 构建控件属性
            setFieldEditControl(key, args, textEdit);
        }
    }

    /**
     * 构建控件属性
     * 
     * @param key
     * @param args
     * @param textEdit
     */
    private void setFieldEditControl(String key, OnGetControlArgs args, FieldEdit textEdit) {
        textEdit.setFlatField(true);
        textEdit.setKey(key);
        textEdit.setView(this.getView());
        // Keys are already lowercase when they come from the map, so the field key equals the
        // control key.
        textEdit.setFieldKey(key.toLowerCase());
        textEdit.setModel(this.getView().getModel());
        args.setControl(textEdit);
    }

    /**
     * 将动态表单配置的自定义属性的数据类型塞入缓存
     */
    private void resetItemPropDataTypeMap() {
        // Repeats the key derivation used for the controls and properties, so that lookups by
        // control key find the data type. Empty input yields an empty map rather than null, which
        // keeps the callers' null checks from re-running it.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 拿到“自定义属性值填写”界面的参数
        String itemPropListString = (String) formShowParameter.getCustomParam("itemPropList");
        if (SWCStringUtils.isEmpty(itemPropListString)) {
            this.itemPropDataTypeMap = new HashMap<>();
            return;
        }
        Map<String, Long> dataTypeMap = new HashMap<>(16);
        String bizItemUniqueCode = (String) formShowParameter.getCustomParam("bizItemUniqueCode");
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(itemPropListString, List.class);
        // A duplicate key keeps the last entry's data type.
        for (Map<String, String> tempMap : itemPropList) {
            String itemUniqueCode = bizItemUniqueCode + SPLITSTR + tempMap.get("uniquecode");
            itemUniqueCode = itemUniqueCode.toLowerCase(Locale.ROOT);
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            dataTypeMap.put(itemUniqueCode, dataTypeId);
        }
        this.itemPropDataTypeMap = dataTypeMap;
    }

    @Override
    public void afterBindData(EventObject e) {
        if (itemPropDataTypeMap == null) {
            resetItemPropDataTypeMap();
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customMap = parameter.getCustomParams();

        Object value = null;
        // Initial values are expected in the custom parameters under the same lowercased keys.
        // Properties without a value are left empty, and updateView refreshes each field that was
        // set.
        for (String key : itemPropDataTypeMap.keySet()) {
            value = customMap.get(key);
            if (value != null) {
                this.getModel().setValue(key, value);
                this.getView().updateView(key);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        if ("close".equals(key)) {
            this.getView().close();
        } else if ("confirm".equals(key)) {
            confirm();
        }
    }

    private void confirm() {
        DynamicObject data = this.getModel().getDataEntity();
        Map<String, Object> result = new HashMap<String, Object>(16);
        // Uses the map without a null check, so it relies on afterBindData or onGetControl having
        // built it first. Dates are read with getDate, numeric types with getBigDecimal and
        // everything else as a string.
        for (Map.Entry<String, Long> entry : itemPropDataTypeMap.entrySet()) {

            // 日期类型
            if (entry.getValue().longValue() == DataTypeEnum.DATE.getDbId()) {
                result.put(entry.getKey(), data.getDate(entry.getKey()));
            } else if (entry.getValue().longValue() == DataTypeEnum.AMOUNT.getDbId()
                    || entry.getValue().longValue() == DataTypeEnum.NUMBERIC.getDbId()) {
                // 金额或数字类型
                result.put(entry.getKey(), data.getBigDecimal(entry.getKey()));
            } else {
                result.put(entry.getKey(), data.getString(entry.getKey()));
            }
        }
        // The parent receives the map keyed by the combined field keys, and a property left blank
        // appears with a null value.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

}
