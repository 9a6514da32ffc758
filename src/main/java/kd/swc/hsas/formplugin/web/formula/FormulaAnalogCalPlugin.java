/*
 * Drives a formula simulation form that takes the items a formula depends on (salary, support,
 * fetch, accumulator and business items, plus the properties of business items), builds one input
 * field per item at runtime, and lets the user type values or fetch them for a chosen calc person.
 * It then sends those values to a remote service that evaluates the formula, and shows the
 * formatted result. getItemDataMap loads the item metadata once per uniqueKey into an app cache:
 * itemDataMap, itemDataTypeMap, bsItemPropRelMap, outputCurrencyMap and resultOutputCurrencyId.
 * loadCustomControlMetas, getEntityType, onGetControl and beforeBindData all build the same fields
 * from that cached data, and beforeClosed empties it. Field keys are lowercased item unique codes,
 * and a property field key is "<item>_@_<prop>". Changing the calc person or the currency, or
 * clearing the data, reopens this form with rewritten custom params instead of editing it in
 * place.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式模拟取数插件
 */
public class FormulaAnalogCalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * reloadType value passed to reloadPage when the calc person or currency changes;
     * beforeBindData reads it back and shows a tip that the earlier results were reset.
     */
    private static final String PROP_CHANGE = "propChange";
    /**
     * reloadType value used by clearData; beforeBindData turns it into a success notification
     * after the form reopens.
     */
    private static final String CLEAR_DATA = "clearData";
    private static Log logger = LogFactory.getLog(FormulaAnalogCalPlugin.class);
    /**
     * Joins a business item code to one of its property codes in field keys, and to the literal
     * "prop" in the key of the clickable property label. click and onGetControl test for the
     * literal suffix "_@_prop", so that suffix must stay equal to SPLITSTR + "prop".
     */
    private final static String SPLITSTR = "_@_";

    /**
     * Per-instance copy of the cached type map, filled lazily in onGetControl. Keys are lowercased
     * field keys. Each value holds dataTypeId and uniqueCode (original case), and salary items
     * with an output currency also hold outputCurrencyId, outputCurrencyName, outputCurrencyScale
     * and dataRoundId. fetchData, analogCal, getSpItemDataMap and opeanBizItemPropValuePage read
     * it, so they rely on onGetControl having already run for this view.
     */
    private Map<String /*小写的项目编码*/, Map<String /* 项目字段类型、项目编码 */, String>> itemDataTypeMap;

    /**
     * Registers this plugin as the F7 listener of the calc person field, so beforeF7Select can
     * narrow the list of people the user may pick.
     */
    @Override
    public void registerListener(EventObject evt) {
        BasedataEdit calPerson = this.getControl("calperson");
        calPerson.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // Sends the client the control layout for every non-empty item group. Each panel's "items"
        // is attached under the id of an existing flex container (slflex, spflex, and so on), so
        // an empty group adds nothing and its container stays as designed. isHasCurrency is true
        // when either a calc person or a currency was passed in; it decides whether amount items
        // get amount controls or plain decimals. getEntityType, itemFieldPropRegister and
        // onGetControl compute the same flag, so all four must keep the same rule.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        boolean isHasCurrency = false;
        if (calPersonId != null || SWCStringUtils.isNotEmpty(currencyIdStr)) {
            isHasCurrency = true;
        }
        // AmountField needs the form's entity metadata to resolve the currency field that controls
        // its display, so the runtime metadata of this form is read once here and passed to every
        // panel.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_formulaanalogcal", MetaCategory.Entity), MetaCategory.Entity);
        // Returns the cached group lists keyed "slItemList", "spItemList", and so on. A group with
        // no items has no key, so the get returns null and createPanel returns null.
        Map<String /*图标 SL/SP/FT/AC/BS/ATTBS*/, List<Map<String, Object>>> itemDataMap = getItemDataMap(formulaId, uniqueKey);
        // 薪资项目
        FlexPanelAp slFlexAp = createPanel("slflexap", "SL", itemDataMap.get("slItemList"), entityMetadata, isHasCurrency);
        Map<String, Object> mapHead = new HashMap<>(2);
        if (slFlexAp != null) {
            mapHead.put("id", "slflex");
            mapHead.put("items", slFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
        // 支持项目
        FlexPanelAp spFlexAp = createPanel("spflexap", "SP", itemDataMap.get("spItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (spFlexAp != null) {
            mapHead.put("id", "spflex");
            mapHead.put("items", spFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
        // 取数项目
        FlexPanelAp ftFlexAp = createPanel("ftflexap", "FT", itemDataMap.get("ftItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (ftFlexAp != null) {
            mapHead.put("id", "ftflex");
            mapHead.put("items", ftFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
        // 累计器项目
        FlexPanelAp acFlexAp = createPanel("acflexap", "FT", itemDataMap.get("acItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (acFlexAp != null) {
            mapHead.put("id", "acflex");
            mapHead.put("items", acFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
        // 业务项目----属性项
        FlexPanelAp attrBsFlexAp = createPanel("attbstabflexap",
            "ATTBS", itemDataMap.get("attBsItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (attrBsFlexAp != null) {
            mapHead.put("id", "attbstabflex");
            mapHead.put("items", attrBsFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
        // 业务项目
        FlexPanelAp bsFlexAp = createPanel("bstabflexap", "BS", itemDataMap.get("bsItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (bsFlexAp != null) {
            mapHead.put("id", "bstabflex");
            mapHead.put("items", bsFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
        // 业务项目 属性取值
        Map<String /* 项目编码 */, List<Map<String, String>>> bsItemPropRelMap = getBsItemPropRelMap(uniqueKey);
        FlexPanelAp propFlexAp = createItemPropPanel(bsItemPropRelMap);
        mapHead = new HashMap<>(2);
        if (propFlexAp != null) {
            mapHead.put("id", "itempropflex");
            mapHead.put("items", propFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
    }

    /**
     * Builds one field per referenced property of each business item. It returns null when no
     * business item has referenced properties, which keeps the itempropflex container empty.
     */
    private FlexPanelAp createItemPropPanel(Map<String /* 项目编码 */, List<Map<String, String>>> bsItemPropRelMap) {
        if (bsItemPropRelMap == null || bsItemPropRelMap.isEmpty()) {
            return null;
        }
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("itempropap");
        FieldAp fieldAp = null;
        String fieldKey = null;
        for (Map.Entry<String, List<Map<String, String>>> entry : bsItemPropRelMap.entrySet()) {
            for (Map<String, String> tempMap : entry.getValue()) {
                // The key has the form "<item uniqueCode>_@_<property uniquecode>". It is
                // lowercased to match the key the entity properties are registered under.
                fieldKey = (entry.getKey() + "_@_" + tempMap.get("uniquecode")).toLowerCase(Locale.ROOT);
                String name = tempMap.get("name");
                // The cached maps store data type ids as strings, so each one is parsed back to a
                // long before it is compared with the DataTypeEnum db ids.
                long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
                fieldAp = new FieldAp();
                fieldAp.setId(fieldKey);
                fieldAp.setKey(fieldKey);
                fieldAp.setName(new LocaleString(name));
                // Date properties get a date field, amount and numeric ones a decimal field with
                // precision 31 and the property's default scale, and every other type falls
                // through to a text field.
                if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                    // 日期
                    DateField field = new DateField();
                    field.setKey(fieldKey);
                    fieldAp.setField(field);
                } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId() || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                    // 金额或数字
                    DecimalField decimalField = new DecimalField();
                    decimalField.setKey(fieldKey);
                    decimalField.setPrecision(31);
                    // 值为零时也显示
                    decimalField.setZeroShow(true);
                    fieldAp.setField(decimalField);
                } else {
                    // 文本
                    TextField field = new TextField();
                    field.setKey(fieldKey);
                    fieldAp.setField(field);
                }
                panel.getItems().add(fieldAp);
            }
        }
        return panel;
    }

    /**
     * Builds one field per item, keyed by the lowercased unique code, so that it matches the
     * property name that itemFieldPropRegister registers for the same item. It returns null for an
     * empty or missing list, and loadCustomControlMetas then skips the container.
     */
    private FlexPanelAp createPanel(String key, String itemType, List<Map<String, Object>> itemList, EntityMetadata entityMetadata, boolean isHasCurrency) {
        if (SWCListUtils.isEmpty(itemList)) {
            return null;
        }
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(key);
        FieldAp fieldAp = null;
        // index counts fields from 1 to decide which of them get a left margin. preHasPro records
        // whether the previous item was followed by a property label, which already takes up
        // horizontal space.
        int index = 1;
        boolean preHasPro = false;
        String outputCurrency = null;
        for (Map<String, Object> tempMap : itemList) {
            String uniqueCode = (String) tempMap.get("uniquecode");
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            String name = (String) tempMap.get("name");
            // dataTypeId is stored as a string in the cached item map and must be parsed. A
            // missing entry would fail here for every panel that uses the same data.
            long dataTypeId = Long.parseLong((String) tempMap.get("dataTypeId"));
            Integer dataLength = (Integer) tempMap.get("dataLength");
            outputCurrency = (String) tempMap.get("outputCurrency");
            String scale = (String) tempMap.get("scale");
            fieldAp = new FieldAp();
            fieldAp.setId(uniqueCode);
            fieldAp.setKey(uniqueCode);
            fieldAp.setName(new LocaleString(name));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期
                DateField field = new DateField();
                field.setKey(uniqueCode);
                fieldAp.setField(field);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 数字
                DecimalField decimalField = new DecimalField();
                decimalField.setKey(uniqueCode);
                decimalField.setPrecision(31);
                // The scale is the string cached under "scale", which comes from the item's data
                // precision, so numeric fields show as many decimals as the item defines.
                decimalField.setScale(Integer.parseInt(scale));
                // 值为零时也显示
                decimalField.setZeroShow(true);
                fieldAp.setField(decimalField);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                // 金额
                if (isHasCurrency) {
                    // 使用金额控件
                    AmountField amountField = new AmountField();
                    amountField.setKey(uniqueCode.toLowerCase());
                    amountField.setEntityMetadata(entityMetadata);
                    amountField.setCurrencyFieldId("nczM0PaOtBBhF2HR7c");
                    amountField.setZeroShow(true);
                    amountField.setPrecision(31);
                    amountField.setScale(18);
                    amountField.setAmountPrecisionType(2);
                    if (SWCStringUtils.isNotEmpty(outputCurrency)) {
                        String outputFieldKey = (String) tempMap.get("outputFieldKey");
                        // The item's outputFieldKey ("outputcurrency1", "outputcurrency2", and so
                        // on, assigned in handleSLItemData) is mapped to a currency field id, so
                        // each amount shows in its own output currency. beforeBindData fills those
                        // currency fields.
                        amountField.setCurrencyFieldId(FormulaUtils.getCurrencyFieldId(outputFieldKey));
                    }
                    fieldAp.setField(amountField);
                } else {
                    // 使用数字控件
                    DecimalField decimalField = new DecimalField();
                    decimalField.setKey(uniqueCode);
                    decimalField.setPrecision(31);
                    decimalField.setScale(18);
                    // 值为零时也显示
                    decimalField.setZeroShow(true);
                    fieldAp.setField(decimalField);
                }
            } else {
                // 文本
                TextField field = new TextField();
                field.setKey(uniqueCode);
                // Text items cache their data length as an Integer. The max length is set only
                // when it is present, so a missing length leaves the default length of the text
                // field.
                if (dataLength != null) {
                    field.setMaxLength(dataLength);
                }
                fieldAp.setField(field);
            }
            //加间距
            Style styleCss = null;
            // Only every second field gets a left margin: 70px normally, or 60px when the field
            // before it had a property label. Example: for items A (a business item with
            // properties) and then B, A has index 1 and no margin, a label is added after A and
            // preHasPro becomes true, so B at index 2 gets 60px.
            String marginLeft = "70px";
            if (preHasPro) {
                marginLeft = "60px";
            }
            if (index % 2 == 0) {
                styleCss = new Style();
                Margin margin = new Margin();
                margin.setLeft(marginLeft);
                styleCss.setMargin(margin);
            }
            if (styleCss != null) {
                fieldAp.setStyle(styleCss);
            }
            panel.getItems().add(fieldAp);
            // preHasPro is reset for every item and set again only for "BS" items, so a label from
            // an earlier item never affects a field two places later.
            preHasPro = false;
            if ("BS".equals(itemType)) {
                // 业务项目
                preHasPro = addPropLable(tempMap, panel, uniqueCode);
            }
            index++;
        }
        return panel;
    }

    /**
     * Adds a clickable "Property value" label after a business item that has referenced
     * properties. The label key is "<uniqueCode>_@_prop", which click and onGetControl recognise
     * by its "bs" prefix and "_@_prop" suffix. It returns whether a label was added, so
     * createPanel can narrow the margin of the next field.
     */
    private boolean addPropLable(Map<String, Object> tempMap, FlexPanelAp panel, String uniqueCode) {
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) tempMap.get("itemPropList");
        if (itemPropList == null || itemPropList.isEmpty()) {
            return false;
        }
        LabelAp lableAp = new LabelAp();
        lableAp.setKey(uniqueCode + SPLITSTR + "prop");
        lableAp.setClickable(true);
        Style styleCss = new Style();
        Margin margin = new Margin();
        // A top margin of 25px and a negative left margin of 30px pull the label up and back
        // beside the field it belongs to instead of starting a new slot.
        margin.setTop("25px");
        margin.setLeft("-30px");
        styleCss.setMargin(margin);
        lableAp.setStyle(styleCss);
        lableAp.setForeColor("#5582F3");
        lableAp.setName(new LocaleString(ResManager.loadKDString("属性值", "FormulaAnalogCalPlugin_1", "swc-hsas-formplugin")));
        panel.getItems().add(lableAp);
        return true;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // Clones the form's entity type and registers a non-persisted property for every dynamic
        // field, so the model can hold values under the keys built in loadCustomControlMetas.
        // Working on the clone leaves the original type untouched. Clone failure is turned into a
        // KDException, since the form cannot work without these properties.
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("getEntityType", e1.getMessage()));
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Map<String /*图标 SL/SP/FT/AC/BS/ATTBS*/, List<Map<String, Object>>> itemDataMap = getItemDataMap(formulaId, uniqueKey);
        // The group codes passed here only matter for "BS", which also registers the property
        // fields of each business item.
        itemFieldPropRegister("SL", itemDataMap.get("slItemList"), newMainType);
        itemFieldPropRegister("SP", itemDataMap.get("spItemList"), newMainType);
        itemFieldPropRegister("FT", itemDataMap.get("ftItemList"), newMainType);
        itemFieldPropRegister("AC", itemDataMap.get("acItemList"), newMainType);
        itemFieldPropRegister("ATTBS", itemDataMap.get("attBsItemList"), newMainType);
        itemFieldPropRegister("BS", itemDataMap.get("bsItemList"), newMainType);
        args.setNewEntityType(newMainType);
    }

    /**
     * Registers one simple property per item, named by the lowercased unique code. It repeats the
     * isHasCurrency rule so that an amount item gets an AmountProp exactly when createPanel used
     * an AmountField and onGetControl uses an AmountEdit. Every property is dbIgnore, so values
     * never reach the database, and enableNull lets an empty input stay null instead of becoming
     * zero.
     */
    private void itemFieldPropRegister(String itemType, List<Map<String, Object>> itemList, MainEntityType newMainType) {
        if (SWCListUtils.isEmpty(itemList)) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        boolean isHasCurrency = false;
        if (calPersonId != null || SWCStringUtils.isNotEmpty(currencyIdStr)) {
            isHasCurrency = true;
        }
        String outputCurrency = null;
        String itemId = null;
        for (Map<String, Object> tempMap : itemList) {
            String uniqueCode = (String) tempMap.get("uniquecode");
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            String name = (String) tempMap.get("name");
            long dataTypeId = Long.parseLong((String) tempMap.get("dataTypeId"));
            Integer dataLength = (Integer) tempMap.get("dataLength");
            String scale = (String) tempMap.get("scale");
            outputCurrency = (String) tempMap.get("outputCurrency");
            itemId = (String) tempMap.get("itemId");
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期
                DateProp dateProp = new DateProp();
                dateProp.setName(uniqueCode);
                dateProp.setDisplayName(new LocaleString(name));
                dateProp.setDbIgnore(true);
                dateProp.setEnableNull(true);
                newMainType.registerSimpleProperty(dateProp);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 数字
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(uniqueCode);
                decimalProp.setDisplayName(new LocaleString(name));
                decimalProp.setDbIgnore(true);
                decimalProp.setZeroShow(true);
                decimalProp.setPrecision(31);
                // The scale is parsed from the cached "scale" string so the model keeps the same
                // decimals as the decimal field built in createPanel.
                decimalProp.setScale(Integer.parseInt(scale));
                decimalProp.setEnableNull(true);
                newMainType.registerSimpleProperty(decimalProp);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                // 金额
                if (isHasCurrency) {
                    // 使用金额控件
                    AmountProp amountProp = new AmountProp();
                    amountProp.setName(uniqueCode);
                    amountProp.setDisplayName(new LocaleString(name));
                    amountProp.setDbIgnore(true);
                    amountProp.setZeroShow(true);
                    amountProp.setEnableNull(true);
                    amountProp.setPrecision(31);
                    amountProp.setScale(18);
                    // The amount's display currency comes from the form's "currency" field by
                    // default. It is switched to the item's own output currency field (for example
                    // "outputcurrency1") when the salary item defines an output currency, matching
                    // the currency field id chosen in createPanel.
                    amountProp.setControlPropName("currency");
                    if (SWCStringUtils.isNotEmpty(outputCurrency)) {
                        String outputFieldKey = (String) tempMap.get("outputFieldKey");
                        amountProp.setControlPropName(outputFieldKey);
                    }
                    newMainType.registerSimpleProperty(amountProp);
                } else {
                    // 使用数字控件
                    DecimalProp decimalProp = new DecimalProp();
                    decimalProp.setName(uniqueCode);
                    decimalProp.setDisplayName(new LocaleString(name));
                    decimalProp.setDbIgnore(true);
                    decimalProp.setZeroShow(true);
                    decimalProp.setPrecision(31);
                    decimalProp.setScale(18);
                    decimalProp.setEnableNull(true);
                    newMainType.registerSimpleProperty(decimalProp);
                }
            } else {
                // 文本
                TextProp textProp = new TextProp();
                textProp.setName(uniqueCode);
                textProp.setDisplayName(new LocaleString(name));
                textProp.setDbIgnore(true);
                textProp.setEnableNull(true);
                textProp.setMaxLenth(dataLength);
                newMainType.registerSimpleProperty(textProp);
            }
            // Only ordinary business items carry property lists. Attribute-type items are passed
            // as "ATTBS" and register no property fields.
            if ("BS".equals(itemType)) {
                // 业务项目
                registerBsItemProp(tempMap, newMainType, uniqueCode);
            }
        }
    }

    /**
     * Registers one property per referenced property of a business item, under the lowercased key
     * "<item code>_@_<prop code>", so values from the property dialog and from fetchData can be
     * stored. Amount properties are registered as decimals, as the dialog and the value readers
     * treat them. The "dataLength" and "scale" entries are always strings here, because
     * handleItemPropData fills them with String.valueOf.
     */
    private void registerBsItemProp(Map<String, Object> itemMap, MainEntityType newMainType, String uniqueCode) {
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) itemMap.get("itemPropList");
        if (itemPropList == null || itemPropList.isEmpty()) {
            return;
        }
        for (Map<String, String> tempMap : itemPropList) {
            String fieldKey = uniqueCode + SPLITSTR + tempMap.get("uniquecode");
            fieldKey = fieldKey.toLowerCase(Locale.ROOT);
            String name = tempMap.get("name");
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期
                DateProp dateProp = new DateProp();
                dateProp.setName(fieldKey);
                dateProp.setDisplayName(new LocaleString(name));
                dateProp.setDbIgnore(true);
                dateProp.setEnableNull(true);
                newMainType.registerSimpleProperty(dateProp);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId() || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 金额或数字
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(fieldKey);
                decimalProp.setDisplayName(new LocaleString(name));
                decimalProp.setDbIgnore(true);
                decimalProp.setPrecision(31);
                decimalProp.setScale(Integer.parseInt(tempMap.get("scale")));
                decimalProp.setZeroShow(true);
                decimalProp.setEnableNull(true);
                newMainType.registerSimpleProperty(decimalProp);
            } else {
                // 文本
                TextProp textProp = new TextProp();
                textProp.setName(fieldKey);
                textProp.setDisplayName(new LocaleString(name));
                textProp.setDbIgnore(true);
                textProp.setEnableNull(true);
                textProp.setMaxLenth(Integer.parseInt(tempMap.get("dataLength")));
                newMainType.registerSimpleProperty(textProp);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only property labels react. "BS" lowercased is "bs", and business item field keys begin
        // with it, so the prefix together with the "_@_prop" suffix singles out the labels added
        // by addPropLable.
        String key = ((Control) evt.getSource()).getKey();
        if (key != null && key.startsWith("BS".toLowerCase(Locale.ROOT)) && key.endsWith("_@_prop")) {
            this.opeanBizItemPropValuePage(key);
        }
    }

    private void opeanBizItemPropValuePage(String key) {
        // Splitting "bsxxx_@_prop" on "_@_" gives ["bsxxx", "prop"]. The first part is the
        // lowercased item code, because the label key was built from the lowercased code.
        String[] keyArr = key.split(SPLITSTR);
        String bizItemCode = keyArr[0];//小写的
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        // bsItemPropRelMap is keyed by the original-case unique code, so the lowercased code is
        // first turned back into it through itemDataTypeMap. Any missing lookup ends the method
        // quietly, without opening a dialog.
        Map<String /*项目编码*/, List<Map<String, String>>> bsItemPropRelMap = this.getBsItemPropRelMap(uniqueKey);
        if (itemDataTypeMap == null || bsItemPropRelMap == null) {
            return;
        }
        Map<String, String> dataTypeMap = itemDataTypeMap.get(bizItemCode);
        if (dataTypeMap == null) {
            return;
        }
        String bizItemUniqueCode = dataTypeMap.get("uniqueCode");
        List<Map<String, String>> itemPropList = bsItemPropRelMap.get(bizItemUniqueCode);
        if (itemPropList == null || itemPropList.isEmpty()) {
            return;
        }
        // The property list goes to the dialog as a JSON string. The current value of each
        // property field is added under its lowercased field key, and only non-null values are
        // sent, so the dialog opens with what the user entered earlier.
        String itemPropListStr = SerializationUtils.toJsonString(itemPropList);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bsitempropvalue");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("itemPropList", itemPropListStr);
        parameter.setCustomParam("bizItemUniqueCode", bizItemUniqueCode);
        // The callback action id is the dialog's form id, which closedCallBack switches on to call
        // setItemPropValue.
        parameter.setCloseCallBack(new CloseCallBack(this, "hsas_bsitempropvalue"));
        Object value = null;
        DynamicObject data = this.getModel().getDataEntity();
        for (Map<String, String> tempMap : itemPropList) {
            String uniqueCode = bizItemUniqueCode + SPLITSTR + tempMap.get("uniquecode");
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            // The type of each property decides the getter: dates as Date, amounts and numbers as
            // BigDecimal, anything else as String.
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                value = data.getDate(uniqueCode);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId() || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                value = data.getBigDecimal(uniqueCode);
            } else {
                value = data.getString(uniqueCode);
            }
            if (value != null) {
                parameter.setCustomParam(uniqueCode, value);
            }
        }
        this.getView().showForm(parameter);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // The fields are created at runtime, so the framework has no designed controls for them.
        // For each requested key this supplies an edit control bound to the model, or a clickable
        // label for property labels. Keys that are neither get no control from here.
        String key = args.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        // itemDataTypeMap is loaded once per plugin instance from the cache. If the cache has no
        // entry (for example after it expired), getItemDataMap rebuilds and re-caches all the item
        // data, and the entry is read again.
        if (itemDataTypeMap == null) {
            String itemDataKey = "formulaItemData_" + uniqueKey;
            ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
            String itemDataTypeStr = appCache.get("itemDataTypeMap", String.class);
            if (SWCStringUtils.isEmpty(itemDataTypeStr)) {
                // 查询数据并重新缓存
                this.getItemDataMap(formulaId, uniqueKey);
                itemDataTypeStr = appCache.get("itemDataTypeMap", String.class);
            }
            itemDataTypeMap = SWCStringUtils.isEmpty(itemDataTypeStr) ? new HashMap<>(0)
                : SerializationUtils.fromJsonString(itemDataTypeStr, Map.class);
        }
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        boolean isHasCurrency = false;
        if (calPersonId != null || SWCStringUtils.isNotEmpty(currencyIdStr)) {
            isHasCurrency = true;
        }
        // Property fields are in itemDataTypeMap too (added by handleItemPropData under their
        // lowercased combined key), so they get edit controls just like item fields.
        Map<String, String> itemMap = itemDataTypeMap.get(key);
        if (itemMap != null) {
            long dataTypeId = Long.parseLong(itemMap.get("dataTypeId"));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期
                FieldEdit dateEdit = new DateEdit();
                setFieldEditControl(key, args, dateEdit);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 数字
                FieldEdit decimalEdit = new DecimalEdit();
                setFieldEditControl(key, args, decimalEdit);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                // 金额
                FieldEdit decimalEdit = null;
                if (isHasCurrency) {
                    decimalEdit = new AmountEdit();
                } else {
                    decimalEdit = new DecimalEdit();
                }
                setFieldEditControl(key, args, decimalEdit);
            } else {
                // 文本
                FieldEdit textEdit = new TextEdit();
                setFieldEditControl(key, args, textEdit);
            }
        }
        // Property labels are plain labels at design time. Adding this plugin as their click
        // listener is what routes the click to click() and on to the property dialog.
        if (key != null && key.startsWith("bs") && key.endsWith("_@_prop")) {
            // 业务项目
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            args.setControl(label);
        }
    }

    /**
     * The field key is lowercased to match the registered property name. Setting the view and the
     * model is what lets the control show model values and report changes back.
     */
    private void setFieldEditControl(String key, OnGetControlArgs args, FieldEdit edit) {
        edit.setFlatField(true);
        edit.setKey(key);
        edit.setView(this.getView());
        edit.setFieldKey(key.toLowerCase());
        edit.setModel(this.getView().getModel());
        args.setControl(edit);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        // Runs before the first data binding. It shows or hides containers by which groups have
        // items, fills the calc person, currency and exchange-rate fields from the show params,
        // chooses the result output currency, and shows a notice when the form was reopened.
        // itemDataMap is empty when formulaId is null or the formula depends on no items, because
        // only non-empty groups are put in it.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Map<String /*图标 SL/SP/FT/AC/BS/ATTBS*/, List<Map<String, Object>>> itemDataMap = getItemDataMap(formulaId, uniqueKey);
        if (itemDataMap == null || itemDataMap.size() == 0) {
            // 无参数的情况下设置为不可见
            this.getView().setVisible(false, new String[] {"slflex", "spflex", "ftflex", "acflex", "bsflex", "fetchdata", "resultvalue", "failmsg", "amountvalue"});
            this.getView().setVisible(true, new String[] {"noparamflex"});
        } else {
            // Collects what to hide: the no-param panel and the three result fields (hidden until
            // a calculation runs) plus each empty group. Example: a formula with only salary and
            // business items hides noparamflex, resultvalue, failmsg, amountvalue, spflex, ftflex,
            // acflex and attbsitemtab.
            List<String> fileKeyList = new ArrayList<>(10);
            fileKeyList.add("noparamflex");
            fileKeyList.add("resultvalue");
            fileKeyList.add("failmsg");
            fileKeyList.add("amountvalue");
            List<Map<String, Object>> tempList = itemDataMap.get("slItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("slflex");
            }
            tempList = itemDataMap.get("spItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("spflex");
            }
            tempList = itemDataMap.get("ftItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("ftflex");
            }
            tempList = itemDataMap.get("acItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("acflex");
            }
            tempList = itemDataMap.get("bsItemList");
            List<Map<String, Object>> attBsItemList = itemDataMap.get("attBsItemList");
            // bsflex holds both business tabs, so it is hidden only when both lists are empty.
            // Otherwise only the empty tab is hidden.
            if (SWCListUtils.isEmpty(tempList) && SWCListUtils.isEmpty(attBsItemList)) {
                fileKeyList.add("bsflex");
            } else {
                if (SWCListUtils.isEmpty(tempList)) {
                    fileKeyList.add("bsitemtab");
                }
                if (SWCListUtils.isEmpty(attBsItemList)) {
                    fileKeyList.add("attbsitemtab");
                }
            }
            // Fills each "outputcurrencyN" field with its currency id, so amount fields tied to
            // those fields show the right currency.
            this.setSalaryItemOutputCurrencyValue(uniqueKey);
            // 部分有参数面板不可见
            this.getView().setVisible(false, fileKeyList.toArray(new String[0]));
        }
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        // A calc person is present only after the user picked one (reloadPage passes it). The
        // task's exchange-rate table, rate date and currency are then copied in and locked, and
        // the task's currency also becomes the fallback output currency below.
        if (calPersonId != null) {
            Long calTaskId = (Long) formShowParameter.getCustomParam("calTaskId");
            DynamicObject task = getTaskData(calTaskId);
            this.getModel().setValue("calperson", calPersonId);
            if (task != null) {
                this.getModel().setValue("exratetable", task.getLong("payrollgroupv.exratetable.id"));
                this.getModel().setValue("exratedate", task.getDate("exratedate"));
                this.getModel().setValue("currency", task.getLong("payrollgroupv.currency.id"));
                currencyIdStr = String.valueOf(task.getLong("payrollgroupv.currency.id"));
            }
            this.getView().setEnable(false, new String[] {"exratetable", "exratedate", "currency"});
        } else if (SWCStringUtils.isNotEmpty(currencyIdStr)) {
            this.getModel().setValue("currency", Long.parseLong(currencyIdStr));
        } else {
            this.getView().setEnable(false, new String[] {"exratetable", "exratedate"});
        }

        // 设置结果输出币种
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        String resultOutputCurrencyId = appCache.get("resultOutputCurrencyId", String.class);
        if (SWCStringUtils.isEmpty(resultOutputCurrencyId)) {
            resultOutputCurrencyId = currencyIdStr;
        }
        if (SWCStringUtils.isNotEmpty(resultOutputCurrencyId)) {
            this.getModel().setValue("outputCurrency", Long.parseLong(resultOutputCurrencyId));
        }
        // 重置提醒：数据发生变更或者重置数据
        String reloadType = (String) formShowParameter.getCustomParam("reloadType");
        if (PROP_CHANGE.equals(reloadType)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据发生变更，模拟取数结果与模拟计算结果已重置。", "FormulaAnalogCalPlugin_7", "swc-hsas-formplugin"));
        } else if (CLEAR_DATA.equals(reloadType)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("重置数据成功。", "FormulaAnalogCalPlugin_0", "swc-hsas-formplugin"));
        }
    }

    /**
     * The map is keyed by currency id as a string, with the "outputcurrencyN" field key as its
     * value, the shape handleSLItemData builds. Each key is parsed to a Long and written into its
     * field. An empty or missing map changes nothing.
     */
    private void setSalaryItemOutputCurrencyValue(String uniqueKey) {
        Map<String, String> outputCurrencyMap = FormulaUtils.getOutputCurrencyMap(uniqueKey);
        if (outputCurrencyMap == null || outputCurrencyMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, String> entry : outputCurrencyMap.entrySet()) {
            this.getModel().setValue(entry.getValue(), Long.parseLong(entry.getKey()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancelling here stops the operation before afterDoOperation handles it. Simulation
        // checks currency and exchange settings first; fetching needs a calc person because the
        // fetch service reads data through the person's calc task.
        FormOperate operate = (FormOperate) args.getSource();
        if ("analogcal".equals(operate.getOperateKey())) {
            // 模拟计算
            this.checkIsEmpty(args);
        } else if ("fetchdata".equals(operate.getOperateKey())) {
            // 模拟取数
            DynamicObject data = this.getModel().getDataEntity();
            DynamicObject calPerson = data.getDynamicObject("calperson");
            if (calPerson == null) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("模拟取数依赖核算名单获取相关数据，请维护“试算人员”后再试。", "FormulaAnalogCalPlugin_3", "swc-hsas-formplugin"));
            }
        }
    }

    /**
     * 1、核算币种不为空时，汇率表/汇率日期为必录；
     * 2、计算公式关联的数据分级中存在币种换算，则汇率表/汇率日期/核算币种为必录
     */
    private void checkIsEmpty(BeforeDoOperationEventArgs args) {
        // Rule 1 fails immediately when a currency is set but the exchange-rate table or date is
        // missing. Rule 2 applies only when the show params carry data grade codes: if any current
        // version of those grades has a currency on a condition or result row, then currency,
        // table and date are all required. A table id of 0 counts as unset.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject currency = data.getDynamicObject("currency");
        long exrateTableId = data.getLong("exratetable.id");
        Date exrateDate = data.getDate("exratedate");
        // 如果核算币种不为空，汇率表/汇率日期是否为空
        if (currency != null && (exrateTableId == 0L || exrateDate == null)) {
            this.getView().showErrorNotification(ResManager.loadKDString("尚未维护“汇率表”和“汇率日期”，请填写后重试。", "FormulaAnalogCalPlugin_10", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        // 处理2
        String dataGradeCode = (String) formShowParameter.getCustomParam("dataGradeCode");
        if (SWCStringUtils.isEmpty(dataGradeCode)) {
            // 无数据分级编码时不校验
            return;
        }
        DynamicObject calPerson = data.getDynamicObject("calperson");
        String[] itemArr = dataGradeCode.split(",");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        QFilter filter = new QFilter("uniquecode", "in", itemArr);
        BaseDataHisHelper.addHisVerFilter(filter);
        // With a calc person, only grade versions whose validity overlaps the task period count:
        // bsed must be on or before the task end, and bsled on or after the task start.
        if (calPerson != null) {
            // 根据核算名单获取开始/结束日期
            DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask")
                    .queryOriginalOne("id,startdate,enddate", calPerson.getLong("caltask.id"));
            filter.and("bsed", "<=", calTask.getDate("enddate"));
            filter.and("bsled", ">=", calTask.getDate("startdate"));
        }
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        // 获取条件结果集中的币种
        String fields = "id,boid,number,conditionentryidentify,conditioncurrency,resultentryidentify,resultcurrency";
        // Sorting by boid and then bsed descending puts the newest version of each grade first.
        // The HashSet add below returns false for every later row with the same boid, so only that
        // first, newest version is examined.
        DynamicObject[] dataList = helper.query(fields, new QFilter[] {filter},
            "boid asc,bsed desc");
        boolean isHasCurrency = false;
        Set<Long> boidSet = new HashSet<>(16);
        for (DynamicObject obj : dataList) {
            if (!boidSet.add(obj.getLong("boid"))) {
                // 相同的BOID，取最新的数据
                continue;
            }
            //判断条件是否存在币种列
            DynamicObjectCollection conditionList = obj.getDynamicObjectCollection("conditionentryidentify");
            for (DynamicObject condition : conditionList) {
                if (condition.getDynamicObject("conditioncurrency") != null) {
                    isHasCurrency = true;
                    break;
                }
            }
            // The scan stops at the first condition or result row with a currency, since one is
            // enough to demand full exchange settings.
            if (isHasCurrency) {
                break;
            }
            //判断结果是否存在币种列
            DynamicObjectCollection resultList = obj.getDynamicObjectCollection("resultentryidentify");
            for (DynamicObject result : resultList) {
                if (result.getDynamicObject("resultcurrency") != null) {
                    isHasCurrency = true;
                    break;
                }
            }
            if (isHasCurrency) {
                break;
            }
        }
        if (!isHasCurrency) {
            return;
        }
        // Reached only when a currency conversion exists. Rule 1 has already ruled out "currency
        // set but table or date missing", so this mostly catches a missing currency.
        if (currency == null || exrateTableId == 0L || exrateDate == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("计算公式逻辑存在币种换算，请维护“核算币种”、“汇率表”、“汇率日期”后再试。", "FormulaAnalogCalPlugin_2", "swc-hsas-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the operation has passed beforeDoOperation. Clearing reopens the form, while
        // simulation and fetching run their service calls here.
        FormOperate operate = (FormOperate) args.getSource();
        if ("cleardata".equals(operate.getOperateKey())) {
            // 重置数据
            this.clearData();
        } else if ("analogcal".equals(operate.getOperateKey())) {
            // 模拟计算
            this.analogCal();
        } else if ("fetchdata".equals(operate.getOperateKey())) {
            // 模拟取数
            this.fetchData();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Field controls, amount-versus-decimal choices and exchange settings are decided when the
        // form opens, so a change of calc person or currency reopens the form instead of patching
        // fields. reloadPage removes both calPersonId and currencyId first, so picking a person
        // drops a previously chosen currency param and picking a currency drops the person.
        // Clearing the field passes null and reopens without that param.
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeSets = args.getChangeSet();
        // Both fields are single header fields, so the first change entry carries the new value.
        ChangeData changeData = changeSets[0];
        switch(fieldKey) {
            case "calperson":
                // 试算人员
                DynamicObject calPerson = (DynamicObject) changeData.getNewValue();

                Long calPersonId = null;
                Long calTaskId = null;
                if (calPerson != null) {
                    calTaskId = calPerson.getLong("caltask.id");
                    calPersonId = calPerson.getLong("id");
                }
                this.reloadPage(calPersonId, calTaskId, null, PROP_CHANGE);
                break;
            case "currency":
                // 核算币种
                DynamicObject currency = (DynamicObject) changeData.getNewValue();
                Long currencyId = null;
                if (currency != null) {
                    currencyId = currency.getLong("id");
                }
                this.reloadPage(null, null, currencyId, PROP_CHANGE);
                break;
            default:break;
        }
    }

    /**
     * Reads the task's exchange-rate date plus the exchange-rate table and currency of its payroll
     * group version, which beforeBindData copies into the form.
     */
    private DynamicObject getTaskData(long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne("id,exratedate,payrollgroupv.exratetable.id,payrollgroupv.currency.id",
            calTaskId);
    }

    private void reloadPage(Long calPersonId, Long calTaskId, Long currencyId, String reloadType) {
        // Opens the same form in place of the current one. All current custom params carry over
        // except the four reload-specific ones. uniqueKey therefore stays the same and the cached
        // item data is reused. The removes act on the current parameter's own map, not on a copy.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_formulaanalogcal");
        parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        formShowParameter.getCustomParams().remove("calPersonId");
        formShowParameter.getCustomParams().remove("calTaskId");
        formShowParameter.getCustomParams().remove("currencyId");
        formShowParameter.getCustomParams().remove("reloadType");
        parameter.getCustomParams().putAll(formShowParameter.getCustomParams());
        // calTaskId is sent only together with a calc person, since beforeBindData reads it only
        // in that case.
        if (calPersonId != null) {
            parameter.setCustomParam("calPersonId", calPersonId);
            parameter.setCustomParam("calTaskId", calTaskId);
        }
        if (currencyId != null) {
            parameter.setCustomParam("currencyId", String.valueOf(currencyId));
        }
        parameter.setCustomParam("reloadType", reloadType);
        this.getView().showForm(parameter);
    }

    private void fetchData() {
        // 防重复处理
        getView().setEnable(Boolean.FALSE ,"analogcal");
        DynamicObject data = this.getModel().getDataEntity();
        Long calPersonId = data.getLong("calperson.id");
        Long calTaskId = data.getLong("calperson.caltask.id");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        // 获取支持项目数据
        Map<String, Object> spItemDataMap = this.getSpItemDataMap();
        try {
            // The service gets the task id, person id, formula id and the current support item
            // values. It answers with a map holding "success", "message" and "data".
            Map<String, Object> responseMap = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "fetchItemData", new Object[] {calTaskId, calPersonId, formulaId, spItemDataMap});
            if (!(boolean) responseMap.get("success")) {
                this.getView().showErrorNotification((String) responseMap.get("message"));
                getView().setEnable(Boolean.TRUE ,"analogcal");
                return;
            }
            Map<String, Object> resultMap = (Map<String, Object>) responseMap.get("data");
            // A response with no "data" is treated as an empty result, so every fetched field
            // below is set to null.
            if (resultMap == null) {
                resultMap = new HashMap<>(0);
            }
            if (itemDataTypeMap != null) {
                for (Map.Entry<String, Map<String, String>> entry : itemDataTypeMap.entrySet()) {
                    String uniqueCode = entry.getValue().get("uniqueCode");
                    // Salary and support values stay as the user entered them. Every other field,
                    // property fields included, is overwritten with the fetched value looked up by
                    // its original-case uniqueCode, so a code missing from the result clears that
                    // field.
                    if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SP_")) {
                        // 过滤薪资项目和支持项目字段
                        continue;
                    }
                    this.getModel().setValue(entry.getKey(), resultMap.get(uniqueCode));
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("模拟取数成功。", "FormulaAnalogCalPlugin_4", "swc-hsas-formplugin"));
        } catch (Exception ex) {
            logger.error("fetchData error", ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
        // 防重复处理
        getView().setEnable(Boolean.TRUE ,"analogcal");
    }

    private void analogCal() {
        // Disables fetching during the simulation. Every path that ends the method, early returns
        // included, enables it again.
        getView().setEnable(Boolean.FALSE , "fetchdata");
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject currency = data.getDynamicObject("currency");
        Long exrateTableId = data.getLong("exratetable.id");
        Date exrateDate = data.getDate("exratedate");
        DynamicObject calPerson = data.getDynamicObject("calperson");
        Map<String, Object> requestMap = new HashMap<>(16);
        Integer amtPrecision = null;
        boolean isHasCurrencyFlag = false;
        // With a currency, its id, amount precision and name go to the service, and amount inputs
        // are converted into it. Without one, amount results are later scaled to 18 decimals.
        if (currency != null) {
            requestMap.put("currencyId", currency.getLong("id"));
            amtPrecision = currency.getInt("amtprecision");
            requestMap.put("amtPrecision", amtPrecision);
            requestMap.put("currencyName", currency.getString("name"));
            isHasCurrencyFlag = true;
        } else {
            amtPrecision = 18;
        }
        // Collecting the inputs can fail, for example when dealExchangeRate finds no rate between
        // two currencies. The message is then shown in failmsg instead of calling the service.
        try {
            if (!itemDataTypeMap.isEmpty()) {
                this.addFieldValue(data, requestMap, isHasCurrencyFlag);
            }
        } catch (Exception ex) {
            this.getView().setVisible(false, "resultvalue", "amountvalue");
            this.getView().setVisible(true, "failmsg");
            this.getModel().setValue("failmsg", ex.getMessage());
            this.getView().setEnable(true, "fetchdata");
            this.getView().showTipNotification(ResManager.loadKDString("模拟计算失败。", "FormulaAnalogCalPlugin_8", "swc-hsas-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        requestMap.put("formulaId", formulaId);
        // calPersonId defaults to 0 so the key is always in the request, while calTaskId is added
        // only with a real person.
        Long calPersonId = 0L;
        if (calPerson != null) {
            calPersonId = calPerson.getLong("id");
            long calTaskId = calPerson.getLong("caltask.id");
            requestMap.put("calTaskId", calTaskId);
        }
        requestMap.put("calPersonId", calPersonId);
        if (exrateDate != null) {
            requestMap.put("exrateDate", exrateDate);
        }
        if (exrateTableId != 0L) {
            requestMap.put("exrateTableId", exrateTableId);
        }
        // Formatting settings for the result come from the show params. resultCode is the key of
        // the result inside the returned data. dataRound is a rounding-option id mapped to a
        // RoundingMode (HALF_UP when absent), and dataPrecision is mapped to a scale (18 when
        // absent).
        String resultCode = (String) formShowParameter.getCustomParam("resultCode");
        String dataTypeStr = (String) formShowParameter.getCustomParam("dataType");
        String dataRound = (String) formShowParameter.getCustomParam("dataRound");
        String dataPrecision = (String) formShowParameter.getCustomParam("dataPrecision");
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (SWCStringUtils.isNotEmpty(dataRound)) {
            roundingMode = ItemDataUtils.getRoundingMode(Long.parseLong(dataRound));
        }
        int scale = 18;
        if (SWCStringUtils.isNotEmpty(dataPrecision)) {
            scale = ItemDataUtils.getScal(Long.parseLong(dataPrecision));
        }
        long dataTypeId = Long.parseLong(dataTypeStr);
        try {
            Map<String, Object> responseMap = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "analogCal", new Object[] {requestMap});
            if (!(boolean) responseMap.get("success")) {
                String message = (String) responseMap.get("message");
                this.getView().setVisible(false, "resultvalue", "amountvalue");
                this.getView().setVisible(true, "failmsg");
                this.getModel().setValue("failmsg", message);
                this.getView().setEnable(true, "fetchdata");
                this.getView().showTipNotification(ResManager.loadKDString("模拟计算失败。", "FormulaAnalogCalPlugin_8", "swc-hsas-formplugin"));
                return;
            }
            Map<String, Object> resultMap = (Map<String, Object>) responseMap.get("data");
            Object value = resultMap.get(resultCode);
            // A missing result is still reported as success, and shows as an empty text value.
            if (value == null) {
                this.getModel().setValue("resultvalue", "");
                this.getView().setVisible(true, "resultvalue");
                this.getView().setVisible(false, "failmsg", "amountvalue");
                this.getView().setEnable(true, "fetchdata");
                this.getView().showSuccessNotification(ResManager.loadKDString("模拟计算成功。", "FormulaAnalogCalPlugin_9", "swc-hsas-formplugin"));
                return;
            }
            List<String> showList = new ArrayList<>(1);
            List<String> hideList = new ArrayList<>(1);
            hideList.add("failmsg");
            // The data type of the result picks the display: text or amount value. failmsg is
            // always hidden on success.
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                Date dateValue = (Date) value;
                this.getModel().setValue("resultvalue", SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd"));
                showList.add("resultvalue");
                hideList.add("amountvalue");
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // Numeric results are rounded to the configured scale. Example: 3.14159 with scale
                // 2 and HALF_UP shows as "3.14".
                BigDecimal decimalValue = (BigDecimal) value;
                decimalValue = decimalValue.setScale(scale, roundingMode);
                this.getModel().setValue("resultvalue", decimalValue.toPlainString());
                showList.add("resultvalue");
                hideList.add("amountvalue");
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                // With a calc currency, the amount is converted from that currency to the output
                // currency when one is set, rounded to the output currency's amount precision, and
                // shown in the amount field. Without a calc currency it is rounded to 18 places
                // and shown as plain text.
                BigDecimal amountValue = (BigDecimal) value;
                if (currency != null) {
                    DynamicObject resultCurrency = data.getDynamicObject("outputcurrency");
                    if (resultCurrency != null) {
                        amountValue = dealExchangeRate(currency.getLong("id"),
                                resultCurrency.getLong("id"), exrateTableId, exrateDate,
                                currency.getString("name"), resultCurrency.getString("name"),
                                amountValue);
                        amountValue = amountValue.setScale(resultCurrency.getInt("amtprecision"), roundingMode);
                    }
                    this.getModel().setValue("amountvalue", amountValue);
                    showList.add("amountvalue");
                    hideList.add("resultvalue");
                } else {
                    amountValue = amountValue.setScale(amtPrecision, roundingMode);
                    this.getModel().setValue("resultvalue", amountValue.toPlainString());
                    showList.add("resultvalue");
                    hideList.add("amountvalue");
                }
            } else {
                this.getModel().setValue("resultvalue", String.valueOf(value));
                showList.add("resultvalue");
                hideList.add("amountvalue");
            }
            this.getView().setVisible(true, showList.toArray(new String[0]));
            this.getView().setVisible(false, hideList.toArray(new String[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("模拟计算成功。", "FormulaAnalogCalPlugin_9", "swc-hsas-formplugin"));
        } catch (Exception ex) {
            logger.error("analogCal error", ex);
            this.getView().setVisible(false, "resultvalue", "amountvalue");
            this.getView().setVisible(true, "failmsg");
            this.getModel().setValue("failmsg", ex.getMessage());
            this.getView().showTipNotification(ResManager.loadKDString("模拟计算失败。", "FormulaAnalogCalPlugin_8", "swc-hsas-formplugin"));
        }
        // Enables fetching again after success or a caught exception. The early failure returns
        // above enable it themselves.
        this.getView().setEnable(true, "fetchdata");
    }

    /**
     * Collects only support item fields, recognised by the "sp_" prefix of their lowercased key,
     * and keys each value by its original-case uniqueCode. The false flag means amounts are sent
     * as entered, without currency conversion.
     */
    private Map<String, Object> getSpItemDataMap() {
        Map<String, Object> spItemDataMap = new HashMap<>(16);
        DynamicObject data = this.getModel().getDataEntity();
        for (Map.Entry<String, Map<String, String>> entry : itemDataTypeMap.entrySet()) {
            if (!entry.getKey().startsWith("sp_")) {
                // 只处理支持项目字段
                continue;
            }
            dealItemDataByType(entry, data, spItemDataMap, false);
        }
        return spItemDataMap;
    }

    /**
     * Sends every field, item fields and property fields alike, under its uniqueCode.
     * isHasCurrencyFlag decides whether amounts are converted into the calc currency.
     */
    private void addFieldValue(DynamicObject data, Map<String, Object> requestMap, boolean isHasCurrencyFlag) {
        for (Map.Entry<String, Map<String, String>> entry : itemDataTypeMap.entrySet()) {
            dealItemDataByType(entry, data, requestMap, isHasCurrencyFlag);
        }
    }

    private void dealItemDataByType(Map.Entry<String, Map<String, String>> entry,
                                    DynamicObject data, Map<String, Object> requestMap, boolean isHasCurrencyFlag) {
        // The data type decides which model getter reads the field. Null values are left out, so
        // the service sees a missing key instead of a null entry.
        long dataTypeId = Long.parseLong(entry.getValue().get("dataTypeId"));
        Object value;
        if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
            value = data.getDate(entry.getKey());
        } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
            value = this.dealExChangeRateData(entry.getValue(), data, isHasCurrencyFlag, entry.getKey());
        } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            value = data.getBigDecimal(entry.getKey());
        } else {
            value = data.getString(entry.getKey());
        }
        if (value != null) {
            requestMap.put(entry.getValue().get("uniqueCode"), value);
        }
    }

    private BigDecimal dealExChangeRateData(Map<String, String> itemInfoMap, DynamicObject data,
                                            boolean isHasCurrencyFlag, String fieldKey) {
        // An amount typed for a salary item with its own output currency is taken to be in that
        // currency, and is converted into the calc currency. The amount comes back unchanged when
        // the item has no output currency, when no calc currency is set, or when it is empty.
        String outputCurrencyId = itemInfoMap.get("outputCurrencyId");
        BigDecimal amountValue = data.getBigDecimal(fieldKey);
        if (SWCStringUtils.isEmpty(outputCurrencyId) || !isHasCurrencyFlag || amountValue == null) {
            return amountValue;
        }
        BigDecimal value = this.dealExchangeRate(Long.valueOf(outputCurrencyId),
                data.getLong("currency.id"),data.getLong("exratetable.id"),data.getDate("exratedate"),
                itemInfoMap.get("outputCurrencyName"),data.getString("currency.name"), amountValue);

        // The converted amount is rounded to the calc currency's amount precision, using the
        // item's own rounding option. This happens even when the two currencies are the same and
        // no conversion took place.
        value = value.setScale(data.getInt("currency.amtprecision"),
                ItemDataUtils.getRoundingMode(Long.parseLong(itemInfoMap.get("dataRoundId"))));
        return value;
    }

    private BigDecimal dealExchangeRate(Long oriCurrencyId,Long targetCurrencyId, Long exratetableId,Date exratedate,
                                        String oriCurrencyName,String targetCurrencyName,BigDecimal value) {
        // The same currency on both sides returns the value untouched, with no exchange-rate
        // lookup.
        if (Objects.equals(oriCurrencyId, targetCurrencyId)) {
            return value;
        }
        ExchangeRateInfo info = ExchangeRateHelper.getExchangeRateInfo(oriCurrencyId, targetCurrencyId,
                exratetableId, exratedate);
        // No rate between the two currencies in the given table and date raises a business
        // exception naming both currencies. analogCal catches it and shows it in failmsg.
        if (null == info){
            throw new KDBizException(ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请处理。", "FormulaAnalogCalPlugin_11", "swc-hsas-formplugin", oriCurrencyName, targetCurrencyName));
        }
        BigDecimal itemValue;
        // The quote type picks the direction. When it is true the value is divided by the rate at
        // 18 decimals, otherwise multiplied. Example with rate 7: 100 becomes
        // 14.285714285714285714 when divided, or 700 when multiplied.
        if (info.getQuoteType()) {
            itemValue = value.divide(info.getExchangeRate(), 18,BigDecimal.ROUND_HALF_UP);
        } else {
            itemValue = value.multiply(info.getExchangeRate());
        }
        return itemValue;
    }

    private void clearData() {
        // Reopening with no person or currency and the CLEAR_DATA type starts a fresh model, while
        // the cached item data is kept for the same uniqueKey.
        this.reloadPage(null, null, null, CLEAR_DATA);
    }

    private Map<String/* 业务项目编码 */, List<Map<String, String>>> getBsItemPropRelMap(String uniqueKey) {
        // Returns null when nothing is cached. Otherwise the map is keyed by the original-case
        // business item code, and each list entry holds uniquecode, name, dataTypeId, scale and
        // dataLength as strings.
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        String bsItemPropRelMapStr = appCache.get("bsItemPropRelMap", String.class);
        if (SWCStringUtils.isEmpty(bsItemPropRelMapStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(bsItemPropRelMapStr, Map.class);
    }

    private Map<String /*图标 SL/SP/FT/AC/BS/ATTBS*/, List<Map<String, Object>>> getItemDataMap(Long formulaId, String uniqueKey) {
        // A null formulaId yields an empty map, which makes beforeBindData show the no-parameter
        // panel. Otherwise the first call for a uniqueKey queries the formula and all its
        // dependent items and caches the results, and every later call reads the cache.
        if (formulaId == null) {
            return new HashMap<>(0);
        }
        Map<String /*图标 SL/SP/FT/AC/BS/ATTBS*/, List<Map<String, Object>>> itemDataMap = new HashMap<>(16);
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        String itemDataStr = appCache.get("itemDataMap", String.class);
        if (SWCStringUtils.isNotEmpty(itemDataStr)) {
            itemDataMap = SerializationUtils.fromJsonString(itemDataStr, Map.class);
            return itemDataMap;
        }

        // The formula record holds the dependent item codes of each group as comma-separated
        // strings.
        DynamicObject formulaData = getFormulaData(formulaId);
        // A local map, separate from the field of the same name. It is filled by every handler
        // below, serialised into the cache, and later read back into the field by onGetControl.
        Map<String /* 项目字段类型、项目编码 */, Map<String, String>> itemDataTypeMap = new HashMap<>(16);
        // outputCurrencyMap->币种与字段名的映射集合 key->val币种id与字段名称的映射
        Map<String, String> outputCurrencyMap = new HashMap<>(16);
        // slItemList->薪资项目
        List<Map<String, Object>> slItemList = handleSLItemData("hsbs_salaryitem", formulaData.getString("dependonsitem"), itemDataTypeMap, outputCurrencyMap);
        // spItemList->支持项目
        List<Map<String, Object>> spItemList = handleItemData("hsbs_supportitem", formulaData.getString("dependonspitem"), itemDataTypeMap);
        // ftItemList->取数项目
        List<Map<String, Object>> ftItemList = handleItemData("hsbs_fetchitem", formulaData.getString("dependonftitem"), itemDataTypeMap);
        // acItemList->累计器项目
        List<Map<String, Object>> acItemList = handleItemData("hsas_accumulator", formulaData.getString("dependonacc"), itemDataTypeMap);
        // Only non-empty groups get a key, so callers tell "no items" apart by a missing key.
        if (!SWCListUtils.isEmpty(slItemList)) {
            itemDataMap.put("slItemList", slItemList);
        }
        if (!SWCListUtils.isEmpty(spItemList)) {
            itemDataMap.put("spItemList", spItemList);
        }
        if (!SWCListUtils.isEmpty(ftItemList)) {
            itemDataMap.put("ftItemList", ftItemList);
        }
        if (!SWCListUtils.isEmpty(acItemList)) {
            itemDataMap.put("acItemList", acItemList);
        }
        // bsItemList -> 业务项目（普通）、attrBsItemList -> 业务项目（属性）
        Map<String /*项目编码*/, List<Map<String, String>>> bsItemPropRelMap = new HashMap<>(16);
        handleBsItemData(formulaData, itemDataTypeMap, itemDataMap, bsItemPropRelMap);
        //  缓存至App中
        appCache.put("itemDataMap", SerializationUtils.toJsonString(itemDataMap));
        appCache.put("itemDataTypeMap", SerializationUtils.toJsonString(itemDataTypeMap));
        appCache.put("bsItemPropRelMap", SerializationUtils.toJsonString(bsItemPropRelMap));
        // Stored only when the formula's own salary item defines an output currency.
        // beforeBindData falls back to the calc currency otherwise.
        if (formulaData.getLong("salaryitem.outputcurrency.id") != 0) {
            appCache.put("resultOutputCurrencyId", String.valueOf(formulaData.getLong("salaryitem.outputcurrency.id")));
        }
        // Unlike the other entries, this one is put as a map, not as a JSON string.
        appCache.put("outputCurrencyMap", outputCurrencyMap);

        return itemDataMap;
    }

    /**
     * Splits the business items the formula depends on into attribute items (classification "1")
     * and ordinary ones. For cyclic items (cycle "1") it keeps only the properties the formula
     * references, listed in bsitemprop. Every item goes into itemDataTypeMap under its lowercased
     * code, and the kept properties are recorded both on the item and in bsItemPropRelMap.
     */
    private void handleBsItemData(DynamicObject formulaData, Map<String, Map<String, String>> itemDataTypeMap,
        Map<String, List<Map<String, Object>>> itemDataMap, Map<String, List<Map<String, String>>> bsItemPropRelMap) {
        String bsItemStr = formulaData.getString("dependonbsitem");
        if (SWCStringUtils.isEmpty(bsItemStr)) {
            return;
        }
        String[] bsItemArr = bsItemStr.split(",");
        // 业务项目属性信息
        String bsItemPropStr = formulaData.getString("bsitemprop");
        List<String> bsItemPropList = null;
        if (SWCStringUtils.isNotEmpty(bsItemPropStr)) {
            String[] propArr = bsItemPropStr.split(",");
            bsItemPropList = Arrays.asList(propArr);
        } else {
            // With no referenced properties the list stays empty, so handleItemPropData skips
            // every property and no item gets a property label.
            bsItemPropList = new ArrayList<>(0);
        }
        // 获取要显示的项目数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("uniquecode", "in", bsItemArr);
        String fields = "id,name,uniquecode,classification,datatype,datalength,scalelimit,cycle,bizitempropentry,bizitemprop";
        DynamicObject[] bizItemList = helper.query(fields, new QFilter[] {filter});

        List<Map<String, Object>> attBsItemList = new ArrayList<>(10);
        List<Map<String, Object>> bsItemList = new ArrayList<>(10);
        // itemPropList 该业务项目对应的属性项集合
        List<Map<String, String>> itemPropList = null;
        Map<String, Object> tempMap = null;
        Map<String, String> itemMap = null;
        for (DynamicObject item : bizItemList) {
            tempMap = new HashMap<>(16);
            String uniqueCode = item.getString("uniquecode");
            tempMap.put("uniquecode", uniqueCode);
            tempMap.put("itemId", String.valueOf(item.getLong("id")));
            tempMap.put("name", item.getString("name"));
            tempMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            tempMap.put("scale", item.getString("scalelimit"));
            tempMap.put("dataLength", item.getInt("datalength"));
            itemMap = new HashMap<>(2);
            itemMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemMap.put("uniqueCode", uniqueCode);
            itemDataTypeMap.put(uniqueCode.toLowerCase(Locale.ROOT), itemMap);
            if ("1".equals(item.getString("cycle"))) {
                // 周期性业务项目
                itemPropList = handleItemPropData(item, itemDataTypeMap, bsItemPropList);
                // The property list is attached only when it is non-empty, since addPropLable and
                // registerBsItemProp both treat a missing list as "no properties".
                if (itemPropList != null && !itemPropList.isEmpty()) {
                    // 记录属性数据
                    bsItemPropRelMap.put(item.getString("uniquecode"), itemPropList);
                    tempMap.put("itemPropList", itemPropList);
                }
            }
            String classification = item.getString("classification");
            if ("1".equals(classification)) {
                // 属性项
                attBsItemList.add(tempMap);
            } else {
                bsItemList.add(tempMap);
            }
        }
        if (!SWCListUtils.isEmpty(attBsItemList)) {
            itemDataMap.put("attBsItemList", attBsItemList);
        }
        if (!SWCListUtils.isEmpty(bsItemList)) {
            itemDataMap.put("bsItemList", bsItemList);
        }
    }

    /**
     * Returns null when the item has no property entries, and an empty list when none of them are
     * referenced. Each kept property is also entered in itemDataTypeMap under the lowercased key
     * "<item>_@_<prop>". Its uniqueCode there is the original-case combined key, so simulation
     * sends property values under that combined code.
     */
    private List<Map<String, String>> handleItemPropData(DynamicObject item,
        Map<String, Map<String, String>> itemDataTypeMap, List<String> bsItemPropList) {
        DynamicObjectCollection entryList = item.getDynamicObjectCollection("bizitempropentry");
        if (entryList == null || entryList.isEmpty()) {
            return null;
        }
        String propUniqueCode = null;
        List<Map<String, String>> itemPropList = new ArrayList<>(10);
        Map<String, String> tempMap = null;
        Map<String, String> propMap = null;
        for (DynamicObject entry : entryList) {
            propUniqueCode = entry.getString("bizitemprop.propuniquecode");
            if (!bsItemPropList.contains(propUniqueCode)) {
                // 仅处理公式引用的属性项
                continue;
            }
            tempMap = new HashMap<>(16);
            tempMap.put("uniquecode", propUniqueCode);
            tempMap.put("name", entry.getString("bizitemprop.name"));
            tempMap.put("dataTypeId", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
            tempMap.put("scale", String.valueOf(entry.getLong("bizitemprop.scalelimit")));
            tempMap.put("dataLength", String.valueOf(entry.getInt("bizitemprop.datalength")));
            itemPropList.add(tempMap);
            // 将属性项编码也添加到字段数据类型集合中
            String propKey = item.getString("uniquecode") + SPLITSTR + propUniqueCode;
            propMap = new HashMap<>(2);
            propMap.put("dataTypeId", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
            propMap.put("uniqueCode", propKey);
            itemDataTypeMap.put(propKey.toLowerCase(Locale.ROOT), propMap);
        }
        return itemPropList;
    }

    /**
     * Like handleItemData, but also reads the output currency, rounding option and currency
     * precision of each salary item. Items whose output currency id is 0 get none of the currency
     * entries. Missing codes yield an empty list.
     */
    private List<Map<String, Object>> handleSLItemData(String entityId, String itemCodeStr,
        Map<String, Map<String, String>> itemDataTypeMap, Map<String, String> outputCurrencyMap) {
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return new ArrayList<>(0);
        }
        String[] itemCodeArr = itemCodeStr.split(",");
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        QFilter filter = new QFilter("uniquecode", "in", itemCodeArr);
        String fields = "id,name,uniquecode,datatype.id,dataprecision.scale,dataround.id,"
            + "datalength,outputcurrency.id,outputcurrency.name,outputcurrency.amtprecision";
        DynamicObjectCollection itemDataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Map<String, Object>> itemInfoList = new ArrayList<>(10);
        Map<String, Object> tempMap = null;
        Map<String, String> itemMap = null;
        Long outputCurrencyId = null;
        for (DynamicObject item : itemDataList) {
            tempMap = new HashMap<>(16);
            String uniqueCode = item.getString("uniquecode");
            tempMap.put("itemId", String.valueOf(item.getLong("id")));
            tempMap.put("uniquecode", uniqueCode);
            tempMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            tempMap.put("scale", String.valueOf(item.getInt("dataprecision.scale")));
            tempMap.put("dataLength", item.getInt("datalength"));
            tempMap.put("name", item.getString("name"));
            outputCurrencyId = item.getLong("outputcurrency.id");
            itemInfoList.add(tempMap);
            itemMap = new HashMap<>(8);
            itemMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemMap.put("uniqueCode", uniqueCode);
            if (outputCurrencyId != 0) {
                // 有定义输出币种设置
                tempMap.put("outputCurrency", String.valueOf(outputCurrencyId));
                tempMap.put("outputCurrencyName", item.getString("outputcurrency.name"));
                itemMap.put("outputCurrencyId", String.valueOf(outputCurrencyId));
                itemMap.put("outputCurrencyName", item.getString("outputcurrency.name"));
                itemMap.put("outputCurrencyScale", String.valueOf(item.getInt("outputcurrency.amtprecision")));
                itemMap.put("dataRoundId", String.valueOf(item.getLong("dataround.id")));
                // Each distinct output currency gets one shared field key "outputcurrencyN", with
                // N being the map size plus one when the currency is first seen. Example: items A
                // (currency 10), B (currency 20) and C (currency 10) get outputcurrency1,
                // outputcurrency2 and outputcurrency1 again.
                String outputFieldKey = outputCurrencyMap.get(String.valueOf(outputCurrencyId));
                int index = outputCurrencyMap.size() + 1;
                if (SWCStringUtils.isEmpty(outputFieldKey)) {
                    outputFieldKey = "outputcurrency" + index;
                    outputCurrencyMap.put(String.valueOf(outputCurrencyId), outputFieldKey);
                }
                tempMap.put("outputFieldKey", outputFieldKey);
            }
            itemDataTypeMap.put(uniqueCode.toLowerCase(Locale.ROOT), itemMap);
        }
        return itemInfoList;
    }

    /**
     * Generic loader for support, fetch and accumulator items. It queries the listed codes, builds
     * one display map per item and one type entry keyed by the lowercased code. Support items read
     * their real data length, and the other groups get a fixed text length of 255.
     */
    private List<Map<String, Object>> handleItemData(String entityId, String itemCodeStr,
        Map<String /* 项目字段类型、项目编码 */, Map<String, String>> itemDataTypeMap) {
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return new ArrayList<>(0);
        }
        String[] itemCodeArr = itemCodeStr.split(",");
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        QFilter filter = new QFilter("uniquecode", "in", itemCodeArr);
        String fields = "id,name,uniquecode,datatype.id,dataprecision.scale";
        boolean isHasDataLength = false;
        if ("hsbs_supportitem".equals(entityId)) {
            fields = fields + ",datalength";
            isHasDataLength = true;
        } else if ("hsbs_salaryitem".equals(entityId)) {
            fields = fields + ",datalength,outputcurrency.id";
            isHasDataLength = true;
        }
        DynamicObjectCollection itemDataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Map<String, Object>> itemInfoList = new ArrayList<>(10);
        Map<String, Object> tempMap = null;
        Map<String, String> itemMap = null;
        for (DynamicObject item : itemDataList) {
            tempMap = new HashMap<>(16);
            String uniqueCode = item.getString("uniquecode");
            tempMap.put("itemId", String.valueOf(item.getLong("id")));
            tempMap.put("uniquecode", uniqueCode);
            tempMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            tempMap.put("scale", String.valueOf(item.getInt("dataprecision.scale")));
            if (isHasDataLength) {
                tempMap.put("dataLength", item.getInt("datalength"));
            } else {
                tempMap.put("dataLength", 255);
            }
            tempMap.put("name", item.getString("name"));
            itemInfoList.add(tempMap);

            itemMap = new HashMap<>(2);
            itemMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemMap.put("uniqueCode", uniqueCode);
            itemDataTypeMap.put(uniqueCode.toLowerCase(Locale.ROOT), itemMap);
        }
        return itemInfoList;
    }

    private DynamicObject getFormulaData(long formulaId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        String fields = "id,name,salaryitem.id,salaryitem.outputcurrency.id,executeexp,dependonsitem,dependonbsitem,"
            + "dependonspitem,dependonacc,dependonftitem,bsitemprop";
        // Reads the formula record with its dependent item code lists, referenced business
        // properties and the output currency of its salary item.
        return helper.queryOriginalOne(fields, formulaId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // Removes every entry cached for this uniqueKey, so a later opening rebuilds the item data
        // from the current formula instead of reusing stale fields.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        appCache.remove("itemDataMap");
        appCache.remove("itemDataTypeMap");
        appCache.remove("bsItemPropRelMap");
        appCache.remove("outputCurrencyMap");
        appCache.remove("resultOutputCurrencyId");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the calc person F7 is restricted. Any other field opens its list unchanged.
        String fieldKey = evt.getProperty().getName();
        switch(fieldKey) {
            case "calperson":
                // 试算人员
                this.checkAndAddCalPersonFilter(evt);
                break;
            default:break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id tells which dialog closed. Only the business item property dialog is
        // handled.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch(actionId) {
            case "hsas_bsitempropvalue":
                this.setItemPropValue(returnData);
                break;
            default:break;
        }
    }

    /**
     * Writes each returned entry straight into the model. The dialog's keys must therefore be the
     * lowercased "<item>_@_<prop>" field keys sent in opeanBizItemPropValuePage. A dialog closed
     * without data returns null and changes nothing.
     */
    private void setItemPropValue(Object returnData) {
        if (returnData == null) {
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>)returnData;
        for ( Map.Entry<String, Object> entry :  resultMap.entrySet()) {
            this.getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    private void checkAndAddCalPersonFilter(BeforeF7SelectEvent evt) {
        // Narrows step by step: rule versions whose entries use the formula (formulaBoId), then
        // tasks using those versions that are not tasktype "2" and not retro tasks, then those
        // that ended within the last year, then calc persons of those tasks, and finally people
        // whose salary file the user may see. Each empty step cancels the F7 with a message: "no
        // usable list" for the first two steps, "only the last year" for the last two.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long formulaBoId = (Long) formShowParameter.getCustomParam("formulaBoId");
        // 根据公式ID获取核算规则
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("calruleitementry.formula.id", "=", formulaBoId);
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObjectCollection calRuleList = ruleHelper.queryOriginalCollection(
                "id,number,calruleitementry.formula.id", new QFilter[] {filter});
        // These are rule version ids, matched below against the task's rule version.
        Set<Long> calRuleVIdSet = calRuleList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        if (calRuleVIdSet.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("不存在可用的核算名单，请创建使用该计算公式的薪资核算任务后重试。", "FormulaAnalogCalPlugin_5",
                    "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 根据核算规则获取核算任务
        QFilter taskFilter = new QFilter("calrulev.id", "in", calRuleVIdSet);
        taskFilter.and(new QFilter("tasktype", "!=", "2"));
        taskFilter.and(new QFilter("isretrotask", "=", false));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Counted before the date condition is added, so that "no task at all" and "no recent
        // task" lead to different messages.
        int taskCount = helper.count(new QFilter[] {taskFilter});
        if (taskCount == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("不存在可用的核算名单，请创建使用该计算公式的薪资核算任务后重试。", "FormulaAnalogCalPlugin_5",
                    "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 仅取结束日期在一年内的核算任务
        Calendar nowDate = Calendar.getInstance();
        nowDate.add(Calendar.YEAR, -1);
        Date oneYearAgo = nowDate.getTime();
        taskFilter.and("enddate", ">=", oneYearAgo);
        DynamicObjectCollection taskList = helper.queryOriginalCollection("id", new QFilter[] {taskFilter});
        Set<Long> calTaskIdSet = new HashSet<>(16);
        for (DynamicObject obj : taskList) {
            calTaskIdSet.add(obj.getLong("id"));
        }
        if (calTaskIdSet.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅允许对最近一年的核算名单进行模拟计算，请创建薪资核算任务并添加核算名单后重试。", "FormulaAnalogCalPlugin_6", "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("caltask.id", "in", calTaskIdSet);
        // 判断试算人员中中是否存在对应一年内的可用核算人员
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        // Counts persons before the permission filter is added, so the message reflects only
        // whether recent persons exist at all.
        int count = personHelper.count(new QFilter[] {qFilter});
        if (count == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅允许对最近一年的核算名单进行模拟计算，请创建薪资核算任务并添加核算名单后重试。", "FormulaAnalogCalPlugin_6", "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 添加核算名单所在的人力云对薪资档案具备查看权限，并且薪资档案为生效状态
       qFilter.and(this.getHasPermsSalaryFileFilter());
       ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
       showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 增加过滤条件：具有查看权限和生效并且使用状态为启用的薪资档案
     */
    private QFilter getHasPermsSalaryFileFilter() {
        // 查看权限过滤
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_salaryfile",
            "47150e89000000ac");
        // With no data rule filters, a condition that never holds ("1" = 2) is returned, so the F7
        // list shows no one.
        if(qFilterList == null){
            // 查询出不存在的一个数据模拟无权限
            return new QFilter("1","=", 2);
        }
        // 查询当前用户所具有的人力云组织列表
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
            "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
        // Salary files must be in status "C", on their current history version, enabled ("1"), and
        // pass every data rule filter. They are limited to the permitted organisations unless the
        // user has all of them.
        QFilter filter = new QFilter("status", "=", "C");
        BaseDataHisHelper.addHisCurrFilter(filter);
        for (QFilter temp : qFilterList) {
            filter.and(temp);
        }
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
        filter.and(new QFilter("enable", "=", "1"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObjectCollection salaryFileList = helper.queryOriginalCollection("id", new QFilter[] {filter});
        Set<Long> salaryFileIdSet = salaryFileList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        // The salary files are resolved to ids here and returned as an "in" filter on the calc
        // person's salary file.
        return new QFilter("salaryfile.id", "in", salaryFileIdSet);
    }
}
