/*
 * Backs the on-hold (停缓发) payroll list. It limits rows and filter choices to the user's permitted
 * organisations, pins fixed columns, formats amount cells, and turns hyperlink clicks into detail,
 * calculation-task or salary-file views. Release, stop-pay and abandon run in two passes. The
 * first pass is cancelled in beforeDoOperation so a dialog can be shown. The dialog callback then
 * re-invokes the same operation with a marker option that lets it through. Before that
 * re-invocation, release and abandon filter the selection by data rule, organisation and status,
 * and cache the ids that pass under the page id for afterDoOperation to read.
 */
package kd.swc.hsas.formplugin.web.onhold;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * <p>停缓发管理列表Plugin</p>
 *
 */
public class OnHoldBillList extends SWCDataBaseList implements UploadListener {

    /**
     * Field names that billListHyperLinkClick compares with args.getFieldName() to pick which view
     * a clicked cell opens.
     */
    private static final String SALARYFILE_NUMBER = "salaryfile_number";
    private static final String CALTASK_NUMBER = "caltask_number";
    private static final String PERSON_EMPNUMBER = "person_person_number";
    /**
     * Public constant holding the same permission item id that BTNTOFIDMAP stores for the upload
     * button and that afterUpload passes to hasPerm.
     */
    public static final String BTN_DONOTHING_UPLOAD_FID = "0ZCQQZQINKF8";

    /**
     * Resource project name passed with every ResManager.loadKDString and MultiLangEnumBridge key
     * in this class.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Prefix for resource keys built as SIMPLE_NAME + "_n", for example "OnHoldBillList_3"; other
     * keys are written out in full with the same prefix.
     */
    private static final String SIMPLE_NAME = OnHoldBillList.class.getSimpleName();
    /**
     * Operation keys shared by the toolbar items, beforeDoOperation, confirmCallBack,
     * afterDoOperation and the permission lookup in BTNTOFIDMAP, so all of them must stay in step.
     */
    private static final String BTN_DONOTHING_SUBMIT = "donothing_submit";
    private static final String BTN_DONOTHING_SKIPTOMSGCFG = "donothing_skiptomsgcfg";
    private static final String BTN_DONOTHING_RELEASE = "donothing_release";
    private static final String BTN_DONOTHING_RESENDMSG = "donothing_resendmsg";
    private static final String BTN_DONOTHING_STOPPAY = "donothing_stoppay";
    private static final String BTN_DONOTHING_UPLOAD = "donothing_upload";
    private static final String BTN_DONOTHING_DOWNLOAD = "donothing_download";
    private static final String BTN_DONOTHING_UNDO = "donothing_undo";
    private static final String KEY_TOOLBAR = "toolbar";
    /**
     * Option variable names that mark the second pass of release, stop-pay and abandon.
     * beforeDoOperation only tests whether the variable is present through tryGetVariableValue;
     * the stored "true" is never read.
     */
    private static final String RELEASE_AFTERCONFIRM = "notfirstrelease";
    private static final String STOPPAY_AFTERCONFIRM = "notfirststoppay";
    private static final String ABANDON_AFTERCONFIRM = "notfirstabandon";
    /**
     * The two amount columns that packageData reformats through setGridScaleField; every other
     * column keeps the platform format.
     */
    private static final String KEY_CALAMOUNT = "calamount";
    private static final String KEY_RELEASECALAMOUNT = "releasecalamount";

    /**
     * Bill id string to a map holding "calcurrency.sign" and "payoutitem.id". beforePackageData
     * fills it for each page and setGridScaleField reads it per cell. Nothing here clears it, so
     * entries from earlier pages stay for the life of this plugin instance.
     */
    private Map<String, Map<String, Object>> onHoldInfoMap = new HashMap<>(16);    //停缓发主表信息缓存
    /**
     * Payout item id string to decimal scale, filled in beforePackageData. It falls back to 2 when
     * the item's precision record is null, and setGridScaleField also uses 2 when an item has no
     * entry.
     */
    private Map<String,Integer> dataPrecisionMap = new HashMap<>(16); // 薪资项目数据精度缓存

    private Log log = LogFactory.getLog(OnHoldBillList.class);

    /**
     * Maps operation keys to permission item ids. checkPerm uses it for button gating, and the
     * release and abandon checks use it to fetch data rules and permitted organisations for the
     * matching item.
     */
    private static final HashMap<String, String> BTNTOFIDMAP = new HashMap<>(9);
    /**
     * List field keys whose columns beforeCreateListColumns marks as fixed; the keys are compared
     * with IListColumn.getListFieldKey, so they use the dotted list-column paths.
     */
    private static final HashSet<String> FIXEDFIELDSET = new HashSet<>(16);
    /**
     * App cache region for the id sets that pass validation; entries inside it are keyed by a
     * prefix plus the page id, so two open list pages keep separate sets.
     */
    private static final String HSAS_ONHOLD_CACHE_KEY = "hsas_onhold_cache_key";

    /**
     * Sets the application id "hsas" on the show parameter before the view is built.
     */
    @Override
    public void initialize() {
        this.getView().getFormShowParameter().setAppId("hsas");
    }

    static {
        // 新增
        BTNTOFIDMAP.put("new", "47156aff000000ac");
        // 提交
        BTNTOFIDMAP.put(BTN_DONOTHING_SUBMIT, "0A3CBG6XWQC5");
        // 解薪
        BTNTOFIDMAP.put(BTN_DONOTHING_RELEASE, "0ZCQINOEA/CJ");
        // 上传附件
        BTNTOFIDMAP.put(BTN_DONOTHING_UPLOAD, "1BBRZ331JVCW");
        // 下载附件
        BTNTOFIDMAP.put(BTN_DONOTHING_DOWNLOAD, "1Z3XAIKM8D4X");
        // 删除
        BTNTOFIDMAP.put("delete", "4715e1f1000000ac");
        // 导出
        BTNTOFIDMAP.put("exportlistbyselectfields", "0YH1MN9OTQ4J");
        // 终止发放
        BTNTOFIDMAP.put(BTN_DONOTHING_STOPPAY, "0ZCQNHVFZW0E");
        // 撤销
        BTNTOFIDMAP.put(BTN_DONOTHING_UNDO, "80513207000000ac");
        // 消息配置
        BTNTOFIDMAP.put(BTN_DONOTHING_SKIPTOMSGCFG, "13ZV0EY+DM43");
        // 重发消息
        BTNTOFIDMAP.put(BTN_DONOTHING_RESENDMSG, "13ZV+U8YYC=L");
        // 废弃
        BTNTOFIDMAP.put("donothing_abandon", "0=KX5+R7YTRT");
        // 列表固定列
        FIXEDFIELDSET.add("fseq");
        // Dotted paths such as person.person.name must match list column keys exactly, or the
        // column will not be pinned.
        FIXEDFIELDSET.add("person.person.name");
        FIXEDFIELDSET.add("person.person.number");
        FIXEDFIELDSET.add("status");
        FIXEDFIELDSET.add("salaryfile.number");
    }

    /**
     * Runs once per list page before cells are packaged and prepares the two lookup maps that
     * setGridScaleField reads per cell, so it has to run before packageData for the same page. It
     * gathers the page's bill ids and positive payout item ids, then makes two batch queries
     * instead of one query per row.
     */
    @Override
    public void beforePackageData(final BeforePackageDataEvent event) {
        // The paired timestamps only feed the info logs that time each lookup step; no result
        // depends on them.
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection pageDatas = event.getPageData();
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query event.getPageData:{}", endTime-startTime);

        List<Long> pkIdList = new ArrayList<>(pageDatas.size());
        Set<Long> salaryItemIdSet = new HashSet<>(pageDatas.size());
        for (DynamicObject pageData : pageDatas) {
            // The check is on the row type, so the first row decides for the page. When the list
            // query did not select payoutitem the whole method returns, the maps are not
            // refreshed, and setGridScaleField returns early for ids with no cached entry.
            if(!pageData.getDynamicObjectType().getProperties().tryGetValue("payoutitem", new RefObject<>())){
                return;
            }
            pkIdList.add(pageData.getLong("id"));

            // Only positive ids enter the precision lookup, so rows without a payout item add
            // nothing to salaryItemIdSet and later fall back to scale 2.
            Long payOutItemId = pageData.getLong("payoutitem.id");
            if(payOutItemId > 0){
                salaryItemIdSet.add(payOutItemId);
            }
        }

        startTime = System.currentTimeMillis();
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // One query over all page ids fetches the currency sign and payout item id from
        // hsas_onholdbill, keyed later by the bill id string.
        DynamicObject[] onHoldArr = onHoldHelper.query("id,calcurrency.sign,payoutitem.id", new QFilter("id", "in", pkIdList).toArray());
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query onholdbill:{}", endTime-startTime);
        for(DynamicObject onHold : onHoldArr){
            Map<String, Object> onHoldMap = new HashMap<>(16);
            // Both values are stored as strings; the payout item id is kept as a string so
            // setGridScaleField can use it directly as a dataPrecisionMap key, whose keys come
            // from the helper's String-keyed map.
            onHoldMap.put("calcurrency.sign", onHold.getString("calcurrency.sign"));
            onHoldMap.put("payoutitem.id", onHold.getString("payoutitem.id"));
            // Keyed by getString("id") to match rowData.getString("id") in setGridScaleField; an
            // id read another way would miss the cache.
            onHoldInfoMap.put(onHold.getString("id"), onHoldMap);
        }

        startTime = System.currentTimeMillis();
        // Returns precision info per salary item id for the collected ids; an id whose value is
        // null still gets an entry below, with scale 2.
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query getSalaryItemDataPrecisionInfoMap:{}", endTime-startTime);
        for (Map.Entry<String, DynamicObject> entry : salaryItemDataPrecisionInfoMap.entrySet()) {
            DynamicObject value = entry.getValue();
            // Default scale is 2; an item whose record has scale 4 gets 4, while a null record
            // keeps 2.
            int dataPrecision = 2;
            if(value != null){
                dataPrecision = value.getInt("scale");
            }
            dataPrecisionMap.put(entry.getKey(), dataPrecision);
        }
    }

    /**
     * Called once per cell. The base class packages the cell first, then only the calamount and
     * releasecalamount columns are reformatted, so the amount format here wins over the default.
     */
    @Override
    public void packageData(final PackageDataEvent event) {
        long startTime = System.currentTimeMillis();

        super.packageData(event);

        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList packageData query packageData:{}", endTime-startTime);

        startTime = System.currentTimeMillis();
        // The event source is the column descriptor; its field key tells which column the current
        // cell belongs to.
        String fieldKey = ((ColumnDesc) event.getSource()).getFieldKey();
        if (KEY_CALAMOUNT.equals(fieldKey) || KEY_RELEASECALAMOUNT.equals(fieldKey)) {
            setGridScaleField(event, fieldKey);
        }
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList packageData setGridScaleField:{}", endTime-startTime);

    }

    /**
     * Pins the columns listed in FIXEDFIELDSET when the list is opened normally. In lookup
     * (selection) mode it returns at once and leaves the default column layout.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn iListColumn : columns) {
            String listFieldKey = iListColumn.getListFieldKey();
            if (FIXEDFIELDSET.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    /**
     * Adds an "org.id in permitted orgs" condition to the list query, so rows outside the user's
     * permitted organisations never load; with all-org permission no condition is added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        long startTime = System.currentTimeMillis();
        addOrgPermFilter(e.getQFilters(), "org.id");
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList setFilter addOrgPermFilter:{}", endTime-startTime);
    }

    /**
     * Handles hyperlink clicks by reading the bill again by its primary key, so a row deleted
     * since the page loaded gives a notice and a refresh instead of opening an empty view.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelled first so the platform's default hyperlink action never runs, even for field
        // names the switch below ignores.
        args.setCancel(true);
        // 获取被点击单据
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is cast straight to Long, so the list key must be a Long.
        Long pkId = (Long) billList.getFocusRowPkId();
        DynamicObject onHold = OnHoldBillHelper.queryOnHoldByPkId(pkId);

        // Null means the bill no longer exists; the list is refreshed so the stale row disappears.
        if (onHold == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", SIMPLE_NAME+"_3",
                SWC_HSAS_FORMPLUGIN));
            this.getView().invokeOperation("refresh");
            return;
        }

        String fieldName = args.getFieldName();
        // Person number opens the on-hold detail form; calculation task number opens the task's
        // calculation person list; salary file number opens that file. Any other field does
        // nothing because the click was already cancelled.
        switch (fieldName) {
            case PERSON_EMPNUMBER:
                openOnHoldDetail(onHold);
                break;
            case CALTASK_NUMBER:
                CalPayrollTaskHelper.openCalPersonListView(this, onHold.getLong("caltask.id"));
                break;
            case SALARYFILE_NUMBER:
                Long salaryFileId = onHold.getLong("salaryfile.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, getView());
                break;
            default:
                break;
        }
    }

    /**
     * After the base binding, replaces the calstatus combo items of the hsas_calperson entity
     * type, taken from EntityMetadataCache, with CalPersonStatusDefault's items. When that list is
     * null or empty the existing items stay untouched.
     */
    @Override
    public void beforeBindData(EventObject e) {
        long startTime = System.currentTimeMillis();
        super.beforeBindData(e);
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforeBindData beforeBindData:{}", endTime-startTime);

        List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        if (calStatusDefault == null || calStatusDefault.isEmpty()) {
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_calperson");
        // The cast needs calstatus to be a BillStatusProp, otherwise a ClassCastException is
        // thrown; it is then used only through its ComboProp items.
        ComboProp comboProp = (BillStatusProp) mainType.getProperty("calstatus");
        // Clearing before addAll makes the items equal the default list exactly, so repeated binds
        // do not duplicate entries.
        comboProp.getComboItems().clear();
        comboProp.getComboItems().addAll(calStatusDefault);
    }

    /**
     * 打开停缓发登记单
     *
     * @param onHold
     */
    private void openOnHoldDetail(DynamicObject onHold) {
        // Opens hsas_onholddetail in a new main tab, passing person id, bill id and status as
        // custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_onholddetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("personid", onHold.getLong("person.id"));
        showParameter.setCustomParam("onHoldId", onHold.getLong("id"));
        showParameter.setCustomParam("status", onHold.getString("status"));

        // The caption reads "停缓发 - <person name>", with the prefix loaded from resources.
        StringBuilder builder = new StringBuilder();
        builder.append(
            ResManager.loadKDString("停缓发", SIMPLE_NAME+"_5", SWC_HSAS_FORMPLUGIN))
            .append(" - ").append(onHold.getString("person.person.name"));

        showParameter.setCaption(builder.toString());
        this.getView().showForm(showParameter);
    }

    /**
     * Runs after the base class and decides per operation key. Delete gets the page id. Download
     * is limited to one row. Release, stop-pay and abandon are cancelled on their first pass so a
     * confirmation step can run first.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "delete": {
                // The page id goes into the delete option so the operation side can read it.
                formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
                break;
            }
            case BTN_DONOTHING_RELEASE:
                // No RELEASE_AFTERCONFIRM variable means this is the user's own click. The
                // selected ids go to confirmRelPerson and the operation is cancelled. Only the
                // re-invocation from actualReleaseCloseEvent, which sets the marker, gets past
                // this check.
                RefObject<String> ReleaseAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(RELEASE_AFTERCONFIRM, ReleaseAfterConfirm)) {
                    List<Long> selectedRowsId = getSelectedRowsId();
                    OnHoldBillHelper.confirmRelPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            case BTN_DONOTHING_STOPPAY:
                // Same two-pass pattern as release: confirmCallBack re-invokes stop-pay with
                // STOPPAY_AFTERCONFIRM after the user answers Yes.
                RefObject<String> StopPayAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(STOPPAY_AFTERCONFIRM, StopPayAfterConfirm)) {
                    List<Long> selectedRowsId = getSelectedRowsId();
                    OnHoldBillHelper.confirmStopPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            case BTN_DONOTHING_DOWNLOAD:
                // More than one selected row cancels the download. An empty selection is not
                // stopped here and goes on to downloadFile.
                List<Long> selectedRowsId = getSelectedRowsId();
                if (selectedRowsId.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据进行下载。", SIMPLE_NAME+"_22",
                        SWC_HSAS_FORMPLUGIN));
                    args.setCancel(true);
                }
                break;
            case "donothing_abandon":
                // First abandon click goes to abandonBeforeEvent, which always cancels. The marked
                // re-invocation from abandonConfirmEvent skips it and runs the operation.
                RefObject<String> anandonAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(ABANDON_AFTERCONFIRM, anandonAfterConfirm)) {
                    abandonBeforeEvent(args);
                }
                break;
            default:
                break;
        }
    }

    //废弃操作点击事件
    private void abandonBeforeEvent(BeforeDoOperationEventArgs args) {
        // With no selection, shows an error and cancels. Otherwise shows an OK/Cancel confirm
        // whose callback id "donothing_abandon" leads confirmCallBack to abandonConfirmEvent, and
        // cancels this pass in both cases.
        List<Long> selectedRowsId = getSelectedRowsId();

        if (selectedRowsId == null || selectedRowsId.size() == 0) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME+"_25", SWC_HSAS_FORMPLUGIN));
            args.setCancel(true);
            return;
        }
        String confirmMsg = ResManager.loadKDString("若停缓发数据已经提交财务，请撤回后再废弃。确认继续？", SIMPLE_NAME+"_57", SWC_HSAS_FORMPLUGIN);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("donothing_abandon"));
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Routes confirm dialogs by callback id. Only a Yes answer continues; Cancel or closing
        // the box leaves the operation cancelled from its first pass.
        switch (e.getCallBackId()) {
            case BTN_DONOTHING_STOPPAY:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // A fresh option carrying only the marker lets the stop-pay re-invocation pass
                    // beforeDoOperation.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(STOPPAY_AFTERCONFIRM, "true");
                    this.getView().invokeOperation(BTN_DONOTHING_STOPPAY, operateOption);
                }
                break;
            case "donothing_abandon":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    abandonConfirmEvent();
                }
                break;
            default:
                break;
        }
    }


    //废弃操作确认弹框回调事件
    private void abandonConfirmEvent() {
        // Validates the selection in three stages, each feeding the next: data rules, then
        // organisation permission, then status. Every rejected row adds a message. Passing ids are
        // cached and the operation is re-invoked, and a summary form is shown whenever any row
        // failed.
        List<Long> onHoldBillIdList = getSelectedRowsId();

        //取出符合条件停缓发信息，只包含id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // This single filter starts as "id in selection" and is extended in place, first with data
        // rules and later with permitted orgs, so the second query applies both conditions.
        QFilter filter = new QFilter("id", "in", onHoldBillIdList);

        //由于要根据具体的行数据来校验并返回不同的错误提示，这里先校验数据规则再校验操作权限
        List<QFilter> dataRuleList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            "/UHMBBGZQ65X", "hsas_onholdbillquery",
            BTNTOFIDMAP.get("donothing_abandon"));

        // Each data rule is ANDed into the filter; with no rules returned the query uses only the
        // id condition.
        if (null != dataRuleList && dataRuleList.size() > 0) {
            log.info("OnHoldBillList abandon datarule is:{}", dataRuleList.toString());
            for (QFilter qFilter : dataRuleList) {
                filter.and(qFilter);
            }
        }

        // Returns only the selected bills the user's data rules allow, with the display fields
        // needed for messages.
        DynamicObject[] onHoldBillColl = helper.query(
            "id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number",
            new QFilter[] {filter});

        //按数据规则过滤后查询不到数据，提示无数据规则权限
        if (onHoldBillColl == null || onHoldBillColl.length == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("您没有“停缓发管理”“废弃”的数据规则权限，请联系管理员。", "OnHoldBillList_59",
                    SWC_HSAS_FORMPLUGIN));
            // Nothing allowed at all: one general message replaces the per-row messages.
            return;
        }

        List<String> abandonErrorMsgList = new ArrayList<>(onHoldBillIdList.size());
        List<DynamicObject> onHoldDataRuleCheckSucList = new ArrayList<>(onHoldBillColl.length);
        // A count mismatch means some selected ids were filtered out. For example 5 selected and 3
        // returned: onHoldDateRuleCheck keeps the 3 in selection order and adds a message for each
        // of the other 2 that still exists. The operateType 5 selects abandon wording.
        if (onHoldBillIdList.size() != onHoldBillColl.length) {
            onHoldDateRuleCheck(onHoldBillIdList, onHoldBillColl, abandonErrorMsgList, onHoldDataRuleCheckSucList, 5);
        } else {
            // Counts match, so every selected bill passed the data rules.
            for (DynamicObject onHoldBillObj : onHoldBillColl) {
                onHoldDataRuleCheckSucList.add(onHoldBillObj);
            }
        }

        List<DynamicObject> onHoldOrgCheckSucList = new ArrayList<>(onHoldDataRuleCheckSucList.size());
        // Permitted organisations for the abandon permission item, requested with the same
        // arguments as the data-rule lookup.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper
            .getPermOrgs("29", "/UHMBBGZQ65X", "hsas_onholdbillquery",
                BTNTOFIDMAP.get("donothing_abandon"));
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // The result of and is not assigned, so this relies on and changing filter itself, as
            // the data-rule loop does; the second query then applies ids, data rules and org ids
            // together.
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));

            DynamicObject[] onHoldBillOrgColl = helper.query(
                "id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number",
                new QFilter[] {filter});

            //校验报错提示根据是否有全部组织权限进行区分
            if (onHoldBillOrgColl == null || onHoldBillOrgColl.length == 0) {
                //如果没有一条数据有权限，直接提示无组织权限
                this.getView().showErrorNotification(
                    ResManager.loadKDString("无“停缓发管理”的“废弃”权限，请联系管理员。", "OnHoldBillList_62",
                        SWC_HSAS_FORMPLUGIN));
                return;
            }

            // Rows that passed data rules but are missing from the org query go to onHoldOrgCheck,
            // which keeps the others and adds org messages.
            if (onHoldDataRuleCheckSucList.size() != onHoldBillOrgColl.length) {
                onHoldOrgCheck(onHoldDataRuleCheckSucList, onHoldBillOrgColl, abandonErrorMsgList, onHoldOrgCheckSucList, 5);
            } else {
                // Counts match, so the data-rule list is reused as it is.
                onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
            }
        } else {
            // A null result or all-org permission means no org filtering at all.
            onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
        }

        // Capacity is only a hint; checkAbandonStatus fills this list with rows whose status
        // allows abandon and adds messages for the rest.
        List<DynamicObject> canAbandonList = new ArrayList<>(onHoldBillColl.length);
        //checkAbandonStatus方法会进行废弃操作的状态判断，过滤掉不符合条件的数据，只返回符合条件的停缓发列表数据
        checkAbandonStatus(canAbandonList, abandonErrorMsgList, onHoldOrgCheckSucList);

        // Ids of rows that passed all three stages; this set is what the operation and
        // showAbandonOpResult later read from the cache.
        Set<Long> onHoldAbandonIdSet = new HashSet<>(canAbandonList.size());
        //校验成功的名单
        for (DynamicObject canAbandonObj : canAbandonList) {
            onHoldAbandonIdSet.add(canAbandonObj.getLong("id"));
        }

        ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        String pageId = this.getView().getPageId();
        // Full success: the ids are cached under "onHoldAbandonIdSet_" plus the page id, and the
        // operation is re-invoked with the page id and the marker so beforeDoOperation lets it
        // run.
        if (abandonErrorMsgList.size() == 0 && onHoldAbandonIdSet.size() > 0) {
            appCache.put("onHoldAbandonIdSet_" + pageId, onHoldAbandonIdSet);
            OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue(ABANDON_AFTERCONFIRM, "true");
            this.getView().invokeOperation("donothing_abandon", option);
            return;
        }

        // One failure and nothing passing shows the message as a plain notification instead of the
        // summary form, for example a single selected bill that is already abandoned.
        if (abandonErrorMsgList.size() == 1 && onHoldAbandonIdSet.size() == 0) {
            this.getView().showErrorNotification(abandonErrorMsgList.get(0));
            return;
        }
        // The summary counts selected ids, passing rows and messages. For example 3 selected, 2
        // passed, 1 message gives "共选择3条记录，2条成功，1条失败。". Deleted rows add no message, so the counts
        // can fall short of the total.
        String abandonInfo = MessageFormat
            .format(ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", "OnHoldBillList_50",
                SWC_HSAS_FORMPLUGIN), onHoldBillIdList.size(), canAbandonList.size(),
                abandonErrorMsgList.size());
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // The same modal failure form serves release and abandon; operateName below tells it which
        // operation ran.
        parameters.setFormId("hsas_onholdreleasefail");
        parameters.setShowTitle(false);
        parameters.setCustomParam("releaseInfo", abandonInfo);
        parameters.setCustomParam("pageId", this.getView().getPageId());

        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");

        int len = abandonErrorMsgList.size();
        // At most the first five messages go into the HTML block, each followed by a line break;
        // the full list travels separately as failList.
        for (int index = 0; index < 5 && index < len; index++) {
            buf.append(abandonErrorMsgList.get(index)).append("<br/>");
        }

        // hasMore is always true, whatever the number of messages.
        parameters.setCustomParam("hasMore", true);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", abandonErrorMsgList);
        parameters.setCustomParam("operateName", ResManager.loadKDString("废弃", SIMPLE_NAME+"_73", SWC_HSAS_FORMPLUGIN));
        this.getView().showForm(parameters);
        // After the summary form, any passing rows are still abandoned by caching their ids and
        // re-invoking with the marker.
        if (onHoldAbandonIdSet.size() > 0) {
            appCache.put("onHoldAbandonIdSet_" + pageId, onHoldAbandonIdSet);
            OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue(ABANDON_AFTERCONFIRM, "true");
            this.getView().invokeOperation("donothing_abandon", option);
        }
    }

    /**
     * 关闭回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Only a release dialog returning a map with operate "ok" continues the release; any other
        // closed form or answer does nothing here.
        String actionId = closedCallBackEvent.getActionId();
        @SuppressWarnings("unchecked")
        Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (rsMap != null && "ok".equals(rsMap.get("operate")) && SWCStringUtils.equals(actionId, BTN_DONOTHING_RELEASE)) {
            // 真正执行解薪过程
            actualReleaseCloseEvent(rsMap);
        }
    }

    // 真正执行解薪过程
    private void actualReleaseCloseEvent(Map<String, String> rsMap) {
        // Release counterpart of abandonConfirmEvent. It reads the chosen date, runs the same
        // data-rule and org stages with release wording (operateType 1), then checks status and
        // dates, caches the passing ids and re-invokes release with the date and marker.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        String actualReleaseDateStr = rsMap.get("actualReleaseDate");

        // No date chosen: returns with no message and no operation.
        if (SWCStringUtils.isEmpty(actualReleaseDateStr)) {
            return;
        }

        Date actualReleaseDate = null;
        try {
            actualReleaseDate = SWCDateTimeUtils.parseDate(actualReleaseDateStr);
        } catch (ParseException e) {
            // A parse failure is only logged; the null check below then ends the release with no
            // message to the user.
            log.error("actualReleaseCloseEvent parser date error!");
        }
        if (actualReleaseDate == null) {
            return;
        }
        // Primary keys are cast straight to Long here, unlike getSelectedRowsId, which parses
        // their string form.
        List<Long> onHoldBillIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            onHoldBillIdList.add((Long) row.getPrimaryKeyValue());
        }

        //取出符合条件停缓发信息，只包含id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // Same in-place filter building as the abandon path: ids, then release data rules, then
        // permitted orgs.
        QFilter filter = new QFilter("id", "in", onHoldBillIdList);

        //由于要根据具体的行数据来校验并返回不同的错误提示，这里先校验数据规则再校验操作权限
        List<QFilter> dataRuleList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            "/UHMBBGZQ65X", "hsas_onholdbillquery",
            BTNTOFIDMAP.get(BTN_DONOTHING_RELEASE));

        if (null != dataRuleList && dataRuleList.size() > 0) {
            log.info("OnHoldBillList release datarule is:{}", dataRuleList.toString());
            for (QFilter qFilter : dataRuleList) {
                filter.and(qFilter);
            }
        }

        // Bills the release data rules allow; an empty result shows one general message instead of
        // per-row ones.
        DynamicObject[] onHoldBillColl = helper.query(
            "id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number",
            new QFilter[] {filter});

        //按数据规则过滤后查询不到数据，提示无数据规则权限
        if (onHoldBillColl == null || onHoldBillColl.length == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("您没有“停缓发管理”“解薪”的数据规则权限，请联系管理员。", "OnHoldBillList_51",
                    SWC_HSAS_FORMPLUGIN));
            return;
        }

        List<String> releaseDateErrorMsgList = new ArrayList<>(onHoldBillIdList.size());
        List<DynamicObject> onHoldDataRuleCheckSucList = new ArrayList<>(onHoldBillColl.length);
        // A count mismatch triggers per-row data-rule messages with release wording; equal counts
        // mean every selected bill passed.
        if (onHoldBillIdList.size() != onHoldBillColl.length) {
            onHoldDateRuleCheck(onHoldBillIdList, onHoldBillColl, releaseDateErrorMsgList, onHoldDataRuleCheckSucList, 1);
        } else {
            for (DynamicObject onHoldBillObj : onHoldBillColl) {
                onHoldDataRuleCheckSucList.add(onHoldBillObj);
            }
        }

        List<DynamicObject> onHoldOrgCheckSucList = new ArrayList<>(onHoldDataRuleCheckSucList.size());
        // Permitted organisations for the release permission item; only applied when the user
        // lacks all-org permission.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper
            .getPermOrgs("29", "/UHMBBGZQ65X", "hsas_onholdbillquery",
                BTNTOFIDMAP.get(BTN_DONOTHING_RELEASE));
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // Relies on and changing filter itself, so the query below applies ids, data rules and
            // org ids together.
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));

            DynamicObject[] onHoldBillOrgColl = helper.query(
                "id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number",
                new QFilter[] {filter});

            //校验报错提示根据是否有全部组织权限进行区分
            if (onHoldBillOrgColl == null || onHoldBillOrgColl.length == 0) {
                //如果没有一条数据有权限，直接提示无组织权限
                this.getView().showErrorNotification(
                    ResManager.loadKDString("无“停缓发管理”的“解薪”权限，请联系管理员。", "OnHoldBillList_54",
                        SWC_HSAS_FORMPLUGIN));
                return;
            }

            // Rows that passed data rules but fail the org query get org messages from
            // onHoldOrgCheck.
            if (onHoldDataRuleCheckSucList.size() != onHoldBillOrgColl.length) {
                onHoldOrgCheck(onHoldDataRuleCheckSucList, onHoldBillOrgColl, releaseDateErrorMsgList, onHoldOrgCheckSucList, 1);
            } else {
                onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
            }
        } else {
            onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
        }

        // checkReleaseDate adds only rows in an allowed status whose dates fit; others either add
        // a message or, with a null start date, are silently left out.
        List<DynamicObject> canReleaseDateList = new ArrayList<>(onHoldBillColl.length);
        //checkReleaseDate方法会进行解薪的状态判断和解薪日期校验，过滤掉不符合条件的数据，canReleaseDateList表示需要解薪的停缓发列表数据
        checkReleaseDate(actualReleaseDate, canReleaseDateList, releaseDateErrorMsgList, onHoldOrgCheckSucList);

        Set<Long> onHoldReleaseIdSet = new HashSet<>(canReleaseDateList.size());
        for (DynamicObject canReleaseDateObj : canReleaseDateList) {
            onHoldReleaseIdSet.add(canReleaseDateObj.getLong("id"));
        }

        ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        String pageId = this.getView().getPageId();
        // Full success caches the ids under "onHoldReleaseIdSet_" plus the page id and re-invokes
        // release. The option carries the original date string, the page id and the marker.
        if (releaseDateErrorMsgList.size() == 0 && onHoldReleaseIdSet.size() > 0) {
            appCache.put("onHoldReleaseIdSet_" + pageId, onHoldReleaseIdSet);
            OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue("actualReleaseDate", actualReleaseDateStr);
            option.setVariableValue(RELEASE_AFTERCONFIRM, "true");
            this.getView().invokeOperation(BTN_DONOTHING_RELEASE, option);
            return;
        }

        // Unlike abandon, there is no single-message shortcut: any failure, or no passing row,
        // shows the summary form.
        String releaseInfo = MessageFormat
            .format(ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", "OnHoldBillList_50",
                SWC_HSAS_FORMPLUGIN), onHoldBillIdList.size(), canReleaseDateList.size(),
                releaseDateErrorMsgList.size());
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_onholdreleasefail");
        parameters.setShowTitle(false);
        parameters.setCustomParam("releaseInfo", releaseInfo);
        parameters.setCustomParam("pageId", this.getView().getPageId());

        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");

        int len = releaseDateErrorMsgList.size();
        // The first five messages are shown in the form's HTML block; the full list is passed as
        // failList.
        for (int index = 0; index < 5 && index < len; index++) {
            buf.append(releaseDateErrorMsgList.get(index)).append("<br/>");
        }

        parameters.setCustomParam("hasMore", true);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", releaseDateErrorMsgList);
        parameters.setCustomParam("operateName", ResManager.loadKDString("解薪", SIMPLE_NAME+"_16", SWC_HSAS_FORMPLUGIN));
        this.getView().showForm(parameters);

        // With partial success, the passing rows are still released after the summary form, using
        // the same option as the full-success path.
        if (onHoldReleaseIdSet.size() > 0) {
            appCache.put("onHoldReleaseIdSet_" + pageId, onHoldReleaseIdSet);
            OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue("actualReleaseDate", actualReleaseDateStr);
            option.setVariableValue(RELEASE_AFTERCONFIRM, "true");
            this.getView().invokeOperation(BTN_DONOTHING_RELEASE, option);
        }
    }


    /**
     * 校验数据规则权限
     *
     * @param onHoldBillIdList
     * @param onHoldBillColl：指修改后所有查询得到的停缓发单据
     * @param releaseDateErrorMsgList
     * @param onHoldDataRuleCheckSucList
     */
    private void onHoldDateRuleCheck(List<Long> onHoldBillIdList, DynamicObject[] onHoldBillColl,
                                     List<String> releaseDateErrorMsgList, List<DynamicObject> onHoldDataRuleCheckSucList, int operateType) {

        // Splits the selection into bills the data-rule query returned and bills it did not.
        // Returned bills go to the success list in selection order. Missing ids are queried again
        // without data rules only to read names and numbers for messages.
        Set<Long> haveDataRuleIdSet = new HashSet<>(onHoldBillColl.length);
        Map<Long, DynamicObject> onHoldAllDataMap = new HashMap<>(onHoldBillColl.length);
        for (DynamicObject onHoldBillObj : onHoldBillColl) {
            Long onHoldId = onHoldBillObj.getLong("id");
            haveDataRuleIdSet.add(onHoldId);
            onHoldAllDataMap.put(onHoldId, onHoldBillObj);
        }

        //notDataRuleIdSet记录的是没有数据规则权限的停缓发列表ID
        Set<Long> notDataRuleIdSet = new HashSet<>(onHoldBillIdList.size());
        // Walking onHoldBillIdList rather than the query result keeps the user's selection order
        // in the success list.
        for (Long onHoldBillId : onHoldBillIdList) {
            if (!haveDataRuleIdSet.contains(onHoldBillId)) {
                notDataRuleIdSet.add(onHoldBillId);
            } else {
                DynamicObject onHoldCheckSucObj = onHoldAllDataMap.get(onHoldBillId);
                // Guards against an id in the set with no usable object; such an id is neither
                // passed nor reported.
                if (!SWCObjectUtils.isEmpty(onHoldCheckSucObj)) {
                    onHoldDataRuleCheckSucList.add(onHoldCheckSucObj);
                }
            }
        }

        // Every selected id was returned, so no messages are needed.
        if (notDataRuleIdSet.size() == 0) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("id", "in", notDataRuleIdSet);

        //取出没有数据规则权限的停缓发信息，只包含id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number
        DynamicObject[] notDataRuleColl = helper.query(
            "id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number",
            new QFilter[] {filter});

        // Ids missing from the re-query no longer exist; they get no message, so the error count
        // can be lower than the number of excluded ids.
        if (notDataRuleColl == null || notDataRuleColl.length == 0) {
            return;
        }

        String errorMsg;
        for (DynamicObject notDataRuleObj : notDataRuleColl) {
            long calTaskId = notDataRuleObj.getLong("caltask.id");
            String name = notDataRuleObj.getString("person.person.name");
            String empNumber = notDataRuleObj.getString("person.person.number");
            String salaryFileNumber = notDataRuleObj.getString("salaryfile.number");
            String calTaskNumber = notDataRuleObj.getString("caltask.number");

            // operateType 1 gives release wording and 5 gives abandon wording; any other value
            // adds no message. A calTaskId of 0 names the salary file number, otherwise the
            // calculation task number.
            if (operateType == 1) {
                if (calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）没有“停缓发管理”“解薪”的数据规则权限，请联系管理员。", "OnHoldBillList_52",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）没有“停缓发管理”“解薪”的数据规则权限，请联系管理员。", "OnHoldBillList_53",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            } else if (operateType == 5) {
                if (calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）没有“停缓发管理”“废弃”的数据规则权限，请联系管理员。", "OnHoldBillList_60",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）没有“停缓发管理”“废弃”的数据规则权限，请联系管理员。", "OnHoldBillList_61",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            }
        }
    }

    /**
     * 组织权限校验
     *
     * @param onHoldDataRuleCheckSucList
     * @param onHoldBillOrgColl
     * @param releaseDateErrorMsgList
     * @param onHoldOrgCheckSucList
     */
    private void onHoldOrgCheck(List<DynamicObject> onHoldDataRuleCheckSucList,
                                DynamicObject[] onHoldBillOrgColl, List<String> releaseDateErrorMsgList, List<DynamicObject> onHoldOrgCheckSucList, int operateType) {
        // Same split as onHoldDateRuleCheck, applied to the rows that already passed data rules:
        // rows found in the org query pass in their existing order, the rest are re-queried to
        // build organisation messages.
        Set<Long> haveOrgIdSet = new HashSet<>(onHoldBillOrgColl.length);
        for (DynamicObject onHoldBillObj : onHoldBillOrgColl) {
            Long onHoldId = onHoldBillObj.getLong("id");
            haveOrgIdSet.add(onHoldId);
        }

        Set<Long> notOrgIdSet = new HashSet<>(onHoldDataRuleCheckSucList.size());
        for (DynamicObject onHoldDataRuleCheckSucObj : onHoldDataRuleCheckSucList) {
            Long onHoldId = onHoldDataRuleCheckSucObj.getLong("id");
            if (!haveOrgIdSet.contains(onHoldId)) {
                notOrgIdSet.add(onHoldId);
            } else {
                onHoldOrgCheckSucList.add(onHoldDataRuleCheckSucObj);
            }
        }

        // All rows passed the org check, so there is nothing to report.
        if (notOrgIdSet.size() == 0) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("id", "in", notOrgIdSet);

        DynamicObject[] notOrgColl = helper.query(
            "id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number",
            new QFilter[] {filter});

        // Rows deleted since the first query produce no message.
        if (notOrgColl == null || notOrgColl.length == 0) {
            return;
        }

        String errorMsg;
        for (DynamicObject notOrgObj : notOrgColl) {
            long calTaskId = notOrgObj.getLong("caltask.id");
            String name = notOrgObj.getString("person.person.name");
            String empNumber = notOrgObj.getString("person.person.number");
            String salaryFileNumber = notOrgObj.getString("salaryfile.number");
            String calTaskNumber = notOrgObj.getString("caltask.number");

            // Message choice matches onHoldDateRuleCheck: 1 for release, 5 for abandon, salary
            // file number when calTaskId is 0, task number otherwise.
            if (operateType == 1) {
                if (calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）无“停缓发管理”的“解薪”权限，请联系管理员。", "OnHoldBillList_55",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）无“停缓发管理”的“解薪”权限，请联系管理员。", "OnHoldBillList_56",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            } else if (operateType == 5) {
                if (calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）无“停缓发管理”的“废弃”权限，请联系管理员。", "OnHoldBillList_63",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）无“停缓发管理”的“废弃”权限，请联系管理员。", "OnHoldBillList_64",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            }
        }
    }


    /**
     * 废弃状态校验
     *
     * @param canAbandonList
     * @param abandonErrorMsgList
     * @param onHoldDataSucList
     */
    private void checkAbandonStatus(List<DynamicObject> canAbandonList, List<String> abandonErrorMsgList,
                                    List<DynamicObject> onHoldDataSucList) {

        // Rejects bills whose status is saved, released, stopped or abandoned. The status string
        // is compared with each enum code turned into a string. Any other status, including null,
        // lands in canAbandonList.
        if (onHoldDataSucList.size() == 0) {
            return;
        }

        String errorMsg;
        String onHoldStatus;
        for (DynamicObject onHoldBillObj : onHoldDataSucList) {
            long calTaskId = onHoldBillObj.getLong("caltask.id");
            onHoldStatus = onHoldBillObj.getString("status");
            String name = onHoldBillObj.getString("person.person.name");
            String empNumber = onHoldBillObj.getString("person.person.number");
            String salaryFileNumber = onHoldBillObj.getString("salaryfile.number");
            String calTaskNumber = onHoldBillObj.getString("caltask.number");

            // Each status has two messages: the salary file wording when no calculation task is
            // linked (calTaskId 0), the task wording otherwise.
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())) && calTaskId == 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）为暂存状态，无法进行废弃，请先进行停缓发再废弃。", "OnHoldBillList_65",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                abandonErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode()))
                && calTaskId != 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）为暂存状态，无法进行废弃，请先进行停缓发再废弃。", "OnHoldBillList_66",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                abandonErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))
                && calTaskId == 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已解薪，无法进行废弃操作。", "OnHoldBillList_67",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                abandonErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))
                && calTaskId != 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已解薪，无法进行废弃操作。", "OnHoldBillList_68",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                abandonErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                && calTaskId == 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已终止发放，无法进行废弃操作。", "OnHoldBillList_69",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                abandonErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                && calTaskId != 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已终止发放，无法进行废弃操作。", "OnHoldBillList_70",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                abandonErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())) && calTaskId == 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已废弃，无法进行废弃操作。", "OnHoldBillList_71",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                abandonErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))
                && calTaskId != 0) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已废弃，无法进行废弃操作。", "OnHoldBillList_72",
                    SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                abandonErrorMsgList.add(errorMsg);
            } else {
                // Only rows that match none of the rejected statuses can be abandoned.
                canAbandonList.add(onHoldBillObj);
            }
        }
    }

    /**
     * 解薪状态和日期检验
     *
     * @param actualReleaseDate
     * @param canReleaseDateList
     * @param releaseDateErrorMsgList
     * @param onHoldDataSucList
     */
    private void checkReleaseDate(Date actualReleaseDate, List<DynamicObject> canReleaseDateList,
                                  List<String> releaseDateErrorMsgList, List<DynamicObject> onHoldDataSucList) {

        // Only bills in the on-hold or to-pay status reach the date check; the others listed get a
        // status message. A status outside both groups gets neither a message nor a release, so it
        // drops out silently.
        if (onHoldDataSucList.size() == 0) {
            return;
        }

        // 当前日期
        Date currentDate = new Date();
        // The current date, the chosen release date and each start date all go through
        // getDateWithoutMinTs before comparison, so they are compared in the same form.
        currentDate = SWCDateTimeUtils.getDateWithoutMinTs(currentDate);
        actualReleaseDate = SWCDateTimeUtils.getDateWithoutMinTs(actualReleaseDate);
        String errorMsg;
        String onHoldStatus;
        for (DynamicObject onHoldBillObj : onHoldDataSucList) {
            long calTaskId = onHoldBillObj.getLong("caltask.id");
            onHoldStatus = onHoldBillObj.getString("status");
            String name = onHoldBillObj.getString("person.person.name");
            String empNumber = onHoldBillObj.getString("person.person.number");
            String salaryFileNumber = onHoldBillObj.getString("salaryfile.number");
            String calTaskNumber = onHoldBillObj.getString("caltask.number");
            if (!SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))
                && !SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                // Saved, released, stopped and abandoned each have two messages, chosen by whether
                // a calculation task is linked (calTaskId 0 or not).
                if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())) && calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）为暂存状态，无法进行解薪，请先进行停缓发再解薪。", "OnHoldBillList_42",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode()))
                    && calTaskId != 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）为暂存状态，无法进行解薪，请先进行停缓发再解薪。", "OnHoldBillList_43",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())) && calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已解薪，无法进行解薪操作。", "OnHoldBillList_44",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))
                    && calTaskId != 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已解薪，无法进行解薪操作。", "OnHoldBillList_45",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())) && calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已终止发放，无法进行解薪操作。", "OnHoldBillList_46",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())) && calTaskId != 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已终止发放，无法进行解薪操作。", "OnHoldBillList_47",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())) && calTaskId == 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已废弃，无法进行解薪操作。", "OnHoldBillList_74",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))
                    && calTaskId != 0) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已废弃，无法进行解薪操作。", "OnHoldBillList_75",
                        SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            } else {
                // 停缓发开始日期校验
                Date onHoldStartDate = onHoldBillObj.getDate("startdate");
                // A bill with no start date is skipped without a message, so it appears in neither
                // the success count nor the failure count.
                if (onHoldStartDate == null) {
                    continue;
                }
                onHoldStartDate = SWCDateTimeUtils.getDateWithoutMinTs(onHoldStartDate);
                // 校验 停缓发开始日期 < 实际解薪日期 <= 当前日期
                if (actualReleaseDate.getTime() > onHoldStartDate.getTime()
                    && actualReleaseDate.getTime() <= currentDate.getTime()) {
                    // 解薪数据
                    canReleaseDateList.add(onHoldBillObj);
                } else {
                    // Both date failures share one message type, worded for the salary file or the
                    // calculation task.
                    if (calTaskId == 0) {
                        errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）的实际解薪日期不在停缓发开始日期之后，无法进行解薪，请重新选择实际解薪日期再解薪。", "OnHoldBillList_48",
                            SWC_HSAS_FORMPLUGIN), name, empNumber, salaryFileNumber);
                        releaseDateErrorMsgList.add(errorMsg);
                    } else {
                        errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）的实际解薪日期不在停缓发开始日期之后，无法进行解薪，请重新选择实际解薪日期再解薪。", "OnHoldBillList_49",
                            SWC_HSAS_FORMPLUGIN), name, empNumber, calTaskNumber);
                        releaseDateErrorMsgList.add(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Reads the current list selection as Long ids. Each key is turned into a string and parsed,
     * so any key whose string form is a number works; a non-numeric key throws
     * NumberFormatException. An empty selection gives an empty list.
     */
    private List<Long> getSelectedRowsId() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> pKIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long primaryKeyValue = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
            pKIds.add(primaryKeyValue);
        }
        return pKIds;
    }

    /**
     * Registers click handling on the "toolbar" control and this plugin as upload listener on the
     * "toolbarap" control, so beforeUpload and afterUpload are called for that toolbar's upload
     * button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_TOOLBAR);

        // The cast needs "toolbarap" to be a Toolbar control in the form layout.
        Toolbar toolbar = (Toolbar) this.getView().getControl("toolbarap");
        toolbar.addUploadListener(this);

    }

    /**
     * Narrows the values offered in list column filters after the base class: companies by an
     * org-type number, organisations by permission, payroll groups and scenes by
     * setOrgAuthorFilter. Other columns are left alone.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "company.name":
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            case "org.name":
                // Uses "id" as the property, so permitted org ids are matched against the filter
                // source's own id rather than the bill's "org.id" path used in setFilter.
                addOrgPermFilter(filters, "id");
                break;
            case "payrollgroup.name":
            case "payrollgroup.id":
            case "caltask.payrollscenev.name":
            case "caltask.payrollscenev.id":
                // All four payroll group and scene columns share the same organisation
                // restriction.
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * Same narrowing for F7 selectors in the filter container, plus employee groups limited to
     * those returned for app "hsas" and departments limited by another org-type number.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "company.id":
            case "company.name":
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            case "salaryfile.empgroup.id":
            case "salaryfile.empgroup.name":
                // Restricts employee groups to the ids getEmpgroupByAppNumber returns for "hsas".
                QFilter empGroupFilter = new QFilter("id", "in",
                    SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "org.id":
            case "org.name":
                // As in the column filter, permitted orgs are matched on the selector's own "id".
                addOrgPermFilter(filters, "id");
                break;
            case "department.name":
            case "department.id":
                QFilter departmentFilter = new QFilter("orgtype.adminorgtypestd.number", "=", "1040_S");
                filters.add(departmentFilter);
                break;
            case "payrollgroup.name":
            case "payrollgroup.id":
            case "caltask.payrollscenev.name":
            case "caltask.payrollscenev.id":
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }


    /**
     * @Description: 设置组织权限对当前列表数据过滤
     * @param qFilters
     */
    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        // Adds "org in permitted orgs" to the given filters and logs the permitted org list as
        // JSON. Nothing is added when the lookup returns null or the user has all-org permission.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
            "/UHMBBGZQ65X", "hsas_onholdbill",
            "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            log.info("OnHoldBillList.setOrgAuthorFilter: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilters.add(permFilter);
        }
    }

    /**
     * Runs after an operation finishes. Submit, release, stop-pay and undo share showOpResult;
     * abandon has its own counter because its success count comes from the cached id set. Message
     * config opens a page, resend shows its own summary, and download fetches files.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
            case BTN_DONOTHING_RELEASE:
            case BTN_DONOTHING_STOPPAY:
            case BTN_DONOTHING_UNDO:
                showOpResult(args, opKey);
                break;
            case BTN_DONOTHING_SKIPTOMSGCFG:
                openMsgCfgPage();
                break;
            case BTN_DONOTHING_RESENDMSG:
                showResendResult(args);
                break;
            case BTN_DONOTHING_DOWNLOAD:
                downloadFile();
                break;
            case "donothing_abandon":
                showAbandonOpResult(args, opKey);
                break;
            default:
                break;
        }
    }

    /**
     * Checks that the first selected bill still exists, then downloads every attachment URL the
     * helper returns and writes a success operation log. An empty selection skips the existence
     * check and goes straight to getFileUrls with an empty list.
     */
    private void downloadFile() {
        //选中的行id
        List<Long> selectedRowsId = getSelectedRowsId();

        //判断停缓发数据是否存在
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // A deleted bill ends the download with no message; only the first selected id is checked,
        // since beforeDoOperation already limited the selection to one row.
        if (!selectedRowsId.isEmpty() && !helper.isExists(selectedRowsId.get(0))) {
            return;
        }

        //获取文件路径
        List<String> urlList = OnHoldDetailHelper.getFileUrls(selectedRowsId);
        //提示文件中无附件数据
        if (urlList.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("无附件信息。", SIMPLE_NAME+"_30", SWC_HSAS_FORMPLUGIN));
            return;
        }
        //下载附件
        for (String url : urlList) {
            // URLs starting with "http" are downloaded as they are; others are encoded by the
            // helper and expanded to a full attachment URL by UrlService first.
            if (url.startsWith("http")) {
                this.getView().download(url);
            } else {
                url = OnHoldDetailHelper.getEncodedUrl(url);
                this.getView().download(UrlService.getAttachmentFullUrl(url));
            }
        }

        // The success log is written after the loop whatever happened to each individual download.
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("下载附件成功", "OnHoldBillList_39", SWC_HSAS_FORMPLUGIN);
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill",
            BTN_DONOTHING_DOWNLOAD, "", enumBridge);
    }

    /**
     * Before files are sent, maps each attachment's "name" to its info and stores the map in the
     * page cache under "attacheInfoMap". An empty selection shows an error and a multi-row
     * selection returns silently; in both cases nothing is cached.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        //选中的行id
        List<Long> selectedRowsId = getSelectedRowsId();
        //未选中行提示未选中行
        if (selectedRowsId.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME+"_25",
                SWC_HSAS_FORMPLUGIN));
            // Returns after the error without cancelling the event; afterUpload repeats the
            // selection checks and refuses the upload there.
            return;
        }

        if (selectedRowsId.size() > 1) {
            return;
        }

        List<Map<String, Object>> attachInfoList = evt.getAttachInfos();
        Map<String, Map<String, Object>> attacheInfoMap = new HashMap<>(attachInfoList.size());
        for (Map<String, Object> attachInfo : attachInfoList) {
            String fileName = (String) attachInfo.get("name");
            // Keyed by file name, so two attachments with the same name keep only the later one.
            attacheInfoMap.put(fileName, attachInfo);
        }

        //存入pageCache
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("attacheInfoMap", attacheInfoMap);
    }

    /**
     * Runs after files reach the server. The upload permission is checked first, then that exactly
     * one row is selected; each refusal writes an operation log and shows an error. Only then does
     * uploadFiles attach the files to the selected bill.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        //获取选中行的id
        List<Long> selectedRowsId = getSelectedRowsId();
        //当前用户
        long userId = RequestContext.get().getCurrUserId();
        //判断用户是否有"上传附件"权限
        boolean permFlag = SWCPermissionServiceHelper
            .hasPerm(userId, "/UHMBBGZQ65X", "hsas_onholdlistnew", "1BBRZ331JVCW");
        //如果没有按钮权限，提示无按钮权限
        if (!permFlag) {
            // The permission check runs before the selection checks, so a user without permission
            // sees the permission message even with no row selected.
            String msg = ResManager.loadKDString("无“停缓发管理列表”的“上传附件”权限，请联系管理员。", "OnHoldBillList_9", SWC_HSAS_FORMPLUGIN);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件", "OnHoldBillList_29", SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill",
                BTN_DONOTHING_UPLOAD, "", enumBridge);
            this.getView().showErrorNotification(msg);
            return;
        }
        //未选中行时，禁止上传
        if (selectedRowsId.isEmpty()) {
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件失败", "OnHoldBillList_40", SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill",
                BTN_DONOTHING_UPLOAD, "", enumBridge);
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME+"_25",
                SWC_HSAS_FORMPLUGIN));
            return;
        }
        //选中多行时禁止上传
        if (selectedRowsId.size() > 1) {
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件失败", "OnHoldBillList_40", SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill",
                BTN_DONOTHING_UPLOAD, "", enumBridge);
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据进行上传。", SIMPLE_NAME+"_23",
                SWC_HSAS_FORMPLUGIN));
            return;
        }

        //上传文件
        OnHoldDetailHelper.uploadFiles(evt, (IListView) this.getView());
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件成功", "OnHoldBillList_41", SWC_HSAS_FORMPLUGIN);
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill",
            BTN_DONOTHING_UPLOAD, "", enumBridge);
        this.getView().showSuccessNotification(ResManager.loadKDString("上传成功", SIMPLE_NAME+"_24",
            SWC_HSAS_FORMPLUGIN));
    }

    //跳转消息配置页面
    private void openMsgCfgPage() {
        // Opens the hsbs_onholdmsgcfg records through the generic bos_list form in a new main tab.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hsbs_onholdmsgcfg");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Result handling for abandon. The success count is the size of the id set cached for this
     * page, not the operation's own success ids. All bills counted as success gives a notice and a
     * refresh; partial success refreshes without a message; zero shows nothing.
     */
    private void showAbandonOpResult(AfterDoOperationEventArgs args, String opKey) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        // Hides the platform's own result message so only this method's notice or the earlier
        // summary form is shown.
        operationResult.setShowMessage(false);

        int total = operationResult.getBillCount();
        ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        String pageId = this.getView().getPageId();
        // Reads the same cache key abandonConfirmEvent wrote. For example 3 bills and a cached set
        // of 3 gives "废弃成功". The entry is not removed here.
        Set<Long> onHoldAbandonIdSet = appCache.get("onHoldAbandonIdSet_" + pageId, HashSet.class);
        int success = 0;
        if (onHoldAbandonIdSet != null && onHoldAbandonIdSet.size() > 0) {
            success = onHoldAbandonIdSet.size();
        }

        if (total == success) {
            switch (opKey) {
                case "donothing_abandon":
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("废弃成功", SIMPLE_NAME+"_58", SWC_HSAS_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            this.getView().invokeOperation("refresh");

        } else if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Result handling for submit, release, stop-pay and undo, with the platform message hidden.
     * All succeeded: a per-operation notice and a refresh. A single bill with one error: that
     * error as a notification. Otherwise a summary form, plus a refresh if anything succeeded.
     */
    private void showOpResult(AfterDoOperationEventArgs args, String opKey) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }

        operationResult.setShowMessage(false);

        int total = operationResult.getBillCount();
        // Success is the number of successful primary keys; for example 4 bills with 3 successes
        // gives "共选择4条记录，3条成功，1条失败。".
        int success = operationResult.getSuccessPkIds().size();

        if (total == success) {
            switch (opKey) {
                case BTN_DONOTHING_SUBMIT:
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("提交成功", SIMPLE_NAME+"_0", SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_RELEASE:
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("解薪成功", SIMPLE_NAME+"_15", SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_STOPPAY:
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("终止发放成功", SIMPLE_NAME+"_19", SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_UNDO:
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("撤销成功", SIMPLE_NAME+"_20", SWC_HSAS_FORMPLUGIN));
                    break;
                case "donothing_abandon":
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("废弃成功", SIMPLE_NAME+"_58", SWC_HSAS_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            // Refreshes only after the notice, so the list shows the new statuses.
            this.getView().invokeOperation("refresh");

        } else {
            // Both error and validation messages are collected, so the summary shows every reason
            // the operation reported.
            List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();

            List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
            for (IOperateInfo iOperateInfo : operateInfoList) {
                errorMsgList.add(iOperateInfo.getMessage());
            }
            // A single bill with a single message skips the summary form and shows a plain
            // notification.
            if (total == 1 && errorMsgList.size() == 1) {
                this.getView().showErrorNotification(errorMsgList.get(0));
            } else {
                int fail = total - success;
                showOpMessage(total, success, fail, errorMsgList, opKey);
                if (success > 0) {
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * Gates toolbar buttons before their operations start. Each known key builds a denial message
     * and a log label and passes them to checkPerm. Keys not listed go ahead unchecked.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        MultiLangEnumBridge enumBridge = null;

        switch (opKey) {
            case "new":
                // 判断当前用户是否有新增权限
                String msg = ResManager.loadKDString("无“停缓发管理列表”的“新增”权限，请联系管理员。", "OnHoldBillList_6", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("新增", "OnHoldBillList_31", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_SUBMIT:
                // 判断当前用户是否有提交并生效权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“提交并生效”权限，请联系管理员。", "OnHoldBillList_7",
                    SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("提交并生效", "OnHoldBillList_2", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;

            case BTN_DONOTHING_RELEASE:
                // 判断当前用户是否有解薪权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“解薪”权限，请联系管理员。", "OnHoldBillList_8",
                    SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("解薪", "OnHoldBillList_16", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_UPLOAD:
                // 判断当前用户是否有上传附件权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“上传附件”权限，请联系管理员。", "OnHoldBillList_9", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("上传附件", "OnHoldBillList_29", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_DOWNLOAD:
                // 判断当前用户是否有下载附件权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“下载附件”权限，请联系管理员。", "OnHoldBillList_10", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("下载附件", "OnHoldBillList_32", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case "delete":
                // 判断当前用户是否有删除权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“删除”权限，请联系管理员。", "OnHoldBillList_11", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("删除", "OnHoldBillList_33", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case "exportlistbyselectfields":
                // 判断当前用户是否有导出权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“导出”权限，请联系管理员。", "OnHoldBillList_12", SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("导出", "OnHoldBillList_34", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_STOPPAY:
                // 判断当前用户是否有终止发放权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“终止发放”权限，请联系管理员。", "OnHoldBillList_17",
                    SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("终止发放", "OnHoldBillList_35", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_UNDO:
                // 判断当前用户是否有撤销权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“撤销”权限,请联系管理员。", "OnHoldBillList_18",
                    SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("撤销", "OnHoldBillList_36", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_SKIPTOMSGCFG:
                // 判断当前用户是否有消息配置权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“消息配置”权限,请联系管理员。", "OnHoldBillList_27",
                    SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("消息配置", "OnHoldBillList_37", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            case BTN_DONOTHING_RESENDMSG:
                // 判断当前用户是否有重发消息权限
                msg = ResManager.loadKDString("无“停缓发管理列表”的“重发消息”权限,请联系管理员。", "OnHoldBillList_28",
                    SWC_HSAS_FORMPLUGIN);
                enumBridge = new MultiLangEnumBridge("重发消息", "OnHoldBillList_38", SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, enumBridge, msg);
                break;
            default:
                break;
        }
    }

    // 判断当前用户是否有操作权限
    private void checkPerm(BeforeItemClickEvent evt, String opKey, MultiLangEnumBridge enumBridge,
        String msg) {
        // Looks up the permission item for the clicked key in BTNTOFIDMAP and checks it for the
        // current user on form hsas_onholdlistnew. On denial it shows the message, cancels the
        // click and writes an operation log.
        String permItemId = BTNTOFIDMAP.get(opKey);
        long userId = RequestContext.get().getCurrUserId();
        boolean permFlag = SWCPermissionServiceHelper
            .hasPerm(userId, "/UHMBBGZQ65X", "hsas_onholdlistnew", permItemId);

        if (!permFlag) {
            this.getView().showErrorNotification(msg);
            // Cancelling here stops the operation before beforeDoOperation runs.
            evt.setCancel(true);
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", opKey, "", enumBridge);
        }
    }


    // 重发消息
    private void showResendResult(AfterDoOperationEventArgs args) {
        // Result handling for resend. Full success shows a notice and refreshes, keeping the
        // platform message. A single failed bill returns early, also leaving the platform message
        // to report it. Other cases hide that message and show a summary form, refreshing when any
        // bill succeeded.
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }

        int total = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds().size();

        if (total == success) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("重发消息成功", SIMPLE_NAME+"_13", SWC_HSAS_FORMPLUGIN));
            this.getView().invokeOperation("refresh");
            return;
        } else {
            if (total == 1 && success == 0) {
                return;
            }
            // The platform message is hidden only in the summary case, so it does not show on top
            // of the summary form.
            operationResult.setShowMessage(false);

            List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
            List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
            for (IOperateInfo iOperateInfo : operateInfoList) {
                errorMsgList.add(iOperateInfo.getMessage());
            }

            int fail = total - success;
            showResendMessage(total, success, fail, errorMsgList);
            if (success > 0) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    // 展示执行结果弹框
    private void showOpMessage(int total, int success, int fail, List<String> errorMsgList, String opKey) {
        // Builds the shared "selected / succeeded / failed" text and a result form titled after
        // the operation through getOperationResultParameter, then shows it.
        String message = MessageFormat.format(
            ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", SIMPLE_NAME+"_1", SWC_HSAS_FORMPLUGIN),
            total, success, fail);

        FormShowParameter parameters = null;
        // Only submit, release, stop-pay and undo have a title here; abandon results go through
        // showAbandonOpResult and its own form instead.
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("提交并生效", SIMPLE_NAME+"_4", SWC_HSAS_FORMPLUGIN), message,
                    errorMsgList);
                break;
            case BTN_DONOTHING_RELEASE:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("解薪", SIMPLE_NAME+"_16", SWC_HSAS_FORMPLUGIN), message,
                    errorMsgList);
                break;
            case BTN_DONOTHING_STOPPAY:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("终止发放", SIMPLE_NAME+"_21", SWC_HSAS_FORMPLUGIN), message,
                    errorMsgList);
                break;
            case BTN_DONOTHING_UNDO:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("撤销", SIMPLE_NAME+"_26", SWC_HSAS_FORMPLUGIN), message,
                    errorMsgList);
                break;
            default:
                break;
        }
        this.getView().showForm(parameters);
    }

    // 展示重发消息结果
    private void showResendMessage(int total, int success, int fail, List<String> errorMsgList) {
        // Builds the summary for resend and shows it in a result form titled "重发消息" with the error
        // list.
        String message = ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", SIMPLE_NAME+"_1", SWC_HSAS_FORMPLUGIN,
            total, success, fail);
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
            ResManager.loadKDString("重发消息", SIMPLE_NAME+"_14", SWC_HSAS_FORMPLUGIN), message,
            errorMsgList);
        this.getView().showForm(parameters);
    }

    /**
     * Shared by the list filter and org selectors. It adds "propKey in permitted orgs", for
     * example "org.id in (a, b)". A null lookup or all-org permission adds no condition, so all
     * rows or orgs remain visible.
     */
    private void addOrgPermFilter(List<QFilter> filters, String propKey) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
            "/UHMBBGZQ65X", "hsas_onholdbill",
            "47150e89000000ac");
        if (permOrgs != null) {
            if (permOrgs.hasAllOrgPerm()) {
                return;
            }
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter(propKey, "in", hasPermOrgs);
            filters.add(permFilter);
        }
    }

    /**
     * @param event
     * @param fieldKey
     *            当前币种为数值，默认精度为2
     */
    private void setGridScaleField(final PackageDataEvent event, String fieldKey) {
        // Formats one amount cell from the cached currency sign and payout item scale. It rounds
        // through the helper and shows the amount with its sign. Cells are left blank when there
        // is nothing meaningful to show.
        DynamicObject rowData = event.getRowData();
        BigDecimal amount = rowData.getBigDecimal(fieldKey);
        String onHoldId = rowData.getString("id");
        // A null amount or id returns before any format is set, so the cell keeps the platform
        // format.
        if (amount == null || onHoldId == null) {
            return;
        }

        Map<String, Object> onHoldMap = onHoldInfoMap.get(onHoldId);
        // A bill missing from the cache also keeps the platform format.
        if(onHoldMap == null){
            return;
        }
        String calCurrencySign = (String) onHoldMap.get("calcurrency.sign");
        int dataPrecision = 2;
        String payOutItemId = (String) onHoldMap.get("payoutitem.id");
        // Uses the cached scale for the bill's payout item and keeps 2 when the item is unknown or
        // has no cache entry.
        if(payOutItemId != null && dataPrecisionMap.get(payOutItemId) != null){
            dataPrecision = dataPrecisionMap.get(payOutItemId);
        }

        String FormatVal = "";
        // The cell is blanked first; it only shows text if one of the branches below sets a value.
        event.setFormatValue(FormatVal);
        amount = OnHoldDetailHelper.getScaleFormatValue(amount, dataPrecision);
        if (KEY_CALAMOUNT.equals(fieldKey)) {
            // calamount shows when the rounded integer part is non-zero or a currency sign exists.
            // With sign "¥" and a helper result of 1234.50 it shows "¥1234.50"; 0.40 with no sign
            // stays blank because intValue() is 0.
            if (amount.intValue() != 0 || calCurrencySign != null) {
                FormatVal = String.join("", (calCurrencySign == null ? "" : calCurrencySign), amount.toPlainString());
                event.setFormatValue(FormatVal);
            }
        }
        // Only looks at status when the row carries that property; otherwise releasecalamount
        // stays blank.
        if(rowData.getDynamicObjectType().getProperties().tryGetValue("status", new RefObject<>())){
            int onHoldStatus = rowData.getInt("status");
            // releasecalamount shows only for released bills with a currency sign; every other
            // status leaves it blank. Status is read as an int here, while the status checks
            // elsewhere compare strings.
            if (calCurrencySign != null && KEY_RELEASECALAMOUNT.equals(fieldKey)
                    && OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                FormatVal = String.join("", calCurrencySign, amount.toPlainString());
                event.setFormatValue(FormatVal);
            }
        }
    }
}
