/*
 * Drives the calculation person list page of a payroll calculation task, and the same page when it
 * is opened as the salary detail result view (custom param pageType equal to
 * salaryDetailResultPage). beforeBindData loads the task, copies its details into the show
 * parameter and caches them, so that the later column, filter, data provider, packaging and button
 * events can all read them back from getFormShowParameter. The list control billlistap is a custom
 * control created in onGetControl. Rows are filtered to the task and the user's data rules in
 * setFilter, then styled by two paths: status colours in the ordinary list's data provider, and
 * highlighted overwritten salary cells in beforePackageData for the detail view. Operations, label
 * clicks and close callbacks open related forms and refresh this list or its parent view.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsas.formplugin.web.salarydetailresult.AbstractCalPersonListViewBasePlugin;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算名单插件
 */
public class CalPersonListViewPlugin extends AbstractCalPersonListViewBasePlugin
        implements FilterContainerInitListener {
    /** 核算日历组文本 */
    private static final String LABLE_PAYROLLGRP = "payrollgroupvalue";
    /** 业务场景文本 */
    private static final String LABLE_CALSCENE = "calscenevalue";
    /** 核算任务类型文本 */
    private static final String LABLE_CALTASKTYPE = "caltasktypevalue";
    /** 核算期间文本 */
    private static final String LABEL_CALPERIOD = "calperiodvalue";
    /** 核算任务编号 */
    private static final String LABEL_CALTASKNUMBER = "caltasknumber";
    /** 核算任务币别 */
    private static final String LABEL_TASKCURRENCY = "taskcurrencyvalue";
    /** 人员核算名单（单据列表） */
    private static final String KEY_BILL_LIST_AP = "billlistap";
    /** 核算名单的标记信息 */
    private Map<Long, List<DynamicObject>> allCalPersonMarkMap;
    /** 核算出错状态 */
    private static Set<String> errStatus;
    /** 核算请求按钮 */
    private static final String KEY_CALREQUESTICON = "calrequesticon";
    /** 核算中按钮 */
    private static final String KEY_CALINGICON = "calingicon";
    /** 人员标记删除返回 */
    private static final String CAL_PERSON_MARK_DEL_CALLBACK = "calPersonDelMarkCloseBack";
    /**
     * 薪资明细表页面区分标识
     */
    private static final String SALARYDETAILRESULTPAGE_LABEL = "salaryDetailResultPage";
    /**
     * 核算名单表状态
     */
    private Map<Long, String> calPersonCalStatusMap = new HashMap<>(16);
    // 需要隐藏的按钮
    private static final String[] HIDE_BTN = {"addcalperson", "cal", "viewcalreporthis", "viewcalresult",
            "importprorationdata", "audit", "approve", "createapprove", "delcostallot", "viewcostallotdetail",
            "viewFeedback", "createcostallot", "createsalary", "prorationcover", "calpersonexport"};
    /**
     * Toolbar keys hidden in afterBindData only when the page is the ordinary person list, not the
     * salary detail result view.
     */
    private static final String[] hideBtn = {"changetmp", "export"};
    /**
     * Hidden in afterBindData when the scene's after-calculation scheme id differs from
     * SWCPayRollSceneConstant.COMMON_SCHEME_ID.
     */
    private static final String[] commonCalBtn = {"createsalary", "createpay"};
    /**
     * Hidden in afterBindData when the after-calculation scheme has calapprove switched off.
     */
    private static final String[] calapproveBtn = {"approve", "createapprove"};
    /**
     * Hidden in afterBindData when the after-calculation scheme has costallot switched off.
     */
    private static final String[] costallotBtn = {"createcostallot", "delcostallot", "viewcostallotdetail",
            "viewFeedback"};
    /**
     * Hidden when the scheme has genbizdata off, and also whenever no payRollSceneVId custom param
     * is present.
     */
    private static final String[] genbizdataBtn = {"genbizdata"};

    static {
        // Filled once per class load; the ordinary list's data provider colours a calstatus cell
        // only when its code is in this set, so adding a code here changes which rows are marked
        // as errors.
        errStatus = new HashSet<>();
        errStatus.add(CalStateEnum.PRECAL_ERROR.getCode());
        errStatus.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        errStatus.add(CalStateEnum.TAXCAL_ERROR.getCode());
        errStatus.add(CalStateEnum.PULLTAX_ERROR.getCode());
        errStatus.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        errStatus.add(CalStateEnum.CANCELCAL_ERROR.getCode());
    }

    /**
     * Calls the base initialize first, then subscribes this plugin to filtercontainerap so
     * filterContainerInit runs, and declares billlistap as a custom control so that onGetControl
     * is asked to build it.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 注册过滤控件容器处理监听器
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        // 添加自定义控件标识
        getView().addCustomControls(new String[] {KEY_BILL_LIST_AP});
    }

    /**
     * Makes the scene label, the currency and smallk controls, the calculation request icon and
     * the task number label clickable; every key registered here needs a matching case in click,
     * otherwise the click falls through to the empty default.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击监听事件，为lab标签添加点击事件
        this.addClickListeners(LABLE_PAYROLLGRP,
                LABLE_CALSCENE,
                "showcurrency",
                "smallk",
                KEY_CALREQUESTICON,
                LABEL_CALTASKNUMBER);
    }

    /**
     * Loads the calculation task named by the custom param payrolltaskdataid, publishes its
     * details as custom params, fills the header labels and tab title, and finally loads the mark
     * information that packageData uses. It stops early for F7 selection lists and when no task
     * info is found, so in those cases none of the params, labels or marks are set.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("beforeBindData begin");
        long startTime = System.currentTimeMillis();
        String entityId = this.getView().getEntityId();
        // Entities whose id contains bos_listf7 skip all task handling, so they get neither the
        // header labels nor the cached custom params.
        if (entityId.contains("bos_listf7")) {
            return;
        }
        // 获取核算任务标识
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 获取核算任务信息
        Map<String, String> taskInfo = CalPayrollTaskHelper.getTaskInfo(calTaskId);
        // An empty task info map ends the method here; the mark map stays null, and packageData
        // then hides every mark button.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return;
        }
        // 自定义参数赋值
        this.addCalPersonCustomParam(taskInfo, this.getView().getFormShowParameter());
        // 核算中的任务
        Set<Long> calingTasks = CalRequestHelper.getCalingTask();
        // The calculating icon is shown only while this task id is in the set of tasks returned by
        // CalRequestHelper.getCalingTask.
        this.getView().setVisible(calingTasks.contains(calTaskId), KEY_CALINGICON);
        // 获取当前列表类型
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // calTaskType is read only after addCalPersonCustomParam has copied it from the task info,
        // so this read depends on that call running first.
        String calTaskType = (String) this.getView().getFormShowParameter().getCustomParam("calTaskType");
        String calTaskTypeName = "";
        // Maps the task type code to its display name: 2 gives history import, 0 regular, 1
        // supplementary; any other code leaves the label empty.
        if (SWCStringUtils.equals(calTaskType, "2")) {
            calTaskTypeName = ResManager.loadKDString("历史导入",
                    "CalPersonListViewPlugin_14",
                    "swc-hsas-formplugin",
                    new Object[0]);
        } else if (SWCStringUtils.equals(calTaskType, "0")) {
            calTaskTypeName = ResManager.loadKDString("常规",
                    "CalPersonListViewPlugin_12",
                    "swc-hsas-formplugin",
                    new Object[0]);
        } else if (SWCStringUtils.equals(calTaskType, "1")) {
            calTaskTypeName = ResManager.loadKDString("追加",
                    "CalPersonListViewPlugin_13",
                    "swc-hsas-formplugin",
                    new Object[0]);
        }
        // A history import task (type 2) hides the calculate, add person, result cover, approval,
        // payment and proration/retro view buttons.
        if (SWCStringUtils.equals(calTaskType, "2")) {
            this.getView().setVisible(false,
                    "addcalperson",
                    "cal",
                    "calresultcover",
                    "changetmp",
                    "audit",
                    "approve",
                    "createapprove",
                    "calresultcover1",
                    "createpay",
                    "viewprorationresult",
                    "viewretroresult");

        }
        // 构建核算任务相关信息标签组件
        Label calTaskTypeLable = this.getControl(LABLE_CALTASKTYPE);
        Label calSceneLable = this.getControl(LABLE_CALSCENE);
        Label calPeriodLable = this.getControl(LABEL_CALPERIOD);
        Label calTaskNumberLable = this.getControl(LABEL_CALTASKNUMBER);
        Label taskCurrencyLable = this.getControl(LABEL_TASKCURRENCY);
        // The label query assumes the task exists; calTaskDy is dereferenced without a null check,
        // so a task id missing from hsas_calpayrolltask fails here.
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String props = "payrollgroupv.name,payrollscenev.name,period.name,isautoaddperson,name,calcount,number,"
                + "payrollgroupv.currency.name";
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskDy = calTaskHelper.queryOne(props, new QFilter[] {idFilter});
        // The task name is kept in the page cache under calTaskName for later events of this page.
        this.getView().getPageCache().put("calTaskName", calTaskDy.getString("name"));
        calSceneLable.setText(calTaskDy.getString("payrollscenev.name"));
        // The resource text carries a %d placeholder that is filled with the task's calcount; for
        // a period named P and calcount 3 the period label reads P followed by a space and the
        // third-time text.
        String countMsg = ResManager.loadKDString("第%d次",
                "CalPersonListViewPlugin_1",
                "swc-hsas-formplugin",
                new Object[0]);
        int count = calTaskDy.getInt("calcount");
        // Locale.ROOT keeps the integer formatting independent of the user's locale, so the count
        // is always written with plain digits.
        calPeriodLable
                .setText(calTaskDy.getString("period.name") + ' ' + String.format(Locale.ROOT, countMsg, count));
        calTaskNumberLable.setText(calTaskDy.getString("number"));
        taskCurrencyLable.setText(calTaskDy.getString("payrollgroupv.currency.name"));
        // isAuto is stored as the text true or false from the task's isautoaddperson flag, for
        // readers of the page cache.
        this.getPageCache().put("isAuto", String.valueOf

        (calTaskDy.getBoolean("isautoaddperson")));
        // The salary detail result view replaces the whole tab title with the result prefix, a
        // dash and the task name; the ordinary list only appends the task name as a suffix.
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            String prefix = ResManager.loadKDString("薪资明细结果",
                    "CalReportViewPlugin_15",
                    "swc-hsas-formplugin",
                    new Object[0]);
            String title = prefix + " - " + calTaskDy.getString("name");
            UpdateTabNameHelper.updateTabNameByWholeValue(this.getView(), title);
        } else {
            UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), calTaskDy.getString("name"));
        }
        calTaskTypeLable.setText(calTaskTypeName);
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeBindData begin,costtime {}", costTime);
        // Runs last, after the labels are set, and only loads marks if the map is still null, so
        // marks are fetched once per plugin instance.
        this.setAllCalPersonMarkInfo(calTaskId);
    }

    /**
     * 设置所有人员标记信息
     */
    private void setAllCalPersonMarkInfo(Long calTaskId) {
        // Lazy load guard: once the map is set, later calls do not query again even for a
        // different calTaskId.
        if (this.allCalPersonMarkMap == null) {
            SalaryDetailResultMarkListHelper markHelper = new SalaryDetailResultMarkListHelper();
            this.allCalPersonMarkMap = markHelper.getAllCalPersonMarkInfoByCalTaskId(calTaskId);
        }
    }

    /**
     * Replaces the list's entity type with the one returned by the base class getEntityType(),
     * after the base handler has run.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType newEntityType = getEntityType();
        e.setNewEntityType(newEntityType);
    }

    /**
     * Supplies the control for billlistap, which initialize declared as custom; any other key
     * keeps whatever the base handler set.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        Control customControl = null;
        // Only billlistap gets a control built by createBillList; for other keys customControl
        // stays null and e is left untouched.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = this.createBillList(key);
        }
        if (null != customControl) {
            e.setControl(customControl);
        }
    }

    /**
     * Rebuilds the list columns from scratch each time. The user's saved column settings for
     * hsas_calperson are cleared first and every column except the sequence column fseq is
     * removed, then columns are built either from the salary detail source (detail view) or by
     * buildCalPersonColumns (ordinary list). The detail view also works out the sort order from
     * the task's list view and caches it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 清除用户的核算名单列表列配置
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hsas_calperson");
        List<IListColumn> columns = args.getListColumns();
        // 只保留序号列
        columns.removeIf(listColumn -> !SWCStringUtils.equals("fseq", listColumn.getListFieldKey()));
        // Both params come from the show parameter that beforeBindData filled, so this handler
        // relies on that earlier step.
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // A missing task counts as neither proration nor retro, so both flags fall back to false.
        DynamicObject task = taskHelper.queryOne("ishandleproration,isenableretro", new QFilter("id", "=", calTaskId).toArray());
        // ishandleproration is compared as the text 1, while isenableretro is read as a boolean.
        boolean ishandleproration =
                task == null ? false : SWCStringUtils.equals("1", task.getString("ishandleproration"));
        boolean isEnableRetro = task == null ? false : task.getBoolean("isenableretro");
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            String orderStr = "filenumber asc";
            // 只有是薪资明细结果页面，从薪酬项目表获取列信息
            List<IListColumn> newColumns = loadCalResultDetailInfo(columns, ishandleproration, isEnableRetro);
            // Collects the keys of columns whose key starts with SL or SI, ignoring case;
            // setHightLight later only highlights columns in this set.
            Set<String> slFieldKeySet = new HashSet<>(newColumns.size());
            for(IListColumn newColumn : newColumns){
                if (!(newColumn instanceof ListColumn)) {
                    continue;
                }
                ListColumn column = (ListColumn)newColumn;
                String fieldKey = column.getKey();
                // The prefix test runs before the history task branch, so renamed columns are
                // still checked under their original key.
                if(SWCStringUtils.startsWithIgnoreCase(fieldKey,"SL") ||
                        SWCStringUtils.startsWithIgnoreCase(fieldKey,"SI")){
                    slFieldKeySet.add(fieldKey);
                }
                // For a history task the two salary file org columns are rekeyed to the
                // calperson's own adminorg and empgroup fields, and a page cache flag records each
                // rename so beforePackageData knows to fill these values.
                if(this.isHisTask(calTaskId)) {
                    if(SWCStringUtils.equals(fieldKey, "salaryfilev.adminorg.name")) {
                        fieldKey = "adminorg.name";
                        // hasAdminOrg and hasEmpGroup are only ever set to true here;
                        // beforePackageData returns early unless at least one of them is true.
                        this.getPageCache().put("hasAdminOrg",Boolean.TRUE.toString());
                        column.setKey(fieldKey);
                        column.setListFieldKey(fieldKey);
                        column.setFieldName(fieldKey);
                    }else if(SWCStringUtils.equals(fieldKey, "salaryfilev.empgroup.name")){
                        fieldKey = "empgroup.name";
                        this.getPageCache().put("hasEmpGroup", Boolean.TRUE.toString());
                        column.setKey(fieldKey);
                        column.setListFieldKey(fieldKey);
                        column.setFieldName(fieldKey);
                    }
                    continue;
                }
            }
            // The key set is stored as JSON under SalaryDetailSlFieldKeySet; a serialization error
            // is only logged, which leaves highlighting off because setHightLight finds no cached
            // set.
            if(!CollectionUtils.isEmpty(slFieldKeySet)) {
                try {
                    this.getPageCache().put("SalaryDetailSlFieldKeySet", JSONUtils.toString(slFieldKeySet));
                } catch (Exception exception) {
                    log.error("薪资结果明细表薪酬字段缓存失败", exception);
                }
            }
            // The rebuilt list replaces the columns held by args, so the fseq-only list above is
            // only an input to loadCalResultDetailInfo.
            args.setListColumns(newColumns);
            String calListViewIdStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
            StringBuilder sortPrioritySb = new StringBuilder();
            Map<Integer, String> sortPriorityMap = new HashMap<>(16);
            // Without a list view id the order defaults to filenumber ascending; with one, the
            // order comes from the view's displayed columns.
            if (!SWCStringUtils.isEmpty(calListViewIdStr)) {
                long calListViewId = Long.parseLong(calListViewIdStr);
                SWCDataServiceHelper calListViewHelper = new SWCDataServiceHelper("hsas_callistview");
                DynamicObject calListView = calListViewHelper.queryOne(calListViewId);
                DynamicObjectCollection viewEntry = calListView.getDynamicObjectCollection("columnentryentity");
                // Only displayed entries count; sort 1 means ascending and 2 descending, any other
                // sort value leaves the field out, and a repeated sortpriority keeps the later
                // entry.
                for (int i = 0; i < viewEntry.size(); i++) {
                    DynamicObject dy = viewEntry.get(i);
                    if (dy.getBoolean("isdisplay")) {
                        String fieldId = dy.getString("field");
                        int fieldSort = dy.getInt("sort");
                        int fieldSortPriority = dy.getInt("sortpriority");

                        // 1：升序，2：降序
                        if (fieldSort == 1) {
                            // The map key is the priority, so each priority slot holds at most one
                            // order clause.
                            sortPriorityMap.put(fieldSortPriority, fieldId + " asc");
                        } else if (fieldSort == 2) {
                            sortPriorityMap.put(fieldSortPriority, fieldId + " desc");
                        }
                    }
                }
                // Only priorities 1 to 5 are read, in that order, and others are ignored. For
                // example priority 1 filenumber asc and priority 2 name desc give filenumber
                // asc,name desc, and then id asc is appended as a final tie breaker.
                for (int i = 1; i <= 5; i++) {
                    String order = sortPriorityMap.get(i);
                    if (order != null) {
                        if (sortPrioritySb.length() > 0) {
                            sortPrioritySb.append(',').append(order);
                        } else {
                            sortPrioritySb.append(order);
                        }
                    }
                }
                // id asc is added only when at least one clause was built; with none, orderStr is
                // empty and the list gets an empty order.
                if (SWCStringUtils.isNotEmpty(sortPrioritySb.toString())) {
                    sortPrioritySb.append(',').append("id asc");
                }
                BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
                orderStr = sortPrioritySb.toString();
                billList.setOrderBy(orderStr);
            } else {
                BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
                billList.setOrderBy("filenumber asc");
            }
            log.info("calResult query order is:" + orderStr);
            // The chosen order text is cached under orderStr for other readers of this page's
            // cache.
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("orderStr", orderStr);
        } else {
            // 构建核算名单列
            boolean isSalaryResultPage = false;
            // The ordinary list builds its columns with the isSalaryResultPage flag set to false.
            buildCalPersonColumns(columns, ishandleproration, isSalaryResultPage, isEnableRetro);
        }
    }

    /**
     * 数据打包前缓存核算状态，处理高亮与历史任务的组织信息
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        //核算名单
        List<DynamicObject> calPersonList = e.getPageData();
        //核算名单标识
        List<Long> calPersonIdList = calPersonList.stream()
                .map(person->person.getLong("id"))
                .collect(Collectors.toList());
        // Refetches id and calstatus for the rows of the current page, because packageData later
        // looks each row's status up by id in calPersonCalStatusMap.
        SWCDataServiceHelper helper =  new SWCDataServiceHelper("hsas_calperson");
        // With a duplicate id the merge function keeps the first status read, so toMap does not
        // throw.
        DynamicObjectCollection persons = helper.queryOriginalCollection("id,calstatus",
                new QFilter[] {new QFilter("id", "in", calPersonIdList)});
        //核算状态
        this.calPersonCalStatusMap = persons.stream()
                .collect(Collectors.toMap(calPersonRow->calPersonRow.getLong("id"),
                        calPersonRow->calPersonRow.getString("calstatus"),(oldValue,newValue)->oldValue));
        //页面类型
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        //薪资结果明细页签中，进行数据高亮
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
           // Highlighting of overwritten salary cells runs only on the salary detail result view.
           this.setHightLight(calPersonIdList);
        }
        // These flags come from beforeCreateListColumns, and only a history task column rename
        // sets them.
        boolean hasAdminOrg = SWCStringUtils.equals(Boolean.TRUE.toString(),this.getPageCache().get("hasAdminOrg"));
        boolean hasEmpGroup = SWCStringUtils.equals(Boolean.TRUE.toString(),this.getPageCache().get("hasEmpGroup"));
        // If neither renamed column exists there is nothing to fill, so the extra salary file
        // query is skipped.
        if((!hasAdminOrg) && (!hasEmpGroup)){
            return;
        }
        // Re-reads the task id and checks again for a history task before copying org values onto
        // the rows.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if(this.isHisTask(calTaskId)){
            DynamicObjectCollection calPersons = helper.queryOriginalCollection("id,salaryfilev.id," +
                            "salaryfilev.adminorg.name,salaryfilev.empgroup.name",
                    new QFilter[] {new QFilter("id", "in", calPersonIdList)});
            // Maps each calperson id to its salary file version row, so the page rows can be
            // matched by id.
            Map<Long,DynamicObject> calPersonMap = calPersons.stream().collect(
                    Collectors.toMap(person -> person.getLong("id"), person -> person));
            for(DynamicObject row : calPersonList){
                DynamicObject calPerson = calPersonMap.get(row.getLong("id"));
                // A salary file version id of 0 means the row has no salary file version, so its
                // org values are left as they are.
                long salaryFilevId = calPerson.getLong("salaryfilev.id");
                if(salaryFilevId == 0L){
                    continue;
                }
                // Only rows that carry the renamed adminorg or empgroup property receive the
                // salary file's names, copied into the column keys set in beforeCreateListColumns.
                if(row.containsProperty("adminorg")) {
                    row.set("adminorg.name", calPerson.getString("salaryfilev.adminorg.name"));
                }
                if(row.containsProperty("empgroup")){
                    row.set("empgroup.name", calPerson.getString("salaryfilev.empgroup.name"));
                }
            }
        }
    }

    /**
     * 列表行渲染处理事件
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Per row and per operation column, sets which buttons of the viewdetailresult and
        // calpersonmark columns are visible, using state loaded earlier by beforePackageData and
        // beforeBindData.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            ListOperationColumnDesc listOperationColumnDesc = (ListOperationColumnDesc) e.getSource();
            String listKey = listOperationColumnDesc.getKey();
            // 查看明细按钮：待核算、核算中、预处理异常、取消核算中的行隐藏
            if (SWCStringUtils.equals("viewdetailresult", listKey)) {
                // The format value of an operation column is its list of buttons, so visibility is
                // set per button.
                @SuppressWarnings("unchecked") List<OperationColItem> operationColItems
                        = (List<OperationColItem>) e.getFormatValue();
                String calStatus;
                // Rows without an id property are left as they are; a status not found in the map
                // reads as null and so matches none of the hidden states.
                if (e.getRowData().containsProperty("id")) {
                    calStatus = this.calPersonCalStatusMap.get(e.getRowData().getLong("id"));
                    // Detail viewing is hidden while a person is uncalculated, calculating, in
                    // pre-calculation error or being cancelled; all other states keep the buttons.
                    if (SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calStatus) ||
                            SWCStringUtils.equals(CalStateEnum.CALING.getCode(), calStatus) ||
                            SWCStringUtils.equals(CalStateEnum.PRECAL_ERROR.getCode(), calStatus) ||
                            SWCStringUtils.equals(CalStateEnum.CANCELCALING.getCode(), calStatus)) {
                        operationColItems.forEach(item -> item.setVisible(false));
                    }
                }
            }
            // 标记按钮根据该核算名单是否存在标记信息来控制展示
            if (SWCStringUtils.equals("calpersonmark", listKey)) {
                @SuppressWarnings("unchecked") List<OperationColItem> operationColItems = (List<OperationColItem>) e
                        .getFormatValue();
                // The mark button is shown only when allCalPersonMarkMap has a non-empty list for
                // this row's id.
                DynamicObject calPerson = e.getRowData();
                long calPersonId = calPerson.getLong("id");
                // A null or empty map, for example when beforeBindData returned early, hides the
                // mark button on every row.
                if(this.allCalPersonMarkMap != null && this.allCalPersonMarkMap.size() != 0) {
                    List<DynamicObject> markList = this.allCalPersonMarkMap.get(calPersonId);
                    if (markList == null || markList.size() == 0) {
                        operationColItems.forEach(item -> item.setVisible(false));
                    } else {
                        operationColItems.forEach(item -> item.setVisible(true));
                    }
                }else{
                    operationColItems.forEach(item -> item.setVisible(false));
                }
            }
        }
    }

    /**
     * Adjusts the toolbar after binding: first by page type, then by the after-calculation scheme
     * of the scene version in payRollSceneVId.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 获取页面类型
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // The salary detail result view hides the list toolbar keys in HIDE_BTN and calls
        // showCurrency, while the ordinary list hides changetmp, export and the two currency and
        // check controls.
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            // 隐藏按钮栏
            this.getView().setVisible(false, HIDE_BTN);
            // 查看币别
            this.showCurrency();
        } else {
            this.getView().setVisible(false, hideBtn);
            this.getView().setVisible(false, "showcurrency", "smallk");
        }
        // 根据业务场景版本id获取核算后方案
        Object sceneVId = this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
        // The scene version id arrives as text from the task info and is parsed as a long, so a
        // non-numeric value fails here.
        if(sceneVId != null){
            Long payRollSceneVId = Long.parseLong(sceneVId.toString());
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            DynamicObject schemeAfterCalObj = sceneService.getSceneSchemeAfterCalObj(payRollSceneVId);
            Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
            boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
            boolean costallot = schemeAfterCalObj.getBoolean("costallot");
            boolean genbizdata = schemeAfterCalObj.getBoolean("genbizdata");
            // Each switch of the scheme that is off hides its own button group; switches that are
            // on leave visibility as it was.
            if(!calapprove){
                this.getView().setVisible(false, calapproveBtn);
            }
            if(!costallot){
                this.getView().setVisible(false, costallotBtn);
            }
            if(!genbizdata){
                this.getView().setVisible(false, genbizdataBtn);
            }
            // Any scheme other than the common one hides createsalary and createpay; compareTo is
            // used so that the two Long values compare by value.
            if(SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0){
                this.getView().setVisible(false, commonCalBtn);
            }
        } else {
            // Without a scene version only the genbizdata button is hidden; approval, cost
            // allocation and payment buttons keep their current visibility.
            this.getView().setVisible(false, genbizdataBtn);
        }
    }

    /**
     * Handles three operations after the framework has run them: open the detail and result form
     * for the focused row, open the mark detail of the focused row, or drop the cached person id
     * filter and refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "donothing_viewcalresultform":
                // 查看界面明细与结果
                long userId = RequestContext.get().getCurrUserId();
                // The user must hold the detail and result permission on
                // hsas_caltabledetailresult; otherwise an error notification is shown and no form
                // opens.
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                        "/UHMBBGZQ65X",
                        "hsas_caltabledetailresult",
                        "47150e89000000ac");
                if (!permFlag) {
                    this.getView()
                            .showErrorNotification(SWCPermissionServiceHelper
                                    .getNoPermTips(ResManager.loadKDString("详细信息与结果查看",
                                            "CalPersonListViewPlugin_2",
                                            "swc-hsas-formplugin",
                                            new Object[0])));
                    return;
                }
                BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
                // The focused row's primary key is passed to the detail form as text under pkId,
                // and the form opens read only in a new main tab.
                long pkid = (Long) billList.getFocusRowPkId();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hsas_caltabledetailresult");
                parameter.setCustomParam("pkId", String.valueOf(pkid));
                // 单据状态改为查看
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            case "viewcalpersonmark":
                BillList newBillList = (BillList) this.getControl(KEY_BILL_LIST_AP);
                long calPersonId = (Long) newBillList.getFocusRowPkId();
                // 执行查看标记操作，成功后打开标记详情
                OperationResult preOpResult = OperationServiceHelper.executeOperate("viewcalpersonmark",
                        "hsas_calperson", new Long[] {calPersonId}, null);
                // The mark detail opens only if the viewcalpersonmark operation on hsas_calperson
                // succeeds for the focused row.
                if (preOpResult.isSuccess()) {
                    this.viewCalPersonMarkInfo();
                }
                break;
            // Deleting the cached ids first matters, because setFilter adds an id filter whenever
            // that cache is set; the refresh then shows the whole task list.
            case "showallcalperson":
                // 显示所有核算名单,需要删除缓存的人员标识
                this.delCacheCalPersonIds();
                // 重新刷新列表页
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Before some operations checks that the task still exists, and for exportlist checks the
     * selected rows and the data rule permission, cancelling the operation with a message when a
     * check fails.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作前校验核算任务是否存在
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // Switching template runs only if checkCalTaskExists returns true; refresh and
        // donothing_export only run the check, and its result is not used here.
        if (SWCStringUtils.equals(optKey, "donothing_switchtpl")) {
            boolean calTaskExist = this.checkCalTaskExists(args);
            if(calTaskExist) {
                this.switchTemplete(args);
            }
        } else if (SWCStringUtils.equals(optKey, "refresh")) {
            // The returned flag is ignored here, so any cancelling is left to checkCalTaskExists
            // itself.
            this.checkCalTaskExists(args);
        } else if (SWCStringUtils.equals(optKey, "donothing_export")) {
            this.checkCalTaskExists(args);
        } else if (SWCStringUtils.equals(optKey, "exportlist")) {
            // 根据数据规则权限进行校验
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            // Selected rows are read from the ListView; an empty selection means export everything
            // the user may see.
            ListSelectedRowCollection selectedDelRows = ((ListView) this.getView()).getSelectedRows();
            //判断数据是否已删除
            if (selectedDelRows.size() > 0) {
                // If a selection exists but none of its ids still exist, the export is cancelled
                // with a hint to reopen the list.
                Set<Long> fitDataRuleIds = selectedDelRows.stream()
                        .map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                        .collect(Collectors.toSet());
                // Replaces the selected id set with the ids that CalPersonListHelper still finds;
                // only emptiness is checked afterwards.
                fitDataRuleIds = CalPersonListHelper.checkDataIsExist(fitDataRuleIds);
                if (fitDataRuleIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请重新进入核算名单。",
                            "AbstractCalPersonList_3",
                            "swc-hsas-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // The persons of the task that pass the export data rule; an empty list means either
            // no data or no permission.
            List<Long> personIdList = CalResultCoverHelper.getValidDataAuthPersonIdList(calTaskId, "4730fc9f000004ae");
            // No selection and no permitted persons gives the no-data hint; a selection with no
            // permitted persons gives the permission error; both cancel.
            if (selectedDelRows.size() == 0 && SWCListUtils.isEmpty(personIdList)) {
                String noDataMsg = ResManager.loadKDString("暂无数据可导出。",
                        "CalPersonListViewPlugin_11",
                        "swc-hsas-formplugin",
                        new Object[0]);
                this.getView().showTipNotification(noDataMsg);
                args.setCancel(true);
                return;
            } else if (SWCListUtils.isEmpty(personIdList)) {
                String noDataMsg = ResManager.loadKDString("很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。",
                        "ResultCoverDataViewListPlugin_13",
                        "swc-hsas-formplugin",
                        new Object[0]);
                this.getView().showErrorNotification(noDataMsg);
                args.setCancel(true);
                return;
            } else {
                // Primary keys are turned into text and back to Long, so keys of any number type
                // compare equal to personIdList entries.
                List<Long> calPersonIdList = Arrays.stream(selectedDelRows.getPrimaryKeyValues()).map(String::valueOf)
                        .map(Long::valueOf)
                        .collect(Collectors.toList());
                if (!SWCListUtils.isEmpty(calPersonIdList)) {
                    // Selected ids without export permission are dropped; the export is cancelled
                    // only if none remain, otherwise it goes on.
                    calPersonIdList.removeIf(id -> !personIdList.contains(id));
                    if (SWCListUtils.isEmpty(calPersonIdList)) {
                        String noDataMsg = ResManager.loadKDString("很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。",
                                "ResultCoverDataViewListPlugin_13",
                                "swc-hsas-formplugin",
                                new Object[0]);
                        this.getView().showErrorNotification(noDataMsg);
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Chooses the data provider: the salary detail result view uses CalDetailResultLoadDataImpl,
     * and the ordinary list uses an anonymous ListDataProvider that adds cell colours for
     * calculation and on hold status.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // The detail view gets none of the status colouring done by the anonymous provider below.
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            args.setListDataProvider(new CalDetailResultLoadDataImpl());
        } else {
            // 根据核算状态和停缓发状态设置单元格字体颜色
            args.setListDataProvider(new ListDataProvider() {
                // Per provider instance flag; it is never reset, so once select-all has run for
                // this provider no later page is coloured.
                boolean isSelectAllRows = false;

                // The framework calls this when all rows are selected; setting the flag lets
                // getData skip styling for that key-only query.
                protected boolean isOnlyPK4SelectedAllRows() {
                    this.isSelectAllRows = true;
                    return true;
                }
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection rows = super.getData(start, limit);
                    // Empty pages and select-all loads are returned unchanged, with no cell styles
                    // set.
                    if (rows == null || rows.size() == 0 || this.isSelectAllRows) {
                        return rows;
                    }
                    // Each property is looked up once per page; when a column is not loaded its
                    // lookup is null and that colour pass is skipped for every row.
                    DynamicProperty calStatusProperty = rows.getDynamicObjectType().getProperty("calstatus");
                    DynamicProperty onholdStatusProperty = rows.getDynamicObjectType().getProperty("onholdstatus");
                    List<CellStyle> cellStyles = new ArrayList<>(rows.size());
                    for (DynamicObject row : rows) {
                        if (calStatusProperty != null) {
                            String calStatus = row.getString("calstatus");
                            if (errStatus.contains(calStatus)) {
                                CellStyle cellStyle = new CellStyle();
                                cellStyle.setFieldKey("calstatus");
                                // Grid rows are absolute, so the row is start plus the one-based
                                // fseq minus one; with start 20 and fseq 1 the style targets row
                                // 20.
                                cellStyle.setRow(start + row.getInt("fseq") - 1);
                                cellStyle.setForeColor("#FF0000");
                                cellStyles.add(cellStyle);
                            }
                        }
                        if (onholdStatusProperty != null) {
                            String onholdStatus = row.getString("onholdstatus");
                            // Empty on hold status gets no style; codes 1, 2, 4 and 5 each get a
                            // fixed fore colour, and any other code still adds a style without a
                            // colour.
                            if (SWCStringUtils.isNotEmpty(onholdStatus)) {
                                CellStyle cellStyle = new CellStyle();
                                cellStyle.setFieldKey("onholdstatus");
                                cellStyle.setRow(start + row.getInt("fseq") - 1);
                                switch (onholdStatus) {
                                    case "1":
                                        cellStyle.setForeColor("#276FF5");
                                        break;
                                    case "2":
                                        cellStyle.setForeColor("#FF991C");
                                        break;
                                    case "4":
                                        cellStyle.setForeColor("#FD6C6A");
                                        break;
                                    case "5":
                                        cellStyle.setForeColor("#999999");
                                        break;
                                    default:
                                        break;
                                }
                                cellStyles.add(cellStyle);
                            }
                        }
                    }
                    // Styles for the whole page are set on billlistap at once, through the outer
                    // plugin's view, since this class is anonymous.
                    BillList billList = (BillList) CalPersonListViewPlugin.this.getView().getControl(KEY_BILL_LIST_AP);
                    billList.setCellStyle(cellStyles);
                    return rows;
                }
            });
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListDataProvider end,costtime {}", costTime);
    }

    /**
     * When this list closes, refreshes the parent view and pushes that action to it, except for on
     * hold detail and on hold bill parents, which are left as they are.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 如果核算名单当前视图存在父视图，则在关闭事件之后刷新父视图
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // Parents whose entity is hsas_onholddetail or hsas_onholdbill are skipped, so no
            // refresh is sent to them.
            if (SWCStringUtils.equals("hsas_onholddetail", parentView.getEntityId()) ||
                    SWCStringUtils.equals("hsas_onholdbill", parentView.getEntityId())) {
                return;
            }
            // invokeOperation only queues the refresh on the parent; sendFormAction delivers it,
            // so both calls are needed.
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Restricts the list to the task's persons and the user's data rules, and, if a cached id list
     * exists for this page, to those ids as well.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Long startTime = System.currentTimeMillis();
        log.info("setFilter begin");
        // 获取任务标识
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 获取核算名单的数据规则权限
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        // The task filter is always added, so the list never shows persons of another task.
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        e.getQFilters().add(qFilter);
        // A null rule list means no data permission; the filter 1 != 1 is then never true, so the
        // list is empty.
        if (authorizedDataRuleQFilter != null) {
            e.getQFilters().addAll(authorizedDataRuleQFilter);
        } else {
            // 没有数据权限时加一个恒不成立的过滤条件，表格中没数据
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
        //增加自定义查询条件
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The cache key is the page id followed by _cacheCalPersonIds; a non-empty JSON array
        // there limits the list to those ids until showallcalperson deletes it.
        String calPersonIdStr = pageCache.get(this.getView().getPageId() + "_cacheCalPersonIds", String.class);
        if (!SWCStringUtils.isEmpty(calPersonIdStr)) {
            JSONArray calPersonArray = JSONArray.parseArray(calPersonIdStr);
            int size = calPersonArray.size();
            // Ids are copied into a primitive long array for the in filter; for an array such as
            // [5,9] the filter is id in (5, 9).
            long[] calPersonIds = new long[size];
            for(int i =0; i<size;i++){
                calPersonIds[i] = calPersonArray.getLongValue(i);
            }
            QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);
            e.getQFilters().add(calPersonFilter);
        }
        log.info("all filters is:{}", e.getQFilters().toString());
        Long endTime = System.currentTimeMillis();
        log.info("setFilter end,costtime {}", endTime - startTime);
    }

    /**
     * Prepares the filter panel: sets the default calculation status, removes tax, allocation,
     * payment and payslip filters that the task or scheme does not use, trims approval states from
     * the status combo, and keeps only scheme filter fields that are displayed in the list view or
     * are status fields.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        log.info("filterContainerInit begin");
        long startTime = System.currentTimeMillis();
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
        // 根据状态参数设置核算状态的默认过滤值
        String statusFilter = (String) this.getView().getFormShowParameter().getCustomParam("statusFilter");
        // The status param may preset the calculation status filter; without it the default values
        // stay as they are.
        this.dealCalPlatformStatus(statusFilter, commonFilterColumns);
        // 未启用个税计算时移除个税状态过滤项
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The Boolean is unboxed for the test, so a null result from TaxCalServiceHelper throws
        // here.
        Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        if (!enableTax) {
            commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
        }
        // 根据核算后方案开关移除过滤项
        Object sceneVid = this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
        // Without a scene version id none of the scheme-based removals run and all such filters
        // stay.
        if(sceneVid != null) {
            Long payRollSceneVId = Long.parseLong(sceneVid.toString());
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            DynamicObject schemeAfterCalObj = sceneService.getSceneSchemeAfterCalObj(payRollSceneVId);
            boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
            boolean costallot = schemeAfterCalObj.getBoolean("costallot");
            Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
            if (!costallot) {
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "allotstatus"));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "allotstatus"));
            }
            // With approval off only the approval values of the status combo are removed; the
            // calstatus filter itself stays.
            if (!calapprove) {
                this.removeCalStatusApproveValue(schemeFilterColumns, commonFilterColumns);
            }
            // A non-common scheme removes both the pay status and the payslip status filters,
            // matching the hidden createpay and createsalary buttons in afterBindData.
            if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "paystatus"));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "paystatus"));
                // 同时移除工资条发放状态
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "salarystatus"));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "salarystatus"));
            }
        }
        // Field names of the columns the task's list view displays; stays empty when there is no
        // list view id.
        List<String> filedList = new ArrayList<>(10);
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        List<String> statusList = CalPersonListHelper.getStatusList();
        String calListViewVidStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
        // The list view entries are the same source beforeCreateListColumns uses, so scheme
        // filters match the displayed columns.
        if (!SWCStringUtils.isEmpty(calListViewVidStr)) {
            Long calListViewId = Long.parseLong(calListViewVidStr);
            SWCDataServiceHelper calListViewHelper = new SWCDataServiceHelper("hsas_callistview");
            DynamicObject calListView = calListViewHelper.queryOne(calListViewId);
            DynamicObjectCollection viewEntry = calListView.getDynamicObjectCollection("columnentryentity");
            for (DynamicObject dy : viewEntry) {
                if (dy.getBoolean("isdisplay")) {
                    filedList.add(dy.getString("field"));
                }
            }
        }
        // 剔除不必要的方案字段选项
        while (schemeIterator.hasNext()) {
            FilterColumn filterColumn = schemeIterator.next();
            String filedKey = filterColumn.getFieldName();
            // A scheme filter survives only if its field is displayed or is in
            // CalPersonListHelper.getStatusList; with no list view only status fields remain.
            if (!filedList.contains(filedKey) && !statusList.contains(filedKey)) {
                schemeIterator.remove();
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("filterContainerInit　end,costtime {}", costTime);
    }

    /*
     * 删除核算状态过滤选项中的审批相关状态
     */
    private void removeCalStatusApproveValue(List<FilterColumn> schemeFilterColumns,
            List<FilterColumn> commonFilterColumns) {
        // 核算状态
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        // Every scheme filter is cast to SchemeFilterColumn and every common filter below to
        // CommonFilterColumn, so a column of another type fails the cast.
        while (schemeIterator.hasNext()) {
            SchemeFilterColumn filterColumn = (SchemeFilterColumn) schemeIterator.next();
            String filedKey = filterColumn.getFieldName();
            if ("calstatus".equals(filedKey)) {
                // Removes the waiting approval, approving, approval, approved and not passed
                // values, so users cannot filter by states that a scheme without approval cannot
                // reach.
                filterColumn.getComboItems().removeIf(
                        item -> SWCStringUtils.equals(item.getValue(), CalStateEnum.WAIT_APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALING.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVAL.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
            }
        }
        // The same five values are removed from the common filter's calstatus combo, so both
        // filter panels offer the same choices.
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
            String filedKey = filterColumn.getFieldName();
            if ("calstatus".equals(filedKey)) {
                filterColumn.getComboItems().removeIf(
                        item -> SWCStringUtils.equals(item.getValue(), CalStateEnum.WAIT_APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALING.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVAL.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
            }
        }
    }

    /**
     * 根据状态参数重置核算状态过滤的默认值
     */
    private void dealCalPlatformStatus(String statusFilter, List<FilterColumn> commonFilterColumnList) {
        // Runs only with a non-empty status param and common filters; the part after the first
        // dash becomes the only default value, so A-B gives B, and text without a dash throws.
        if (SWCStringUtils.isNotEmpty(statusFilter) && !SWCObjectUtils.isEmpty(commonFilterColumnList)) {
            for (FilterColumn listFilter : commonFilterColumnList) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                if (fieldName.equals("calstatus")) {
                    // Only index 1 is used, so text after a second dash is ignored.
                    String[] statusArr = statusFilter.split("-");
                    commFilter.setDefaultValues(new Object[] {statusArr[1]});
                }
            }
        }
    }

    /**
     * Routes clicks on the header labels and icons to their forms: base data pages for the
     * calendar group, scene and task, the currency toggle, the salary result check dialog and the
     * calculation request list.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // The calendar group and scene version ids are custom params stored as text and parsed
            // to long, so a missing param fails to parse.
            case LABLE_PAYROLLGRP:
                // 查看核算日历组中数据
                String payRollGroupVid = (String) this.getView().getFormShowParameter().getCustomParam("payrollgroupv");
                this.viewBaseData("hsas_payrollgrp", Long.parseLong(payRollGroupVid), "hsas_payrollgrp");
                break;
            case LABLE_CALSCENE:
                // 查看业务场景基础资料
                String calSceneVid = (String) this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
                this.viewBaseData("hsas_payrollscene", Long.parseLong(calSceneVid), "hsas_payrollscene");
                break;
            case LABEL_CALTASKNUMBER:
                // 查看核算任务基础资料
                Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                this.viewBaseData("hsas_calpayrolltask", calTaskId, "hsas_calpayrolltask");
                break;
            case "showcurrency":
                // 点击显示币别
                this.setShowCurrencyVal();
                break;
            case "smallk":
                // 打开薪资结果校验界面
                this.openSalaryResultCheckPage();
                break;
            // Opens the calculation request list form built by CalRequestHelper; this form has no
            // close callback here.
            case KEY_CALREQUESTICON:
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Handles returns from child forms: a finished refresh updates the person count and reloads, a
     * template choice switches the template, and closing the mark or result check dialogs
     * refreshes the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        // Refresh and template callbacks need return data; the mark and check callbacks are
        // handled below only when no data came back.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnData = String.valueOf((Object) closedCallBackEvent.getReturnData());
            if (SWCStringUtils.equals(backKey, "doRefreshBack")
                    && SWCStringUtils.equals(returnData, "dorefreshfinish")) {
                Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                // 刷新成功后更新人员数量
                CalPersonListHelper.updatePersonCount(calTaskId);
                BillList billList = (BillList) getControl(KEY_BILL_LIST_AP);
                // Selected rows with a negative row key are removed before the list is refreshed,
                // so only rows with a non-negative key stay selected.
                billList.getSelectedRows().removeIf(row -> row.getRowKey() < 0);
                ((IListView) this.getView()).refresh();
            } else if (SWCStringUtils.equals(backKey, "closeSwitchTpl")){
                // The template dialog returns the selected rows; only the first row's primary key
                // is used as the new template id.
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (SWCObjectUtils.isEmpty(selectRows)) {
                    return;
                }
                ListSelectedRow selectRow = selectRows.get(0);
                Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
                this.doSwitchTpl(calResultTplId);
            }
        } else if (SWCStringUtils.equals(backKey, CAL_PERSON_MARK_DEL_CALLBACK)) {
            // 人员标记界面关闭返回时刷新列表页面
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(backKey, "smallk_callback")){
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 查看相应基础资料
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        // 校验是否拥有查看历史的权限
        String opName = ResManager.loadKDString("查看历史",
                "CalPersonListViewPlugin_0",
                "swc-hsas-formplugin",
                new Object[0]);
        // The view history permission is checked against premItemEntity; without it a message
        // naming the entity and operation is shown instead of the page.
        if (this.checkPermission("0=KX5+QZ1K6A", opName, premItemEntity)) {
            this.showBaseDataPage(formId, pkId);
        } else {
            // The display name comes from cached entity metadata, so the message shows the
            // entity's name in the user's language.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SWCPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }

    /**
     * 用自己的功能节点id校验业务类入口的权限项
     */
    private boolean checkPermission(String permItemId, String opName, String entryName) {
        // 判断当前用户是否存在该权限项
        long userId = RequestContext.get().getCurrUserId();
        // Checks the permission item on entryName under the same app identifier used by the other
        // permission checks in this class; opName does not affect the result.
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entryName, permItemId);
    }

    /**
     * 展示基础资料页面
     */
    private void showBaseDataPage(String formId, long pkId) {
        // Opens the base data record pkId of formId read only in a new main tab.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * @Description 查看人员标记信息
     */
    private void viewCalPersonMarkInfo() {
        // Opens the mark list of the focused person as a modal dialog titled with the person's
        // name, passing the person and task ids, with a callback that refreshes this list on
        // close.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calpersonmarklist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        // Reads the focused row again instead of taking the id from afterDoOperation, so the focus
        // must not change between the two calls.
        long calPersonId = (Long) billList.getFocusRowPkId();
        CalPersonListHelper helper = new CalPersonListHelper();
        String calPersonName = helper.getCalPersonNameByCalPersonId(calPersonId);
        showParameter.setCaption(
                String.format(Locale.ROOT,
                        ResManager.loadKDString("标记详情-%s",
                                "CalPersonListViewPlugin_3",
                                "swc-hsas-formplugin",
                                new Object[0]),
                        calPersonName));
        // calPersonId and calTaskId are the only inputs passed to hsas_calpersonmarklist.
        showParameter.setCustomParam("calPersonId", calPersonId);
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        showParameter.setCustomParam("calTaskId", calTaskId);
        // The callback key matches CAL_PERSON_MARK_DEL_CALLBACK in closedCallBack, which refreshes
        // the list after the dialog closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, CAL_PERSON_MARK_DEL_CALLBACK));
        getView().showForm(showParameter);
    }

    /**
     * @Description 打开薪资明细结果校验页
     */
    private void openSalaryResultCheckPage() {
        // Opens the salary result check dialog for the current task as a modal form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryresultchek");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        showParameter.setCustomParam("calTaskId", calTaskId);
        // smallk_callback is handled in closedCallBack with a refresh of this list.
        showParameter.setCloseCallBack(new CloseCallBack(this, "smallk_callback"));
        getView().showForm(showParameter);
    }

    /**
     * 结果覆写把薪资结果明细表数据覆写了，需要高亮指定字段
     * 选择当前界面包含的数据，去查询覆写的内容，高亮被覆写的字段
     */
    private void setHightLight(List<Long> calPersonIdList) {
        // Needs the SL and SI column set cached by beforeCreateListColumns and a highlight colour
        // in the view's page cache; if either is missing, or the set cannot be read back, nothing
        // is highlighted.
        String slFieldKeySetStr = this.getPageCache().get("SalaryDetailSlFieldKeySet");
        if(SWCStringUtils.isEmpty(slFieldKeySetStr)) {
            return ;
        }
        // The colour text is used as is as the cell fore colour.
        String colorStyle = this.getView().getPageCache().get("highlightcolor");
        if (SWCStringUtils.isEmpty(colorStyle)) {
            return;
        }
        Set<String> slFieldKeySet = null;
        try {
            // A failed read back is only logged; slFieldKeySet then stays null and the empty check
            // below returns.
            slFieldKeySet = JSONUtils.cast(slFieldKeySetStr,HashSet.class);
        } catch (Exception exception) {
            log.error("薪资结果明细表薪酬字段缓存反序列失败", exception);
        }
        if(CollectionUtils.isEmpty(slFieldKeySet)) {
            return;
        }
        // Maps each person id to the column keys of its overwritten items; an empty map means no
        // cells to style.
        Map<Long, Set<String>> resultCoverInfo = this.collectResultCoverInfo(calPersonIdList,slFieldKeySet);
        if (resultCoverInfo.size() == 0) {
            return;
        }
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        // The page rows are indexed from zero, so the grid's absolute row is the list index plus
        // the page's start line.
        int startLine = this.getStartLine(billList);
        List<CellStyle> cellStyleList = new LinkedList<>();
        // Index follows calPersonIdList, which is built in page row order in beforePackageData, so
        // each style lands on its person's row.
        for (int index = 0; index < calPersonIdList.size(); index++) {
            Set<String> columnKeySet = resultCoverInfo.get(calPersonIdList.get(index));
            if (!CollectionUtils.isEmpty(columnKeySet)) {
                for (String columnKey : columnKeySet) {
                    CellStyle cs = new CellStyle();
                    cs.setFieldKey(columnKey);
                    cs.setForeColor(colorStyle);
                    cs.setRow(index + startLine);
                    cellStyleList.add(cs);
                }
            }
        }
        if (!CollectionUtils.isEmpty(cellStyleList)) {
            billList.setCellStyle(cellStyleList);
        }
    }

    /**
     * Gives the absolute index of the first row on the current page: 0 for page 1 or less,
     * otherwise (page index minus 1) times rows per page; page 3 with 20 rows starts at 40.
     */
    private int getStartLine(BillList billList){
        AbstractGrid.GridState entryState = billList.getEntryState();
        int startLine;
        // Page indexes of 0 or 1 both start at row 0, so the multiplication never gives a negative
        // start.
        if (entryState.getCurrentPageIndex() <= 1) {
            startLine = 0;
        } else {
            startLine = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
        }
        // In scroll loading with 10000 rows per page, outside mobile lists, the scroll start is
        // added; with scroll start 200 on page 1 the start line is 200.
        if (entryState.isScrollLoad() != null && entryState.isScrollLoad()
                && entryState.getPageRows() == 10000 && !(this.getView().getFormShowParameter() instanceof MobileListShowParameter)) {
            startLine += entryState.getScrollStart();
        }
        return startLine;
    }

    /**
     * Tells whether the task handles proration, from the isProration page cache entry, which
     * cacheTaskInfo fills when it is not there yet.
     */
    private boolean isProrationTask(Long calTaskId){
        // A non-empty isProration entry decides alone; only the text 1 means proration.
        String isProration = this.getPageCache().get("isProration");
        if(SWCStringUtils.isNotEmpty(isProration)) {
            return SWCStringUtils.equals("1", isProration);
        }
        // cacheTaskInfo puts isProration into the page cache for the check below; if the task is
        // not found, the task counts as not proration.
        this.cacheTaskInfo(calTaskId);
        return SWCStringUtils.equals("1",this.getPageCache().get("isProration"));
    }

    /**
     * Gathers, per person, the detail columns whose salary items were overwritten: first from
     * hsas_calresultcoverdata, then for proration tasks also from calculation table entries marked
     * as covered with a proration index above 0.
     */
    private Map<Long, Set<String>> collectResultCoverInfo(List<Long> calPersonIdList,
                                                          Set<String> slFieldKeySet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(
                "calperson,salaryitem.uniquecode",
                new QFilter[] {new QFilter("calperson", "in", calPersonIdList)});
        Map<Long, Set<String>> resultCoverMap = new HashMap<>(calPersonIdList.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String uniqueCode = dynamicObject.getString("salaryitem.uniquecode");
            // The item unique code becomes a column key by removing underscores and lowercasing,
            // so AB_12 gives ab12; codes that match no SL or SI column are skipped.
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            if(!slFieldKeySet.contains(columnKey)){
                continue;
            }
            Long calPersonId = dynamicObject.getLong("calperson");
            // computeIfAbsent creates each person's set on first hit, so persons with no
            // overwritten item never get an entry.
            Set<String> columnKeySet = resultCoverMap.computeIfAbsent(calPersonId, key -> new HashSet<>(16));
            columnKeySet.add(columnKey);
        }
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The same helper is switched to hsas_caltable, so this second query reuses the object
        // after the first query is finished.
        if (isProrationTask(calTaskId)) {
            // 分段任务再查询核算表中被覆盖的分段项目
            helper.setEntityName("hsas_caltable");
            // Only entries with resultcover 1 and slprorationindex above 0 are read; an empty
            // unique code is skipped before building the key.
            QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
            filter.and(new QFilter("hsas_caltableentry.resultcover", "=", "1"));
            filter.and(new QFilter("hsas_caltableentry.slprorationindex", ">", 0));
            DynamicObjectCollection calTables = helper.queryOriginalCollection("hsas_caltableentry.id," +
                            "hsas_caltableentry.salaryitem.uniquecode,hsas_caltableentry.resultcover,calpersonid",
                    new QFilter[] {filter});
            for (DynamicObject calTable : calTables) {
                String uniqueCode = calTable.getString("hsas_caltableentry.salaryitem.uniquecode");
                if (SWCStringUtils.isEmpty(uniqueCode)) {
                    continue;
                }
                String columnKey = uniqueCode.replace("_", "").toLowerCase();
                if(!slFieldKeySet.contains(columnKey)){
                    continue;
                }
                Long calPersonId = calTable.getLong("calpersonid");
                Set<String> columnKeySet = resultCoverMap.computeIfAbsent(calPersonId, key -> new HashSet<>(16));
                columnKeySet.add(columnKey);
            }
        }
        return resultCoverMap;
    }

    /**
     * Copies the task info into the show parameter, renaming some keys, and sets the fixed display
     * flags; cacheFormShowParameter at the end keeps them for the later events that read
     * getFormShowParameter.
     */
    private void addCalPersonCustomParam(Map<String, String> taskInfo,
                                         FormShowParameter showParameter) {
        // orgId is stored as org, calPeriodVId as calPeriodId and calCount as calTimes; other keys
        // keep their names, and values missing from taskInfo are stored as null.
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        // 当前任务视图id
        showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        // 核算日历组id
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        // 核算日历组版本id
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        // 核算日历组日期信息
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        // 核算类型
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        // 业务场景版本id
        showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        // 核算期间版本id
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        // 核算规则id
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        // 核算规则版本id
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        // 核算任务的核算次数
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        // 组织名称
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        // 核算任务状态
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
        // These fixed flags say the page is not editable, is paged, shows items that are not
        // covered and hides salary items, with null meaning no hidden or editable column list.
        showParameter.setCustomParam("isEdit", Boolean.FALSE);
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);
        showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);
        // Without this cache call the custom params set above are not kept for the page's later
        // requests.
        getView().cacheFormShowParameter();
    }
}
