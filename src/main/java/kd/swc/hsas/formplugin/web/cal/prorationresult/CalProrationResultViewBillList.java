/*
 * Shows the proration results of one payroll calculation task as a list in which each person row
 * is expanded into one row per proration result item. It can also show retroactive-pay results in
 * a second mode, chosen when the custom parameter pageFromOperateKey equals
 * "donothing_viewretroresult". Both modes drive the same steps. The entity type gets extra
 * properties, the list gets matching columns, setFilter picks the rows, and the inner data
 * provider fills the extra fields after the base query runs. beforeBindData fills the header
 * labels. It also stores the view, the calculation version number and the rule version id, which
 * the provider reads later, so it must run before data is fetched.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.prorationresult.ProrationResultService;
import kd.swc.hsas.business.cal.utils.RetroCalUtils;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 折算结果查看列表
 * <p>
 */
public class CalProrationResultViewBillList extends AbstractListPlugin implements FilterContainerInitListener {
    private final Log log = LogFactory.getLog(CalProrationResultViewBillList.class);

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Key of the placeholder list control; initialize registers it as a custom control and
     * onGetControl swaps it for the list built in createBillList.
     */
    private static final String KEY_BILL_LIST_AP = "billlistap";
    // 薪资核算场景
    private static final String LABLE_CALSCENE = "calscenevalue";
    // 核算类别
    private static final String LABLE_CALTASKTYPE = "caltasktypevalue";
    // 核算期间
    private static final String LABEL_CALPERIOD = "calperiodvalue";
    // 核算批次
    private static final String LABEL_CALTASKNUMBER = "caltasknumber";
    // 當前幣別
    private static final String LABEL_TASKCURRENCY = "taskcurrencyvalue";
    // 核算請求的Icon
    private static final String KEY_CALREQUESTICON = "calrequesticon";
    // 核算進行中的Icon
    private static final String KEY_CALINGICON = "calingicon";

    /**
     * Together with SMALL_K, always hidden in beforeBindData.
     */
    private static final String SHOW_CURRENCY = "showcurrency";
    private static final String SMALL_K = "smallk";

    /**
     * Built once by createBillList and reused on later onGetControl calls for the same key.
     */
    private ProrationResultEntityTypeBillList billList;
    /**
     * Set in beforeBindData from the task record and passed to the proration service in getData;
     * it stays null if the task is not found.
     */
    private String calVersionNo;
    /**
     * Read from calrulev.id of the task in beforeBindData; it is the rule version argument of the
     * proration service query.
     */
    private Long calRuleVid;
    private int amtPrecision;
    /**
     * Captured in beforeBindData so that the inner provider and addBillColumnProp can read the
     * custom parameters of this view.
     */
    private IFormView view;

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        getView().addCustomControls(new String[] {KEY_BILL_LIST_AP});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three header controls react in click; any other key falls through to the
        // default branch.
        addClickListeners(new String[] {LABLE_CALSCENE, KEY_CALREQUESTICON, LABEL_CALTASKNUMBER});
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        log.info("filterContainerInit begin");
        long startTime = System.currentTimeMillis();

        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();

        // 判断是否启用个税服务
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The task id comes from the payrolltaskdataid custom parameter and must be a Long, or the
        // cast fails.
        Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        if(!enableTax) {
            // 移除税款状态过滤器
            commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));

            // 移除核算状态中个税相关的状态值
            Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
            while(schemeIterator.hasNext()) {
                SchemeFilterColumn filterColumn  = (SchemeFilterColumn)schemeIterator.next();
                String filedKey = filterColumn.getFieldName();
                if (("calstatus").equals(filedKey)) {
                    filterColumn.getComboItems().removeIf(item -> SWCStringUtils.equals(item.getValue(),CalStateEnum.PUSHTAX_ERROR.getCode())
                        || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
                        || SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode())
                        || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));
                }
            }

            Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
            while(commonIterator.hasNext()) {
                CommonFilterColumn filterColumn  = (CommonFilterColumn)commonIterator.next();
                String filedKey = filterColumn.getFieldName();
                if(("calstatus").equals(filedKey)) {
                    filterColumn.getComboItems().removeIf(item -> SWCStringUtils.equals(item.getValue(),CalStateEnum.PUSHTAX_ERROR.getCode())
                        || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
                        || SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode())
                        || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));
                }
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("filterContainerInit　end,costtime {}", costTime);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Long startTime = System.currentTimeMillis();
        log.info("setFilter begin");

        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        String pageFromOperateKey = (String) this.getView().getFormShowParameter().getCustomParam("pageFromOperateKey");

        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                "hsas_calperson", "47150e89000000ac");
        QFilter qFilter = null;
        // Retro mode takes its condition from RetroCalUtils for this task and sorts by employee
        // number, then scene name, then task start date. This way one person's rows from several
        // tasks stay together.
        if (SWCStringUtils.isNotEmpty(pageFromOperateKey) && ("donothing_viewretroresult").equals(pageFromOperateKey)) {
            qFilter = RetroCalUtils.addRetorCondition(calTaskId);
            evt.setOrderBy("empnumber asc,caltask.payrollscenev.name asc,caltask.startdate asc");
        } else {
            // Normal mode keeps only proration records of this task. It leaves out persons who are
            // not yet calculated, still calculating, or failed precalculation, since those have no
            // results to show.
            qFilter = new QFilter("caltask.id", "=", calTaskId);
            qFilter.and("isproration", "=", Boolean.TRUE);
            qFilter.and("calstatus", "not in",
                new String[] {CalStateEnum.UNCAL.getCode(), CalStateEnum.CALING.getCode(), CalStateEnum.PRECAL_ERROR.getCode()});
            evt.setOrderBy("empnumber asc");
        }
        evt.getQFilters().add(qFilter);
        // A null data-rule result adds the condition 1 != 1, which no row meets, so the list comes
        // back empty instead of showing unfiltered data.
        if (authorizedDataRuleQFilter != null) {
            evt.getQFilters().addAll(authorizedDataRuleQFilter);
        } else {
            evt.getQFilters().add(new QFilter("1", "!=", 1));
        }
        Long endTime = System.currentTimeMillis();
        log.info("setFilter end,costtime {}", endTime - startTime);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("beforeBindData begin");
        long startTime = System.currentTimeMillis();
        String entityId = getView().getEntityId();
        view = this.getView();
        if (entityId.contains("bos_listf7")) {
            return;
        }
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 當前任務核算中
        Set<Long> calingTasks = CalRequestHelper.getCalingTask();
        // 任務核算中
        getView().setVisible(calingTasks.contains(calTaskId), new String[] {KEY_CALINGICON});
        // 隐藏币别
        getView().setVisible(false, new String[] {SHOW_CURRENCY, SMALL_K});
        String pageFromOperateKey = (String) this.getView().getFormShowParameter().getCustomParam("pageFromOperateKey");
        // 回溯结果按钮隐藏
        if (SWCStringUtils.isNotEmpty(pageFromOperateKey) && ("donothing_viewretroresult").equals(pageFromOperateKey)) {
            // Retro mode hides the toolbar, the label and the request icon, since it shows results
            // of several tasks rather than one.
            getView().setVisible(false, new String[] {"baritemap", "labelap", "calrequesticon1"});
        }
        // 核算任务信息头部显示
        Label calTaskTypeLable = (Label) this.getControl(LABLE_CALTASKTYPE);
        Label calSceneLable = (Label) this.getControl(LABLE_CALSCENE);
        Label calPeriodLable = (Label) this.getControl(LABEL_CALPERIOD);
        Label calTaskNumberLable = (Label) this.getControl(LABEL_CALTASKNUMBER);
        Label taskCurrencyLable = (Label) this.getControl(LABEL_TASKCURRENCY);

        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String props =
            "id,number,payrollgroupv.currency.name,payrollscenev.name,period.name,isautoaddperson,name,calcount,tasktype,calversionno,calrulev.id,payrollgroupv.currency.amtprecision";
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        // Only the listed fields are loaded, including the dotted paths into the pay group
        // currency; any new field read below must be added to props.
        DynamicObject calTaskDy = calTaskHelper.queryOriginalOne(props, new QFilter[] {idFilter});
        if (SWCObjectUtils.isEmpty(calTaskDy)) {
            return;
        }
        String calTaskType = calTaskDy.getString("tasktype");
        // Task type "2" hides the toolbar; the same code also picks the header text further down.
        if (SWCStringUtils.equals(calTaskType, "2")) {
            getView().setVisible(false, new String[] {"baritemap"});
        }
        // 金额精度
        amtPrecision = calTaskDy.getInt("payrollgroupv.currency.amtprecision");
        // 核算版本号
        calVersionNo = calTaskDy.getString("calversionno");
        // 核算规则id
        calRuleVid = calTaskDy.getLong("calrulev.id");
        calSceneLable.setText(calTaskDy.getString("payrollscenev.name"));
        // The localized pattern holds one %d for the calculation count. With calcount 3, the label
        // shows the period name, a space and the pattern with 3 filled in. Locale.ROOT keeps the
        // number format free of the user's locale.
        String countMsg = ResManager.loadKDString("第%d次", "CalPersonListViewPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
        int count = calTaskDy.getInt("calcount");
        calPeriodLable.setText(calTaskDy.getString("period.name") + ' ' + String.format(Locale.ROOT, countMsg, count));
        calTaskNumberLable.setText(calTaskDy.getString("number"));
        /* 当前币别 */
        taskCurrencyLable.setText(calTaskDy.getString("payrollgroupv.currency.name"));

        // Types "0", "1" and "2" map to localized names; any other value leaves the label empty.
        String calTaskTypeName = "";
        if (SWCStringUtils.equals(calTaskType, "2")) {
            calTaskTypeName =
                ResManager.loadKDString("历史导入", "CalPersonListViewPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]);
        } else if (SWCStringUtils.equals(calTaskType, "0")) {
            calTaskTypeName = ResManager.loadKDString("常规", "CalPersonListViewPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
        } else if (SWCStringUtils.equals(calTaskType, "1")) {
            calTaskTypeName = ResManager.loadKDString("追加", "CalPersonListViewPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]);
        }
        calTaskTypeLable.setText(calTaskTypeName);
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeBindData begin,costtime {}", costTime);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case LABLE_CALSCENE:
                // 点击核算场景头部的场景名，查看薪资核算场景信息
                String calSceneVid = (String) this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
                viewBaseData("hsas_payrollscene", Long.parseLong(calSceneVid), "hsas_payrollscene");
                break;
            case KEY_CALREQUESTICON:
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                this.getView().showForm(listShowParameter);
                break;
            case LABEL_CALTASKNUMBER:
                // 点击核算场景头部的核算批次，查看核算批次详情信息
                Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                viewBaseData("hsas_calpayrolltask", calTaskId, "hsas_calpayrolltask");
                break;
            default:
                break;
        }
    }

    /**
     * 查看各种基础信息
     *
     * @param formId 表单标识
     * @param pkId 资料ID
     * @param premItemEntity 权限项
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        String opName = ResManager.loadKDString("查看历史", "CalPersonListViewPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
        if (this.checkPermission("0=KX5+QZ1K6A", premItemEntity)) {
            showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SWCPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }

    /**
     * 检查权限项权限
     *
     * @param permItemId 权限点id
     */
    private boolean checkPermission(String permItemId, String entryName) {
        // The check is made for the user of the current request, against the fixed application id
        // also used in setFilter.
        long userId = RequestContext.get().getCurrUserId();
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entryName, permItemId);
    }

    /**
     * 显示基础资料动态表单
     *
     * @param pkId 资料ID
     */
    private void showBaseDataPage(String formId, long pkId) {
        // Opened in VIEW status as a new main tab page, so the record cannot be edited from here.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        e.setNewEntityType(getEntityType());
    }

    private MainEntityType getEntityType() {
        // Extra properties are added to a clone of the cached hsas_prorationresult type. If
        // cloning throws, the error is logged and the cached type is returned without them, and
        // the dynamic columns then have no fields behind them.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_prorationresult");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType)mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }
        addBillColumnProp(mainEntityType, this.getView());
        return mainEntityType;
    }

    /**
     * Adds a retroreason text field and, for each retro configuration entry, one text field and
     * three decimal fields. Their names must match the keys that buildItemColumn gives the columns
     * and that RetroCalUtils returns in resetRetroItemValue. If the configuration list is empty,
     * only retroreason is added.
     */
    private void buildRetroEntityProp(DynamicObjectType mainEntityType, IFormView view) {
        TextProp property = new TextProp();
        property.setName("retroreason");
        property.setDisplayName(new LocaleString(
            ResManager.loadKDString("薪资回溯原因", "CalProrationResultViewBillList_2", SWC_HSAS_FORMPLUGIN, new Object[0])));
        property.setMaxLenth(150);
        mainEntityType.addProperty(property);
        // retroCfgId comes from the custom parameters of the given view, while the configuration
        // lookup passes this plugin's own view.
        Long retroCfgId = (Long) view.getFormShowParameter().getCustomParam("retroCfgId");
        List<Map<String, String>> retroCfgList = RetroCalUtils.getRetroConfigData(retroCfgId, this.getView());
        if (SWCListUtils.isEmpty(retroCfgList)) {
            return;
        }
        String srcCalValueText =
            ResManager.loadKDString("原始值", "CalProrationResultViewBillList_3", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String retroCalValueText =
            ResManager.loadKDString("回溯值", "CalProrationResultViewBillList_4", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String diffValueText = ResManager.loadKDString("结转值", "CalProrationResultViewBillList_5", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String srcItemNameText =
            ResManager.loadKDString("回溯薪酬项目", "CalProrationResultViewBillList_6", SWC_HSAS_FORMPLUGIN, new Object[0]);
        DecimalProp tempProp = null;
        Integer scale = 0;
        String groupKey = null;
        for (Map<String, String> tempMap : retroCfgList) {
            // Each entry must carry a numeric "scale"; Integer.valueOf throws on a missing or
            // non-numeric value. The scale sets the decimal places of all three value fields of
            // that group.
            scale = Integer.valueOf(tempMap.get("scale"));
            groupKey = tempMap.get("groupKey");
            property = new TextProp();
            // The text field is named after the source item id, while the decimal fields are named
            // after the group key. Two entries with the same srcItemId or groupKey would add
            // properties with the same name.
            property.setName("sl_" + tempMap.get("srcItemId"));
            property.setDisplayName(new LocaleString(srcItemNameText));
            property.setMaxLenth(100);
            mainEntityType.addProperty(property);
            tempProp = new DecimalProp();
            // For groupKey g, the fields are srccalvalue_g, retrocalvalue_g and diffvalue_g. Nulls
            // are allowed and zero is displayed rather than left blank.
            tempProp.setName("srccalvalue_" + groupKey);
            tempProp.setDisplayName(new LocaleString(srcCalValueText));
            tempProp.setScale(scale);
            tempProp.setEnableNull(true);
            tempProp.setZeroShow(true);
            mainEntityType.addProperty(tempProp);
            tempProp = new DecimalProp();
            tempProp.setName("retrocalvalue_" + groupKey);
            tempProp.setDisplayName(new LocaleString(retroCalValueText));
            tempProp.setScale(scale);
            tempProp.setEnableNull(true);
            tempProp.setZeroShow(true);
            mainEntityType.addProperty(tempProp);
            tempProp = new DecimalProp();
            tempProp.setName("diffvalue_" + groupKey);
            tempProp.setDisplayName(new LocaleString(diffValueText));
            tempProp.setScale(scale);
            tempProp.setEnableNull(true);
            tempProp.setZeroShow(true);
            mainEntityType.addProperty(tempProp);
        }
    }

    /**
     * Used both when the entity type is built and again in getData on the type of the fetched
     * rows, so the fields set there exist on each row. Retro mode delegates to
     * buildRetroEntityProp. Otherwise it adds one 200-character text field per
     * ProrationResultColEnum value, skipping RESULTCOVER, named by the value's code.
     */
    private void addBillColumnProp(DynamicObjectType mainEntityType, IFormView view) {
        String pageFromOperateKey = (String) view.getFormShowParameter().getCustomParam("pageFromOperateKey");
        if (SWCStringUtils.isNotEmpty(pageFromOperateKey) && ("donothing_viewretroresult").equals(pageFromOperateKey)) {
            buildRetroEntityProp(mainEntityType, view);
            return;
        }
        TextProp property = null;
        for (ProrationResultColEnum result : ProrationResultColEnum.values()) {
            if (result != ProrationResultColEnum.RESULTCOVER) {
                property = new TextProp();
                property.setName(result.getCode());
                property.setDisplayName(new LocaleString(result.getDesc()));
                property.setMaxLenth(200);
                mainEntityType.addProperty(property);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = this.createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    private BillList createBillList(String key) {
        // Caching keeps one list instance per plugin, so it is built and swapped into the control
        // tree only on the first request.
        if (this.billList != null) {
            return this.billList;
        }
        // The list is created with the extended entity type, so its columns can bind to the added
        // properties.
        this.billList = new ProrationResultEntityTypeBillList(this.getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_prorationresult");

        // The cast assumes the plugin is attached to a ListView; the list takes its bill form id
        // from that view and is bound to it.
        ListView listView = (ListView)this.getView();
        billList.setBillFormId(listView.getBillFormId());
        // 绑定当前列表视图
        billList.setView(listView);

        // Walks the root control tree and puts the new list where the placeholder with the same
        // key sat.
        Container rootControl = (Container)this.getView().getRootControl();
        replaceBillList(rootControl.getItems(), this.billList);
        return this.billList;
    }

    /**
     * Searches depth-first, descending into every Container. At each level it replaces the first
     * control whose key matches and leaves that level's loop, so a missing key changes nothing.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                replaceBillList(((Container)control).getItems(), billList);
            }
        }
    }

    // 创建薪酬回溯结果展示列表动态列
    private void buildRetroListColumn(BeforeCreateListColumnsArgs args) {
        // Adds three fixed columns (scene name, period name and retro reason) with sequence 6, 7
        // and 8, then the grouped item columns from the retro configuration.
        List<IListColumn> columnList = args.getListColumns();

        ListColumn tempColumn = new ListColumn();
        tempColumn.setCaption(new LocaleString(ResManager.loadKDString("薪资核算场景", "CalProrationResultViewBillList_0",
            SWC_HSAS_FORMPLUGIN, new Object[0])));
        tempColumn.setKey("caltask.payrollscenev.name");
        tempColumn.setListFieldKey("caltask.payrollscenev.name");
        tempColumn.setSeq(6);
        columnList.add(tempColumn);

        tempColumn = new ListColumn();
        tempColumn.setCaption(new LocaleString(
            ResManager.loadKDString("薪资回溯期间", "CalProrationResultViewBillList_1", SWC_HSAS_FORMPLUGIN, new Object[0])));
        tempColumn.setKey("caltask.period.name");
        tempColumn.setListFieldKey("caltask.period.name");
        tempColumn.setSeq(7);
        columnList.add(tempColumn);

        tempColumn = new ListColumn();
        tempColumn.setCaption(new LocaleString(
            ResManager.loadKDString("薪资回溯原因", "CalProrationResultViewBillList_2", SWC_HSAS_FORMPLUGIN, new Object[0])));
        tempColumn.setKey("retroreason");
        tempColumn.setListFieldKey("retroreason");
        tempColumn.setSeq(8);
        columnList.add(tempColumn);

        buildItemColumn(columnList, args);
    }

    /**
     * Builds one column group per retro configuration entry, titled with targetItemName. Each
     * group holds four columns: source item text, original value, retro value and carry-over
     * value. Each column is added to the group and to the flat column list as well. Nothing is
     * added when the configuration is empty.
     */
    private void buildItemColumn(List<IListColumn> retroColList, BeforeCreateListColumnsArgs args) {
        Long retroCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("retroCfgId");
        List<Map<String, String>> retroCfgList = RetroCalUtils.getRetroConfigData(retroCfgId, this.getView());
        if (SWCListUtils.isEmpty(retroCfgList)) {
            return;
        }
        String srcCalValueText =
            ResManager.loadKDString("原始值", "CalProrationResultViewBillList_3", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String retroCalValueText =
            ResManager.loadKDString("回溯值", "CalProrationResultViewBillList_4", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String diffValueText = ResManager.loadKDString("结转值", "CalProrationResultViewBillList_5", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String srcItemNameText =
            ResManager.loadKDString("回溯薪酬项目", "CalProrationResultViewBillList_6", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Groups go into the group list of args, while their member columns also go into
        // retroColList; both are needed for the columns to appear nested under the group header.
        List<ListColumnGroup> groupList = args.getListGroupColumns();
        ListColumnGroup groupCol = null;
        List<Control> itemList = null;
        DecimalListColumn tempCol = null;
        ListColumn tempColumn = null;
        String groupKey = null;
        for (Map<String, String> tempMap : retroCfgList) {
            groupKey = tempMap.get("groupKey");
            groupCol = new ListColumnGroup();
            groupCol.setName(new LocaleString(tempMap.get("targetItemName")));
            groupCol.setKey(groupKey);
            groupCol.setParentViewKey("gridview");
            groupCol.setVisible(63);
            itemList = new ArrayList<>(10);
            tempColumn = new ListColumn();
            tempColumn.setCaption(new LocaleString(srcItemNameText));
            tempColumn.setKey("sl_" + tempMap.get("srcItemId"));
            tempColumn.setListFieldKey("sl_" + tempMap.get("srcItemId"));
            // The sequence is one past the current list size at each step. If the list holds 8
            // columns when a group starts, its four columns get 9, 10, 11 and 12.
            tempColumn.setSeq(retroColList.size() + 1);
            // The parent and parentViewKey both point at the group key, which ties the column to
            // its group header. Sorting and column filtering are off for every grouped column.
            tempColumn.setParent(groupCol);
            tempColumn.setColumnOrder(false);
            tempColumn.setColumnFilter(false);
            tempColumn.setParentViewKey(groupCol.getKey());
            ((List) itemList).add(tempColumn);
            retroColList.add(tempColumn);
            tempCol = new DecimalListColumn();
            tempCol.setCaption(new LocaleString(srcCalValueText));
            tempCol.setListFieldKey("srccalvalue_" + groupKey);
            tempCol.setKey("srccalvalue_" + groupKey);
            tempCol.setSeq(retroColList.size() + 1);
            tempCol.setParent(groupCol);
            tempCol.setColumnFilter(false);
            tempCol.setColumnOrder(false);
            tempCol.setParentViewKey(groupCol.getKey());
            tempCol.setZeroShow(true);
            ((List) itemList).add(tempCol);
            retroColList.add(tempCol);
            tempCol = new DecimalListColumn();
            tempCol.setCaption(new LocaleString(retroCalValueText));
            tempCol.setListFieldKey("retrocalvalue_" + groupKey);
            tempCol.setKey("retrocalvalue_" + groupKey);
            tempCol.setSeq(retroColList.size() + 1);
            tempCol.setParent(groupCol);
            tempCol.setParentViewKey(groupCol.getKey());
            tempCol.setColumnFilter(false);
            tempCol.setColumnOrder(false);
            tempCol.setZeroShow(true);
            ((List) itemList).add(tempCol);
            retroColList.add(tempCol);
            tempCol = new DecimalListColumn();
            tempCol.setCaption(new LocaleString(diffValueText));
            tempCol.setListFieldKey("diffvalue_" + groupKey);
            tempCol.setKey("diffvalue_" + groupKey);
            tempCol.setSeq(retroColList.size() + 1);
            tempCol.setParent(groupCol);
            tempCol.setParentViewKey(groupCol.getKey());
            tempCol.setColumnFilter(false);
            tempCol.setColumnOrder(false);
            tempCol.setZeroShow(true);
            ((List) itemList).add(tempCol);
            retroColList.add(tempCol);
            // itemList collects the same four columns that went into retroColList and becomes the
            // group's children before the group is registered.
            groupCol.getItems().addAll(itemList);
            groupList.add(groupCol);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        String pageFromOperateKey = (String) this.getView().getFormShowParameter().getCustomParam("pageFromOperateKey");
        if (SWCStringUtils.isNotEmpty(pageFromOperateKey) && ("donothing_viewretroresult").equals(pageFromOperateKey)) {
            buildRetroListColumn(args);
            return;
        }
        // Sequences continue after the existing columns. With 4 columns present, the first added
        // column gets 5 and each later one goes up by 1, with no gap where RESULTCOVER is skipped.
        int seq = columnList.size() + 1;
        for (ProrationResultColEnum result : ProrationResultColEnum.values()) {
            if (result != ProrationResultColEnum.RESULTCOVER) {
                ListColumn column = new ListColumn();
                column.setCaption(new LocaleString(result.getDesc()));
                column.setKey(result.getCode());
                column.setListFieldKey(result.getCode());
                column.setSeq(seq);
                // Only the result value column is right-aligned.
                if (result == ProrationResultColEnum.RESULTVALUE) {
                    column.setTextAlign("right");
                }
                columnList.add(column);
                seq++;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in the provider below, which expands or fills rows after the standard query.
        args.setListDataProvider(new ProrationResultImpl());
    }

    public class ProrationResultImpl extends ListDataProvider {
        /**
         * Once set to true, it is never reset in this class, so from then on every later getData
         * call returns the base rows unchanged.
         */
        boolean isSelectAllRows = false;

        /**
         * When the framework asks whether select-all needs only primary keys, the flag is set so
         * that getData skips the expensive expansion.
         */
        protected boolean isOnlyPK4SelectedAllRows() {
            isSelectAllRows = true;
            return true;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            log.info("ProrationResultImpl.getData start");
            DynamicObjectCollection list = super.getData(start, limit);
            // 无数据或全选时直接返回
            if (list == null || list.isEmpty() || isSelectAllRows) {
                return list;
            }
            // Adds the extra properties to the fetched rows' own type, so the set calls below do
            // not refer to unknown fields.
            addBillColumnProp(list.getDynamicObjectType(), view);
            List<Long> calResultIdList = new ArrayList<>(list.size());
            List<Long> calPersonIdList = new ArrayList<>(list.size());
            // Maps each person id to its salary file id; the retro lookup uses it to find results
            // per file.
            Map<Long, Long> calPersonFileRelMap = new HashMap<>(list.size());
            for (DynamicObject obj : list) {
                calResultIdList.add(obj.getLong("calresultid"));
                calPersonIdList.add(obj.getLong("id"));
                calPersonFileRelMap.put(obj.getLong("id"), obj.getLong("salaryfile.id"));
            }
            String pageFromOperateKey = (String) view.getFormShowParameter().getCustomParam("pageFromOperateKey");
            if (SWCStringUtils.isNotEmpty(pageFromOperateKey) && ("donothing_viewretroresult").equals(pageFromOperateKey)) {
                resetRetroItemValue(list, calPersonIdList, calPersonFileRelMap);
                log.info("ProrationResultImpl.getData end");
                return list;
            }
            ProrationResultService prorationResultService = new ProrationResultService();
            // Results are keyed by person id; each value is the ordered list of item rows for that
            // person, queried with the version number and rule version id stored in
            // beforeBindData.
            Map<Long, List<Map<String, Object>>> prorationResultMap =
                prorationResultService.getProrationResult(calPersonIdList, calResultIdList, calRuleVid, calVersionNo);
            DynamicObjectCollection result = new DynamicObjectCollection();
            DynamicObject calTable = null;
            List<Map<String, Object>> tempList = null;
            Map<Integer, String> indexIdStrMap = new HashMap<>(16);
            int index = 0;
            // Persons without results are dropped. If person A has 2 result rows and person B has
            // 1, the output is A, A, B with indexes 0, 1 and 2.
            for (DynamicObject data : list) {
                tempList = prorationResultMap.get(data.getLong("id"));
                if (tempList == null) {
                    continue;
                }
                for (Map<String, Object> rowMap : tempList) {
                    // Each output row starts as a clone of the person row, so person fields repeat
                    // on every item row, and the proration fields are then overwritten from the
                    // result map.
                    calTable = (DynamicObject)OrmUtils.clone(data, false, false);
                    calTable.set(ProrationResultColEnum.ITEMTYPE.getCode(), rowMap.get(ProrationResultColEnum.ITEMTYPE.getCode()));
                    // Only rows whose item type equals the localized item-type text from the
                    // business resource record their idstr under their output index. The
                    // comparison depends on both modules loading the same text for the current
                    // language.
                    if (SWCStringUtils.equals(ResManager.loadKDString("薪酬项目", "ProrationResultService_0", "swc-hsas-business", new Object[0]),
                        (rowMap.get(ProrationResultColEnum.ITEMTYPE.getCode()) + ""))) {
                        indexIdStrMap.put(index, rowMap.get("idstr") + "");
                    }
                    calTable.set(ProrationResultColEnum.ITEMNUMBER.getCode(), rowMap.get(ProrationResultColEnum.ITEMNUMBER.getCode()));
                    calTable.set(ProrationResultColEnum.ITEMNAME.getCode(), rowMap.get(ProrationResultColEnum.ITEMNAME.getCode()));
                    calTable.set(ProrationResultColEnum.PRORATIONINDEX.getCode(),
                        rowMap.get(ProrationResultColEnum.PRORATIONINDEX.getCode()));
                    calTable.set(ProrationResultColEnum.DATATYPE.getCode(), rowMap.get(ProrationResultColEnum.DATATYPE.getCode()));
                    calTable.set(ProrationResultColEnum.RESULTVALUE.getCode(), rowMap.get(ProrationResultColEnum.RESULTVALUE.getCode()));
                    calTable.set(ProrationResultColEnum.STARTDATE.getCode(), rowMap.get(ProrationResultColEnum.STARTDATE.getCode()));
                    calTable.set(ProrationResultColEnum.ENDDATE.getCode(), rowMap.get(ProrationResultColEnum.ENDDATE.getCode()));
                    calTable.set(ProrationResultColEnum.CHANGEREASON.getCode(), rowMap.get(ProrationResultColEnum.CHANGEREASON.getCode()));
                    result.add(calTable);
                    index++;
                }
            }
            // The index-to-idstr map is stored in the page cache under
            // prorationListRowIndexIdStrMap, replacing the map of the previous page.
            SWCPageCache swcPageCache = new SWCPageCache(CalProrationResultViewBillList.this.getView());
            swcPageCache.put("prorationListRowIndexIdStrMap", indexIdStrMap);
            // When no person had results, the original collection is cleared and returned, so the
            // list shows no rows rather than bare person rows.
            if (result.size() == 0) {
                list.clear();
                return list;
            } else {
                log.info("ProrationResultImpl.getData end");
                return result;
            }
        }

        // 添加回溯属性值
        private void resetRetroItemValue(DynamicObjectCollection list, List<Long> calPersonIdList,
            Map<Long, Long> calPersonFileRelMap) {
            log.info("ProrationResultImpl.resetRetroItemValue start");
            Long retroCfgId = (Long) view.getFormShowParameter().getCustomParam("retroCfgId");
            List<Map<String, String>> retroCfgList = RetroCalUtils.getRetroConfigData(retroCfgId, view);

            Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
            Map<Long, Map<String, Object>> resultMap =
                RetroCalUtils.getRetroResultData(calPersonIdList, calTaskId, retroCfgList, calPersonFileRelMap);
            if (resultMap == null || resultMap.size() == 0) {
                return;
            }
            Map<String, Object> itemResultMap = null;
            for (DynamicObject obj : list) {
                itemResultMap = resultMap.get(obj.getLong("id"));
                if (itemResultMap == null || itemResultMap.size() == 0) {
                    continue;
                }
                // Each key is used as a field name, so RetroCalUtils must return only names that
                // buildRetroEntityProp added to the row type.
                for (Map.Entry<String, Object> entry : itemResultMap.entrySet()) {
                    obj.set(entry.getKey(), entry.getValue());
                }
            }
            log.info("ProrationResultImpl.resetRetroItemValue end");
        }
    }
}
