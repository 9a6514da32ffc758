/*
 * Drives the edit form of an agency-pay bill: it colours on-hold cells, formats per-row amounts,
 * syncs the bill status from the audit status, and builds an overview panel of row counts and
 * amounts grouped by currency, shown as sub-forms embedded in flex panels. Adding rows is a
 * two-step flow: the add operation sets the iswriteback flag and opens a multi-select pay-detail
 * list, and that list's close callback appends the picked details (capped at 10,000 rows) and
 * recomputes counts, styles, amounts and the overview. Submitting is chained through operation
 * option variables: the first submitfi is cancelled and replaced by a save flagged isSubmit, and a
 * successful save re-invokes submitfi flagged isSave so it then runs. The iswriteback flag set by
 * add or delete is forwarded to save as an option variable.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description 代发单编辑态操作
 */
public class AgencyPayBillEdit extends AbstractBillPlugIn {

    /**
     * Action id that ties the list form opened by openPayDetailF7 to the branch in closedCallBack
     * that adds the selected rows.
     */
    private static final String CALLBACKID_ADD_PERSON = "callBackIdAddPerson";
    /**
     * Keys of the overview toggle controls and flex panels; click and initAgencyInfoPanel show and
     * hide them as groups, so a key renamed here must match the form layout.
     */
    private static final String KEY_OVERVIEW_SHOW = "overviewshow";
    private static final String KEY_OPEN_OVERVIEW = "openoverview";
    private static final String KEY_CLOSE_OVERVIEW = "closeoverview";
    private static final String KEY_SHOWDOWN = "showdown";
    private static final String KEY_SHOWUP = "showup";
    private static final String KEY_FLEX_PANEL_SUB = "flexpanelap_sub";
    private static final String KEY_FLEX_PANEL_LINE = "flexpanelap_line";
    private static final String KEY_FLEX_PANEL_PARENT = "flexpanelap_parent";
    /**
     * Form id of the sub-form embedded in a panel container to show one block of counts and
     * amounts.
     */
    private static final String HSAS_AGENCYINFOPANEL = "hsas_agencyinfopanel";
    /**
     * Name used both for the model field and for the save operation's option variable that carries
     * it.
     */
    private static final String KEY_ISWRITEBACK = "iswriteback";
    private static final String KEY_PAYAMOUNT = "payamount";
    /**
     * log logger
     */
    public final Log log = LogFactory.getLog(AgencyPayBillEdit.class);

    @Override
    public void afterLoadData(EventObject e) {
        // Cell styles are pushed to the client after loading, so they reflect the loaded entry
        // rows.
        setOnHoldStatusColor();
        // Clears the dirty flag so work done while loading is not treated as a user change.
        this.getModel().setDataChanged(false);
        AdvContainer adv = this.getControl("advconap3");
        FormShowParameter param = this.getView().getFormShowParameter();
        OperationStatus viewStatus = param.getStatus();
        // The container advconap3 is expanded only when the form opens in EDIT status; every other
        // status collapses it.
        if(OperationStatus.EDIT.equals(viewStatus)) {
            adv.setCollapse(false);
        }else {
            adv.setCollapse(true);
        }
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        // 更新单据详情当做查看打开时的TAB名
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
        // The page-cache marker makes the overview panel build only on the first bind of this
        // page, not on every later rebind.
        String isFirstIn = this.getView().getPageCache().get("isFirstIn");
       if(StringUtils.isEmpty(isFirstIn)){
            this.getView().getPageCache().put("isFirstIn","true");
            initAgencyInfoPanel();
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Amount text and bill status are derived from bound data, so they run after binding
        // rather than before.
        setEntryAmount();
        setBillStatus();
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the two overview toggles get click handling; click ignores every other key.
        this.addClickListeners(new String[] {KEY_OPEN_OVERVIEW, KEY_CLOSE_OVERVIEW});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clkKey = source.getKey();
        switch (clkKey) {
            case KEY_OPEN_OVERVIEW: {
                // Opening swaps the open button for the close button and reveals the sub and line
                // panels that will hold one block per currency.
                getView().setVisible(Boolean.FALSE, new String[]{KEY_OPEN_OVERVIEW, KEY_SHOWDOWN});
                getView().setVisible(Boolean.TRUE, new String[]{KEY_CLOSE_OVERVIEW, KEY_SHOWUP, KEY_FLEX_PANEL_LINE, KEY_FLEX_PANEL_SUB});
                // The count map passed in is thrown away here; only the per-currency groups are
                // used to build the blocks.
                Map<String, Map<String, Object>> infoMaps = getAgencyInfoMap(new HashMap<>(16));
                // A fresh, empty parent panel is shared by every loop pass, so each pass appends
                // one more sub-panel to it.
                FlexPanelAp parenPanelAp = getFlexPanelAp("parenPanelAp");
                for (Map.Entry<String, Map<String, Object>> entry : infoMaps.entrySet()) {
                    showAgencyInfoPanelInCycle(entry.getValue(), parenPanelAp);
                }
                break;
            }
            case KEY_CLOSE_OVERVIEW: {
                getView().setVisible(Boolean.TRUE, new String[]{KEY_OPEN_OVERVIEW, KEY_SHOWDOWN});
                getView().setVisible(Boolean.FALSE, new String[]{KEY_CLOSE_OVERVIEW, KEY_SHOWUP, KEY_FLEX_PANEL_SUB, KEY_FLEX_PANEL_LINE});
                // Closing pushes a new empty parent panel into both the parent and the sub
                // container, which drops the per-currency sub-panels added on open.
                FlexPanelAp parenPanelAp = getFlexPanelAp("parenPanelAp");
                getView().updateControlMetadata(parenPanelAp.getKey(), parenPanelAp.createControl());
                getView().updateControlMetadata(KEY_FLEX_PANEL_SUB, parenPanelAp.createControl());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // Adding or deleting rows first marks the bill as written back; save later reads that
            // flag.
            case "donothing_addent":
                setIsWriteBack();
                break;
            case "deleteentry":
                setIsWriteBack();
                break;
            case "save":
                // A null flag counts as false, so the save option always carries either "true" or
                // "false" as a string.
                Boolean isWriteBack = (Boolean) getModel().getValue(KEY_ISWRITEBACK);
                if (isWriteBack != null && isWriteBack) {
                    formOperate.getOption().setVariableValue(KEY_ISWRITEBACK, Boolean.TRUE.toString());
                }else {
                    formOperate.getOption().setVariableValue(KEY_ISWRITEBACK, Boolean.FALSE.toString());
                }
                break;
            case "submitfi":
                // isSave defaults to "false", so a plain submit is cancelled and replaced by a
                // save that carries isSubmit; afterDoOperation for save then re-invokes submitfi
                // with isSave "true", which passes this check and lets the submit go ahead.
                String isSave = formOperate.getOption().getVariableValue("isSave", "false");
                if ("false".equals(isSave)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isSubmit", "true");
                    // 提交前先保存，保存时跳过数据权限校验
                    option.setVariableValue("skipCheckDataPermission", "true");
                    option.setVariableValue("skipCheckSpecialDataPermission", "true");
                    this.getView().invokeOperation("save", option);
                    args.setCancel(true);
                }
                break;
            case "edit":
                // Edit checks group permission for this one bill before the form becomes editable.
                Long billId = (Long) getModel().getDataEntity().getLong("id");
                List<Long> billIds = new ArrayList<>(10);
                billIds.add(billId);
                // 代发单组权限判断
                String permItemId = "4715a0df000000ac";
                Map<Long, Boolean> agencyBillGrpPermMaps = AgencyPayHelper.validateGrpPerm(permItemId, billIds);
                // A null result map skips the check; a map without an entry for this bill counts
                // as denied, shows an error and cancels the edit.
                if (agencyBillGrpPermMaps != null) {
                    if (!agencyBillGrpPermMaps.getOrDefault(billId, Boolean.FALSE)) {
                        getView().showErrorNotification(ResManager.loadKDString("您仅有代发单的部分数据权限，无法操作。", "AgencyPayBillList_0", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key){
            case "donothing_addent" :
                // The pay-detail list opens only after the add operation has run, so the
                // write-back flag is already set.
                openPayDetailF7();
                break;
            case "deleteentry" :
                // Deleting rows changes both the header counts and the currency groups, so both
                // are recomputed.
                adjustCountInfo();
                initAgencyInfoPanel();
                break;
            case "submitfi" :
                FormShowParameter param = getView().getFormShowParameter();
                // 提交后，状态为查看态时切换为编辑态
                if(OperationStatus.VIEW.equals(param.getStatus())){
                    param.setStatus(OperationStatus.EDIT);
                }
                this.getView().invokeOperation("refresh");
                break;
            case "save" :
                FormOperate formOperate = (FormOperate) args.getSource();
                RefObject<String> value=new RefObject<>();
                // Only a save started by the submitfi chain carries isSubmit; a plain save skips
                // the re-submit.
                boolean isFromSubmit = formOperate.getOption().tryGetVariableValue("isSubmit", value);
                OperationResult result = args.getOperationResult();
                // The save message is suppressed and submit runs only after a successful save; a
                // failed save never leads to a submit.
                if (isFromSubmit && result.isSuccess()) {
                    result.setShowMessage(false);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isSave", "true");
                    getView().invokeOperation("submitfi", option);
                }
                break;
            case "unsubmit" :
                FormShowParameter formParam = getView().getFormShowParameter();
                // 当点击撤销后，状态为编辑态，切换为查看态
                if(OperationStatus.EDIT.equals(formParam.getStatus())){
                    formParam.setStatus(OperationStatus.VIEW);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actId = event.getActionId();
        switch (actId) {
            // Only the add-rows callback is handled; any other action id is ignored.
            case CALLBACKID_ADD_PERSON:
                addClosedCallBackEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one style map per entry row, with r as the row index, c as the onholdstatus column
     * and s as the style chosen by OnHoldBillHelper for that row's on-hold status, then sends all
     * of them in a single client call. Row index i follows the model's row order, and an empty
     * entry list sends an empty list.
     */
    private void setOnHoldStatusColor() {
        DynamicObjectCollection subEntryEntityList = getModel().getEntryEntity("entryentity");
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        List<Map<String, Object>> rowStyle = new ArrayList<>(10);
        for (int i = 0; i < subEntryEntityList.size(); i++) {
            DynamicObject object = subEntryEntityList.get(i);
            String onHoldStatus = object.getString("paydetail.onholdstatus");
            Map<String, Object> val = new HashMap<>(4);
            val.put("r", i);
            val.put("c", "onholdstatus");
            val.put("s", OnHoldBillHelper.getOnHoldStatusStyle(onHoldStatus));
            rowStyle.add(val);
        }
        clientViewProxy.invokeControlMethod("entryentity", "setCellStyle", new Object[]{rowStyle});
    }

    private void addClosedCallBackEvent(ClosedCallBackEvent event) {
        //关闭事件执行的代码段
        Object returnData = event.getReturnData();
        ListSelectedRowCollection dataColl = (ListSelectedRowCollection) returnData;
        // A null return value means the list closed without a selection, so nothing changes.
        if (dataColl == null) {
            return;
        }
        int size = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
        //可添加的最大数量
        int canAddDataSize = 10000 - size;
        int moreDataSize = dataColl.size() - canAddDataSize;
        if (moreDataSize > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s条添加失败，代发单分录行已达限额10,000。", "AgencyPayBillEdit_1", "swc-hsas-formplugin", new Object[0]), moreDataSize));
            // When the bill is already at or over the cap, the tip is shown and no rows are added.
            if (canAddDataSize <= 0) {
                return;
            }
            // Clearing the sub-list removes the selections past the remaining capacity from the
            // selection itself.
            dataColl.subList(canAddDataSize, dataColl.size()).clear();
        }
        // The picked rows are read fresh from the database; then counts, cell styles, amount text
        // and the overview are refreshed in that order, so the new rows appear in every one of
        // them.
        DynamicObject[] payDetails = queryDataForEnt(dataColl.getPrimaryKeyValues());
        addDetailToEnt(payDetails);
        adjustCountInfo();
        setOnHoldStatusColor();
        setEntryAmount();
        initAgencyInfoPanel();
    }

    private void addDetailToEnt(DynamicObject[] payDetails) {
        // Appends one entry row per pay detail in a single batch. The values passed to addRow are
        // positional and must match the field order set in initTableValueSetter. Every new row
        // gets paystate "0", the current user as operator and the current time as operate date.
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vsData = new TableValueSetter();
        initTableValueSetter(vsData);
        Date nowDate = new Date();
        long nowUserId = RequestContext.get().getCurrUserId();
        for(DynamicObject detail : payDetails){
            // The agent pay org is the default payer of the pay subject history, or 0 when there
            // is none.
            long payerId = getDefaultPayer(detail.getDynamicObject("paysubjecthis"));
            vsData.addRow(new Object[]{detail.getLong("id"), detail.getLong("salaryfilehis.id"),
                    detail.getLong("paysubjecthis.id"),payerId,nowUserId,nowDate,detail.getLong("caltask.payrollgroup.id"),
                    "0",detail.getLong("perbankcard.id"),detail.getLong("paytype.id")});
        }
        // The batch creation is wrapped in beginInit and endInit, and the grid is then refreshed
        // explicitly with updateView so the client shows the new rows.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Returns agentpayorg.id of the first payorgent row flagged isdefault; returns 0 when the
     * subject is null or no row is flagged.
     */
    private long getDefaultPayer(DynamicObject paySubjectHis) {
        if(paySubjectHis == null){
            return 0;
        }
        DynamicObjectCollection entryentity = paySubjectHis.getDynamicObjectCollection("payorgent");
        for(DynamicObject ent : entryentity){
            if(ent.getBoolean("isdefault")){
                return ent.getLong("agentpayorg.id");
            }
        }
        return 0;
    }

    /**
     * The order of these fields defines the column positions that addRow values in addDetailToEnt
     * are matched to.
     */
    private void initTableValueSetter(TableValueSetter vsData) {
        vsData.addField("paydetail");
        vsData.addField("salaryfilehis");
        vsData.addField("paysubjectv");
        vsData.addField("agentpayorg");
        vsData.addField("operator");
        vsData.addField("operatedate");
        vsData.addField("payrollgroup");
        vsData.addField("paystate");
        vsData.addField("perbankcardv");
        vsData.addField("paytype");
    }

    private DynamicObject[] queryDataForEnt(Object[] primaryKeyValues) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Selects only what addDetailToEnt reads; paysubjecthis.payorgent is included so
        // getDefaultPayer can scan the payer rows.
        String selectFields = "id,salaryfilehis.id,paysubjecthis.id,paysubjecthis.payorgent,caltask.payrollgroup.id,perbankcard.id,paytype.id";
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", primaryKeyValues)};
        DynamicObject[] payDetails = helper.query(selectFields, filters);
        return payDetails;
    }

    private void openPayDetailF7() {
        // Builds the list filter from the bill id, the pay details already on the bill, the bill's
        // payroll groups and its org.
        Set<Long> detailIds = getEntryPayDetailIds();
        long billId = getModel().getDataEntity().getLong("id");
        DynamicObjectCollection payrollgrpmul = getModel().getDataEntity().getDynamicObjectCollection("payrollgrpmul");
        // A missing multi-select payroll group value is treated as an empty list.
        if(payrollgrpmul == null){
            payrollgrpmul = new DynamicObjectCollection();
        }
        List<Long> payrollGroupIds = payrollgrpmul.stream().map(data-> data.getLong("fbasedataid_id")).collect(Collectors.toList());
        long orgId = getModel().getDataEntity().getLong("org.id");

        QFilter filter = AgencyPayHelper.getQFilter(billId,detailIds,payrollGroupIds,orgId);
        // Pay details already on the bill are excluded from the helper's filter.
        if(detailIds.size() > 0){
            filter.and("id","not in",detailIds);
        }
        // Second branch: details already linked to this bill but no longer in its rows, so rows
        // removed earlier can be picked again.
        QFilter billIdFilter = new QFilter("agencypaybill.id", "=", billId);
        if(detailIds.size() > 0){
            billIdFilter.and("id","not in",detailIds);
        }
        // The list shows rows that match either branch.
        filter.or(billIdFilter);
        openF7("hsas_paydetail", true, CALLBACKID_ADD_PERSON, filter);
    }

    private Set<Long> getEntryPayDetailIds() {
        DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
        // The set is pre-sized for the row count; rows whose pay detail id is 0 are skipped, so
        // the set holds only real, distinct detail ids.
        int estimatedSize = coll.size() * 4 / 3;
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(estimatedSize);
        for (DynamicObject dynamicObject : coll) {
            long paydetailId = dynamicObject.getLong("paydetail.id");
            if (paydetailId != 0) {
                billIds.add(paydetailId);
            }
        }
        return billIds;
    }

    private void openF7(String formId, boolean isMultiSelect, String actionId, QFilter filter) {
        // Opens the list form with the given filter and a close callback bound to this plugin and
        // the action id, so the selection comes back to closedCallBack.
        ListShowParameter para = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        para.getListFilterParameter().setFilter(filter);
        para.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(para);
    }

    private Map<String, Map<String, Object>>  getAgencyInfoMap(Map<String, Integer> countMap) {
        // Groups entry rows by currency id (as a string) into panel data: the name, sign, id and
        // precision from the first row of that currency, the summed pay amount, and totalCount,
        // successCount (paystate "1") and failureCount (paystate "-1"). Other pay states count
        // only toward the total. The totals across all currencies are written into countMap.
        // Example: two rows in currency A with paystate "1" and "0", and one row in currency B
        // with "-1", give A total 2, success 1, failure 0 and B total 1, failure 1; countMap gets
        // total 3, success 1, failure 1.
        DynamicObjectCollection ents = getModel().getEntryEntity("entryentity");
        int totalCount = 0;
        int successCountAll = 0;
        int failureCountAll = 0;
        Map<String, Map<String, Object>> infoMaps = new HashMap<>(ents.size());
        for (DynamicObject dyObj : ents) {
            BigDecimal amount = dyObj.getBigDecimal("paydetail.payamount");
            String curName = dyObj.getString("paydetail.paycurrency.name");
            String curSign = dyObj.getString("paydetail.paycurrency.sign");
            long curId = dyObj.getLong("paydetail.paycurrency.id");
            Object curScale = dyObj.get("paydetail.paycurrency.amtprecision");
            String payState = dyObj.getString("paystate");
            // 币别信息

            Map<String, Object> panelInfo = infoMaps.get(String.valueOf(curId));
            int successCount = 0;
            int failureCount = 0;
            if (panelInfo == null) {
                panelInfo = new HashMap<>(16);
                panelInfo.put("currencyName", curName);
                panelInfo.put("currencySign", curSign);
                panelInfo.put("currencyId", curId);
                panelInfo.put("amount", amount);
                panelInfo.put("currencyScale", curScale);
                panelInfo.put("totalCount", 1);
                if (SWCStringUtils.equals(payState, "1")) {
                    successCount = 1;
                } else if (SWCStringUtils.equals(payState, "-1")) {
                    failureCount = 1;
                }
                panelInfo.put("successCount", successCount);
                panelInfo.put("failureCount", failureCount);
            } else {
                // Adds this row's amount to the running sum already stored for the currency.
                BigDecimal addRes = amount.add((BigDecimal) panelInfo.get("amount"));
                panelInfo.put("amount", addRes);
                // 总数增加
                panelInfo.put("totalCount", (int)panelInfo.get("totalCount") + 1);
                if (SWCStringUtils.equals(payState, "1")) {
                    successCount = (int)panelInfo.get("successCount") + 1;
                    panelInfo.put("successCount", successCount);
                } else if (SWCStringUtils.equals(payState, "-1")) {
                    failureCount = (int)panelInfo.get("failureCount") + 1;
                    panelInfo.put("failureCount", failureCount);
                }
            }
            infoMaps.put(String.valueOf(curId), panelInfo);
            if (SWCStringUtils.equals(payState, "1")) {
                successCountAll += 1;
            } else if (SWCStringUtils.equals(payState, "-1")) {
                failureCountAll += 1;
            }
            // 总数增加
            totalCount++;
        }
        countMap.put("totalCount", totalCount);
        countMap.put("successCountAll", successCountAll);
        countMap.put("failureCountAll", failureCountAll);
        return infoMaps;
    }

    private void showAgencyInfoPanel(boolean isAll, Map<String, Object> infoPanel, int totalCount, int successCount, int failureCount, String targetKey) {
        // Embeds the info sub-form into the container named by targetKey. The counts are always
        // passed; the currency fields and amount are passed only when isAll is true, so isAll
        // false gives a counts-only totals panel.
        FormShowParameter showParameter = new FormShowParameter();
        // 放入参数
        showParameter.setCustomParam("totalcount", totalCount);
        showParameter.setCustomParam("isAll", isAll);
        showParameter.setCustomParam("successcount", successCount);
        showParameter.setCustomParam("failurecount", failureCount);
        if (isAll) {
            Object currencyName = infoPanel.get("currencyName");
            Object currencySign = infoPanel.get("currencySign");
            Object currencyScale = infoPanel.get("currencyScale");
            Object amount = infoPanel.get("amount");
            showParameter.setCustomParam("amount", amount);
            showParameter.setCustomParam("currencyName", currencyName);
            showParameter.setCustomParam("currencySign", currencySign);
            showParameter.setCustomParam("currencyScale", currencyScale);
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(HSAS_AGENCYINFOPANEL);
        this.getView().showForm(showParameter);
    }

    private void showAgencyInfoPanelInCycle(Map<String, Object> infoPanel, FlexPanelAp parentAp) {
        // Creates a full-width sub-panel, registers it, appends it to the shared parent and
        // re-renders the parent, then embeds the info form for one currency into it. Finally, the
        // sub container receives the parent's metadata, which by then holds every sub-panel added
        // so far.
        String subKey = "subPanelAp" + System.currentTimeMillis() + "_" + parentAp.getItems().size();
        FlexPanelAp subFlexPanelAp = new FlexPanelAp();
        subFlexPanelAp.setKey(subKey);
        subFlexPanelAp.setId(subKey);
        subFlexPanelAp.setWidth(new LocaleString("100%"));
        getView().updateControlMetadata(subFlexPanelAp.getKey(), subFlexPanelAp.createControl());
        parentAp.getItems().add(subFlexPanelAp);
        getView().updateControlMetadata(parentAp.getKey(), parentAp.createControl());
        showAgencyInfoPanel(true, infoPanel, (Integer) infoPanel.get("totalCount"), (Integer) infoPanel.get("successCount"), (Integer) infoPanel.get("failureCount"), subKey);
        getView().updateControlMetadata(KEY_FLEX_PANEL_SUB, parentAp.createControl());
    }

    private FlexPanelAp getFlexPanelAp(String key) {
        // Returns a new, empty parent panel each call that wraps children into rows aligned to the
        // start and centred; pushing it as metadata replaces whatever children the target held
        // before.
        FlexPanelAp parentAp = new FlexPanelAp();
        parentAp.setWidth(new LocaleString("100%"));
        parentAp.setKey(key);
        parentAp.setId(key);
        parentAp.setWrap(true);
        parentAp.setDirection("row");
        parentAp.setAlignContent("flex-start");
        parentAp.setAlignItems("flex-start");
        parentAp.setJustifyContent("center");
        return parentAp;
    }

    /**
     * 重新调整概况统计信息。
     */
    private void adjustCountInfo() {
        // Recomputes the header counts from the current entry rows.
        int unpayCount = 0;
        int totalCount = 0;
        int successCount = 0;
        int unpayCountofStop = 0;
        int unpayCountofAbandon = 0;
        // Each row counts toward paid when its paystate is "1" and toward unpaid when it is "-1";
        // rows whose on-hold status is ABANDON are tallied separately.
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
        for (DynamicObject ent : entryEntity) {
            String payState = ent.getString("paystate");
            int onholdStatus = ent.getInt("paydetail.onholdstatus");
            if(SWCStringUtils.equals(payState, "1")){
                successCount = successCount + 1;
            }else if(SWCStringUtils.equals(payState, "-1")){
                unpayCount = unpayCount + 1;
            }
            if (onholdStatus == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                unpayCountofStop++;
            } else if (onholdStatus == OnHoldStatusEnum.ABANDON.getCode()) {
                unpayCountofAbandon++;
            }
        }
        // Abandoned rows are left out of the total: for example, 10 rows with 2 abandoned give a
        // total count of 8.
        totalCount = entryEntity.size() - unpayCountofAbandon;
        getModel().setValue("totalcount", totalCount);
        // 未发数只计算代发状态为-1的，0和3均不纳入未代发数
        getModel().setValue("unpaycount", unpayCount);
        getModel().setValue("paidcount", successCount);

    }

    /**
     * 设置代发信息金额显示
     */
    private void setEntryAmount() {
        // Writes the display text of each row's payamount field: the pay amount set to the
        // currency's precision by AgencyPayHelper, formatted, and prefixed with the currency sign.
        // The index follows iteration order, so row i gets the text built from row i.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        int index = 0;
        for (DynamicObject dyObj : entryEntity) {
            String curSign = dyObj.getString("paydetail.paycurrency.sign");
            int curScale = dyObj.getInt("paydetail.paycurrency.amtprecision");
            BigDecimal amount = dyObj.getBigDecimal("paydetail.payamount");
            BigDecimal bigDecimal = AgencyPayHelper.setAmountScale(amount, curScale);
            String amountStr = AgencyPayHelper.formateDecimal(bigDecimal.toString());
            this.getModel().setValue("payamount", curSign + amountStr, index);
            index++;
        }
    }

    private void initAgencyInfoPanel() {
        // Chooses the overview layout by the number of currency groups.
        Map<String, Integer> countMap = new HashMap<>(16);
        Map<String, Map<String, Object>> infoMaps = getAgencyInfoMap(countMap);
        // Sub and line panels start hidden, so the overview always starts closed after a rebuild.
        getView().setVisible(Boolean.FALSE, new String[]{KEY_FLEX_PANEL_SUB, KEY_FLEX_PANEL_LINE});
        // With no rows, an empty totals panel with zero counts is shown and the overview toggle is
        // hidden.
        if (infoMaps.isEmpty()) {
            // 无分录时展示空的总面板
            showAgencyInfoPanel(false, new HashMap<>(), 0, 0, 0, KEY_FLEX_PANEL_PARENT);
            getView().setVisible(Boolean.FALSE, new String[]{KEY_OVERVIEW_SHOW});
        } else if (infoMaps.size() == 1) {
            for (Map.Entry<String, Map<String, Object>> entry : infoMaps.entrySet()) {
                // 展示全面板
                showAgencyInfoPanel(true, entry.getValue(), countMap.get("totalCount"), countMap.get("successCountAll"), countMap.get("failureCountAll"), KEY_FLEX_PANEL_PARENT);
            }
            getView().setVisible(Boolean.FALSE, new String[]{KEY_OVERVIEW_SHOW});
            FlexPanelAp parenPanelAp = getFlexPanelAp("parenPanelAp");
            getView().updateControlMetadata(parenPanelAp.getKey(), parenPanelAp.createControl());
            getView().updateControlMetadata(KEY_FLEX_PANEL_SUB, parenPanelAp.createControl());
        } else {
            // 展示总面板
            showAgencyInfoPanel(false, new HashMap<>(), countMap.get("totalCount"), countMap.get("successCountAll"), countMap.get("failureCountAll"), KEY_FLEX_PANEL_PARENT);
            getView().setVisible(Boolean.TRUE, new String[]{KEY_OVERVIEW_SHOW, KEY_SHOWDOWN, KEY_OPEN_OVERVIEW});
            getView().setVisible(Boolean.FALSE, new String[]{KEY_CLOSE_OVERVIEW, KEY_SHOWUP});
            FlexPanelAp parenPanelAp = getFlexPanelAp("parenPanelAp");
            getView().updateControlMetadata(parenPanelAp.getKey(), parenPanelAp.createControl());
            getView().updateControlMetadata(KEY_FLEX_PANEL_SUB, parenPanelAp.createControl());
        }
    }

    private void setBillStatus(){
        // Maps auditstatus to the bill's operation status: A to VIEW, B to SUBMIT, J or K to
        // AUDIT; any other value leaves the status unchanged.
        String auditStatus = (String) getModel().getValue("auditstatus");
        if("A".equals(auditStatus)){
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        }else if("B".equals(auditStatus)){
            ((IBillView) getView()).setBillStatus(BillOperationStatus.SUBMIT);
        }else if("J".equals(auditStatus) || "K".equals(auditStatus)){
            ((IBillView) getView()).setBillStatus(BillOperationStatus.AUDIT);
        }
    }

    private void setIsWriteBack() {
        // Sets the write-back flag between beginInit and endInit, then refreshes the field on the
        // client with updateView; the save branch of beforeDoOperation reads the flag from the
        // model.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.setValue(KEY_ISWRITEBACK, Boolean.TRUE);
        model.endInit();
        getView().updateView(KEY_ISWRITEBACK);
    }

}
