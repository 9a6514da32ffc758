/*
 * Shows insurance data as a list whose columns grow with the audited, enabled insurance items, one
 * per item, keyed by the item id. The item list is queried once and cached in a field shared by
 * getEntityType, beforeCreateListColumns, addItemProp and the nested data provider. getEntityType
 * adds a property per item to a clone of the entity type, the provider extends each page's row
 * type the same way and fills values from the record's entry rows, and getQueryResult registers
 * number formats for the decimal ones. Changing the withhold date runs as a round trip:
 * beforeDoOperation opens the dialog, and closedCallBack runs the "changgewithholddateop"
 * operation with the returned values, then refreshes.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.dynamiclist.SWCDynamicListPlugin;

/**
 * 社保数据动态 列表
 */
public class InsuranceDataList extends SWCDynamicListPlugin {
    /**
     * Used to log a failed entity type clone and to trace the stages of
     * InsuranceDataList.InsuranceLoadDataImpl.getData.
     */
    private final Log log = LogFactory.getLog(InsuranceDataList.class);
    /**
     * 查看推送日志
     */
    public static final String DONOTHING_VIEWPUSHLOG= "donothing_viewpushlog";
    /**
     * 修改缴费日期
     */
    public static final String DONOTHING_CHANGGEWITHHOLDDATE= "changgewithholddate";
    /**
     * 修改缴费日期 操作
     */
    public static final String DONOTHING_CHANGGEWITHHOLDDATEOP= "changgewithholddateop";
    /**
     * 缓存社保项目，避免重复查询
     */
    private DynamicObjectCollection insuranceItems;

    @Override
    public void initialize() {
        this.getView().addCustomControls("billlistap");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        IListView listView = (IListView) getView();
        switch (operateKey){
            // Opens the "hcsi_insurpushlog" list in a new main tab with rights preset and the
            // custom parameter "isHsas" set to true.
            case DONOTHING_VIEWPUSHLOG:
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId("hcsi_insurpushlog");
                listShowParameter.setFormId("bos_list");
                listShowParameter.setHasRight(true);
                // 将此处的标识参数设定为Boolean.True.
                listShowParameter.setCustomParam("isHsas", true);
                listView.showForm(listShowParameter);
                break;
            // Counts how many selected rows have usestatus "0"; the error shows only when none do,
            // so a selection mixing such rows with others still opens the dialog.
            case DONOTHING_CHANGGEWITHHOLDDATE:
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
                QFilter filter = new QFilter("id", "in", primaryKeyValues);
                filter.and("usestatus", "=","0");
                int count = helper.count(filter.toArray());
                if(count==0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("仅支持对使用状态为“未使用”的社保数据{0}。", "InsuranceDataList_1"
                        , "swc-hsas-formplugin", fo.getOperateName()));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_changewithholddate");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The dialog receives this operation's permission item, and the action id
                // "hsas_changewithholddate" given to the callback is the case closedCallBack
                // handles.
                formShowParameter.setPermissionItemId(fo.getPermissionItemId());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_changewithholddate"));
                listView.showForm(formShowParameter);
                break;
            default:

        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts newest withhold date first, then newest period date, then employee number
        // ascending, replacing whatever order super set.
        e.setOrderBy("withholddate desc,perioddate desc,employee.empnumber asc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only AMOUNT and NUM items get a visible column; TEXT and DATE items still get entity
        // properties in addItemProp but no column here.
        List<IListColumn> listColumns = args.getListColumns();
        DynamicObjectCollection insuranceItems = this.getInsuranceItems();
        for (DynamicObject insuranceItem : insuranceItems) {
            String dataType = insuranceItem.getString("datatype.storagetype");
            if(!SWCStringUtils.equals(dataType,SWCShowType.AMOUNT.getCode())
                && !SWCStringUtils.equals(dataType, SWCShowType.NUM.getCode())){
                continue;
            }
            // 增加动态列
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setCaption(new LocaleString(insuranceItem.getString("name")));
            // Key and list field key are the item id as a string, the same name addItemProp gives
            // the property and getData uses in data.set, which is what ties column, property and
            // value together.
            decimalCol.setKey(insuranceItem.getString("id"));
            decimalCol.setListFieldKey(insuranceItem.getString("id"));
            // Zero values are displayed rather than left blank.
            decimalCol.setZeroShow(true);
            listColumns.add(decimalCol);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String refEntityId = args.getRefEntityId();
        // A null reference entity id means there is no lookup to filter, so the parent's filters
        // are kept as they are.
        if (refEntityId == null) {
            return;
        }
        List<QFilter> filters = args.getQfilters();
        switch (refEntityId){
            case "hsas_payrollgrp":
                 // 【分岗过滤】按有权组织过滤
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_insurancedata", "47150e89000000ac");
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    QFilter permFilter = new QFilter("org","in",hasPermOrgs);
                    filters.add(permFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_changewithholddate":
                // Return data is null when the dialog closes without calling returnDataToParent,
                // for instance after a failed permission check there; then no operation runs and
                // the list is not refreshed.
                Map returnData = (Map) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    String withholddate = (String) returnData.get("withholddate");
                    String withholdtype = (String) returnData.get("withholdtype");
                    String payrollgroup = (String) returnData.get("payrollgroup");
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("withholddate", withholddate);
                    option.setVariableValue("withholdtype", withholdtype);
                    option.setVariableValue("payrollgroup", payrollgroup);
                    // The dialog's three strings travel to "changgewithholddateop" as operation
                    // variables under the same names; the refresh that follows reloads the list so
                    // changed rows show their new values.
                    this.getView().invokeOperation(DONOTHING_CHANGGEWITHHOLDDATEOP, option);
                    ((IListView) getView()).refresh();
                }
                break;
            default:
        }
    }

    @Override
    public MainEntityType getEntityType() {
        MainEntityType mainType = super.getEntityType();
        MainEntityType mainEntityType = null;
        // Item properties are added to a clone rather than to the type super returned.
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }
        // If cloning fails the unmodified type is returned, so no item properties exist and item
        // values have nowhere to go.
        if (mainEntityType == null) {
            return mainType;
        }
        addItemProp(mainEntityType);
        return mainEntityType;
    }

    /**
     * 获取已审核且可用的社保项目
     */
    private DynamicObjectCollection getInsuranceItems() {
        // Items are those with status "C" and enable "1", ordered by group number then item
        // number; that order fixes the order of the dynamic columns.
        if(insuranceItems == null){
            QFilter filter = new QFilter("status", "=","C");
            filter.and("enable", "=","1");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("sitbs_insuranceitem");
            insuranceItems = helper.queryOriginalCollection("id,group.number,number,name,datatype.storagetype,dataprecision.scale",
                filter.toArray(),"group.number asc,number asc");
        }
        return insuranceItems;
    }

    /**
     * 追加动态属性
     */
    private void addItemProp(DynamicObjectType mainEntityType){
        DynamicObjectCollection insuranceItems = getInsuranceItems();
         // 增加动态列
        for (DynamicObject item : insuranceItems) {
            // Each item becomes a property named by its id. TEXT gives a text property of at most
            // 200 characters, NUM a decimal with precision 23 and scale 4, AMOUNT a decimal with
            // precision 23 and scale 2, DATE a date property. Any other storage type adds nothing.
            // Worked example: an AMOUNT item holds up to 23 - 2 = 21 integer digits and two
            // decimals.
            int dataLength=200;
            // 社保项目ID
            long insuredItemId = item.getLong("id");
            // 社保项目名称
            String insuredItemName = item.getString("name");
            // 存储格式
            String dataType = item.getString("datatype.storagetype");
            String columnKey = String.valueOf(insuredItemId);
            if (SWCStringUtils.equals(dataType, SWCShowType.TEXT.getCode())) {
                // 文本
                TextProp property = new TextProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                property.setMaxLenth(dataLength);
                mainEntityType.addProperty(property);
            } else if (SWCStringUtils.equals(dataType, SWCShowType.NUM.getCode())) {
                //数字
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                property.setPrecision(23);
                property.setScale(4);
                property.setZeroShow(true);
                // Null is allowed so a row with no value for the item stays empty rather than
                // being forced to zero.
                property.setEnableNull(true);
                mainEntityType.addProperty(property);
            } else if (SWCStringUtils.equals(dataType, SWCShowType.AMOUNT.getCode())) {
                //金额
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                property.setPrecision(23);
                property.setScale(2);
                property.setZeroShow(true);
                property.setEnableNull(true);
                mainEntityType.addProperty(property);
            } else if (SWCStringUtils.equals(dataType, SWCShowType.DATE.getCode())) {
                //日期
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                mainEntityType.addProperty(property);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so each page of rows also gets its insurance item values.
        args.setListDataProvider(new InsuranceLoadDataImpl());
    }

    public class InsuranceLoadDataImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit){
            InsuranceDataList.this.log.info("begin getdata: ");
            DynamicObjectCollection detailDataCol = super.getData(start, limit);
            // When the query builder is in select-all-rows mode the plain rows are returned
            // without item properties or values.
            if(this.getQueryBuilder().isSelectedAllRows()){
                return detailDataCol;
            }
            // The page's row type is extended with the same item properties as the entity type, so
            // data.set with an item id key below has a property to write to.
            InsuranceDataList.this.addItemProp(detailDataCol.getDynamicObjectType());
            InsuranceDataList.this.log.info("end addItemProp");
            // 查值
            List<Long> itemIds = InsuranceDataList.this.insuranceItems.stream().map(o -> o.getLong("id"))
                .collect(Collectors.toList());
            List<Long> ids = detailDataCol.stream().map(o -> o.getLong("id"))
                .collect(Collectors.toList());

            // One query fetches the entry rows of every record on the page, limited to the cached
            // items, instead of a query per record.
            QFilter qFilter = new QFilter("id", "in", ids);
            qFilter.and("entryentity.insuranceitem", "in", itemIds);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
            DynamicObjectCollection itemDatas = helper.queryOriginalCollection(
                "id,entryentity.numvalue,entryentity.amountvalue,entryentity.insuranceitem,entryentity.storagetype",
                qFilter.toArray());

            InsuranceDataList.this.log.info("end queryData");
            // Entries are grouped first by record id, then by insurance item id, so each record
            // can find its values for an item in one lookup.
            Map<Long, Map<Long, List<DynamicObject>>> dataItemValueMap = itemDatas.stream().collect(
                Collectors.groupingBy(o -> o.getLong("id"),
                    Collectors.groupingBy(o -> o.getLong("entryentity.insuranceitem"))));
            for (DynamicObject data : detailDataCol) {
                long id = data.getLong("id");
                Map<Long, List<DynamicObject>> itemValueMap = dataItemValueMap.get(id);
                if (itemValueMap != null) {
                    for (Map.Entry<Long, List<DynamicObject>> entry : itemValueMap.entrySet()) {
                        Long itemId = entry.getKey();
                        List<DynamicObject> details = entry.getValue();
                        if (SWCListUtils.isEmpty(details)) {
                            continue;
                        }
                        // Only the first entry per record and item is used. A storage type of
                        // "number" reads numvalue, any other reads amountvalue; e.g. record 7 with
                        // one entry for item 1001 holding amountvalue 500.00 gets data.set("1001",
                        // 500.00). Records without entries keep their item properties unset.
                        DynamicObject detail = details.get(0);
                        BigDecimal numvalue;
                        String storagetype = detail.getString("entryentity.storagetype");
                        if(SWCStringUtils.equals("number",storagetype)){
                            numvalue = detail.getBigDecimal("entryentity.numvalue");
                        } else {
                            numvalue = detail.getBigDecimal("entryentity.amountvalue");
                        }
                        data.set(String.valueOf(itemId), numvalue);
                    }
                }
            }
            InsuranceDataList.this.log.info("end packDataEnd");
            return detailDataCol;
        }

        @Override
        public QueryResult getQueryResult() {
            QueryResult queryResult = super.getQueryResult();
            NumberFormatProvider numberFormatProvider = queryResult.getNumberFormatProvider();
            if (null != numberFormatProvider) {
                List<FmtField> fmtFields = numberFormatProvider.getFmtFields();
                DynamicObjectCollection insuranceItems = InsuranceDataList.this.getInsuranceItems();
                // The entity type here is the provider's, which must already carry the item
                // properties for getProperty to find them.
                DynamicObjectType entityType = this.getEntityType();
                if (null != insuranceItems && null != fmtFields) {
                    for (DynamicObject insuranceItem : insuranceItems) {
                        long itemId = insuranceItem.getLong("id");
                        DynamicProperty property = entityType.getProperty(String.valueOf(itemId));
                        // Only decimal properties (NUM and AMOUNT items) get a format field, and
                        // only when both the item list and the existing format fields are present;
                        // text and date properties are skipped.
                        if (property instanceof DecimalProp) {
                            FmtField fmtField = new FmtField(property, property.getName(), "");
                            fmtField.setControlFieldKey("");
                            fmtFields.add(fmtField);
                        }
                    }
                    // A new format provider is built from the combined field list and the result
                    // collection and replaces the original, so the added item fields take part in
                    // number formatting.
                    NumberFormatProvider newNumberFormatProvider =
                        new NumberFormatProvider(fmtFields, queryResult.getCollection());
                    queryResult.setNumberFormatProvider(newNumberFormatProvider);
                }
            }
            return queryResult;
        }
    }

}
