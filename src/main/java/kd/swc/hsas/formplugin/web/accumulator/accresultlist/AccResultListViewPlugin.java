/*
 * Shows accumulation results for the payroll employees picked in a filter panel, and opens detail
 * or adjustment forms for a chosen row. registerListener wires the query and reset buttons and the
 * F7 filters. onGetControl and getEntityType swap in a custom bill list built on a copy of the
 * hsas_accresult entity type that has three extra text properties. beforeCreateListColumns stores
 * the personresult flag in isQueryPersonResult, which setFilter and the wrapped data provider read
 * later. setFilter builds the query, and the provider fills the extra columns on each page.
 * packageData formats resultvalue with the scale map loaded in beforeBindData.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultCheckService;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 累加结果列表界面的插件，列表展示查询最新的累加结果数据
 */
public class AccResultListViewPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(AccResultListViewPlugin.class);
    private static final String ACC_RESULT_DETAIL_PAGE = "hsas_accresultdetailinfo";
    private static final String QUERY_BTN = "query";
    private static final String RESET_BTN = "reset";
    private static final String KEY_BILL_LIST_AP = "billlistap";

    /**
     * Keys of the filter-panel fields and operations on this list form's model; ACC, EMPLOYEE and
     * SALARYFILE are also the F7 property names compared in beforeF7Select.
     */
    private static final String ACC = "queryacc";
    private static final String ADJUST = "donothing_adjust";
    private static final String START_DATE = "querystartdate";
    private static final String END_DATE = "queryenddate";
    private static final String DONOTHING_MODIFY = "donothing_modify";

    private static final String EMPLOYEE = "employee";
    private static final String SALARYFILE = "salaryfile";
    /**
     * Cached so that onGetControl hands back the same instance every time and the control tree is
     * patched only once.
     */
    private AccResultListEntityTypeBillList billList;
    /**
     * Copied from the personresult field in beforeCreateListColumns; setFilter and the anonymous
     * data provider read this field rather than the model.
     */
    private Boolean isQueryPersonResult;

    /**
     * Maps a data precision id to its number of decimal places; the whole map is replaced by
     * beforeBindData and read only when formatting resultvalue cells.
     */
    private Map<Long, Integer> scaleMap = new HashMap(16);

    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(new String[]{QUERY_BTN, RESET_BTN});
        // The plugin itself is the F7 listener for all three fields, and beforeF7Select routes
        // each event by property name.
        BasedataEdit accItem = (BasedataEdit) this.getView().getControl(ACC);
        accItem.addBeforeF7SelectListener(this);
        BasedataEdit personItem = (BasedataEdit) this.getView().getControl(EMPLOYEE);
        personItem.addBeforeF7SelectListener(this);

        BasedataEdit salaryFileItem = (BasedataEdit) this.getView().getControl(SALARYFILE);
        salaryFileItem.addBeforeF7SelectListener(this);
    }

    /**
     * 加载数据精度
     *
     * @param event
     */
    @Override
    public void beforeBindData(EventObject event) {
        // Loads every data precision record with no filter, only id and scale, so any
        // accumulator's precision can be resolved without a query per cell.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        DynamicObject[] allDataPrecisionArray = helper.queryOriginalArray("id,scale",
                new QFilter[]{});
        // 所有数据精度scale内部id:显示精度
        Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
        for (DynamicObject precisionObj : allDataPrecisionArray) {
            scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
        }
        this.scaleMap = scaleMap;

    }

    @Override
    public void afterBindData(EventObject event) {
        getView().setVisible(Boolean.FALSE, "importflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        // Keys other than query and reset fall through with no action.
        switch (clickedKey) {
            case QUERY_BTN:
                queryClickEvent();
                break;
            case RESET_BTN:
                resetClickEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // Only the two donothing operations are checked here; every other operation passes through
        // unchanged.
        if (SWCStringUtils.equals(DONOTHING_MODIFY, optKey)) {
            doModifyCheck(args);
        } else if (ADJUST.equals(optKey)) {
            doAdjustCheck(args);
        }

    }

    /**
     * 校验调整初始化数据按钮
     *
     * @param args
     */
    private void doAdjustCheck(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // Empty and multiple selections are rejected here; the first selected row's primary key is
        // then read as a Long.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据进行修改。", "AccResultListViewPlugin_2", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据进行修改。", "AccResultListViewPlugin_3", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        ListSelectedRow row = selectedRows.get(0);
        Long accResultId = (Long) row.getPrimaryKeyValue();
        Set<Long> accResultSet = new HashSet<>(1);
        accResultSet.add(accResultId);
        AccResultCheckService checkService = new AccResultCheckService();
        // The map is keyed by accumulation result id, so any entry means payroll calculation has
        // already produced detail rows for this result.
        Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultSet);

        // 已生成过累加明细，无法调整初始化数据
        if (accDetailMap.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。", "AccResultListViewPlugin_5", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The fields include currency and accumulator precision data, which are handed on with the
        // record to build the adjust form parameters.
        String fields = "id,resultvalue,acc.id,acc.datatype.id,acc.dataprecision.id,currency.amtprecision,personindexid,"
                + "employee.id,salaryfile.id";
        DynamicObject accResult = checkService.getAccResultById(accResultId, fields);
        // A null record means the row was deleted after the list was loaded.
        if (accResult == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前累加结果数据已被删除，请重新选择。", "AccResultListViewPlugin_6", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        AccResultDetailHelper detailHelper = new AccResultDetailHelper();
        // 打开调整数据界面
        FormShowParameter parameter = detailHelper.getAdjustPageParameter(accResult, accResultId);
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Properties other than the three registered fields get no extra filter.
        String fieldKey = arg.getProperty().getName();
        if (SWCStringUtils.equals(fieldKey, ACC)) {
            // 设置累加项过滤条件
            accFilter(arg);
        } else if (EMPLOYEE.equals(fieldKey)) {
            // 设置计薪人员过滤条件
            addEmployeeFilter(arg);
        } else if (SALARYFILE.equals(fieldKey)) {
            addSalaryFileFilter(arg);
        }
    }

    /**
     * 设置计薪人员过滤条件
     *
     * @param arg 参数
     */
    private void addEmployeeFilter(BeforeF7SelectEvent arg) {

        // Applies only the base data permission rule for the employee property; unlike the salary
        // file and accumulator pickers, there is no organization restriction.
        List<QFilter> qFilters = new ArrayList<>(10);
        // 计薪人员基础数据权限规则
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X",
                "hsas_accresult", "employee");
        if (dataFilter != null) {
            qFilters.add(dataFilter);
        }
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        // Appends to filters already on the picker so that those set elsewhere are kept;
        // accFilter, by contrast, replaces them.
        if (showParameter.getListFilterParameter().getQFilters() != null) {
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        } else {
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * 设置薪资档案过滤条件
     *
     * @param arg 参数
     */
    private void addSalaryFileFilter(BeforeF7SelectEvent arg) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // 获取有权限的组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                "29", "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");

        // The organization filter is added only when the user lacks access to every organization;
        // a null result adds no organization limit.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            qFilters.add(new QFilter("org", QCP.in, hasPermOrgResult.getHasPermOrgs()));
        }

        // Salary files must have status C and enable 1; the data permission rule, when present, is
        // ANDed into this same filter.
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        // 薪资档案基础数据权限规则
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X",
                "hsas_accresult", "salaryfile");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }

        qFilters.add(filter);

        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        if (showParameter.getListFilterParameter().getQFilters() != null) {
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        } else {
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * 金额字段精度处理
     *
     * @param event PackageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // Only the resultvalue column is reformatted; every other cell keeps its default text.
        setGridScaleField(event, "resultvalue");
    }

    /**
     * 设置金额字段精度
     */
    private void setGridScaleField(final PackageDataEvent event, final String decimalFldKey) {
        // packageData fires for each cell, so the column's field key picks out only resultvalue
        // cells.
        if (((AbstractColumnDesc) event.getSource()).getFieldKey().equals(decimalFldKey)) {
            BigDecimal decimal = event.getRowData().getBigDecimal(decimalFldKey);
            // A missing value is shown as zero, formatted at the resolved scale.
            if (decimal == null) {
                decimal = BigDecimal.ZERO;
            }

            DynamicObject currencyObj = event.getRowData().getDynamicObject("currency");
            DynamicObject accObj = event.getRowData().getDynamicObject("acc");
            int scale = getDecimalScale(currencyObj, accObj, scaleMap);
            String formatValue = getScaleFormatValue(decimal, scale);
            event.setFormatValue(formatValue);
        }
    }

    /**
     * Scale precedence: the row currency's amtprecision, else the accumulator's data precision
     * looked up in scaleMap, else 2. For example, with no currency and a data precision id that
     * maps to 4, the result is 4; an id missing from the map keeps 2.
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj,
                                Map<Long, Integer> scaleMap) {
        int scale = 2;
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            scale = currencyObj.getInt("amtprecision");
        } else if (!SWCObjectUtils.isEmpty(accObj)) {
            DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
            if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                long dataPrecisionId = dataPrecisionObj.getLong("id");
                if (scaleMap.get(dataPrecisionId) != null) {
                    scale = scaleMap.get(dataPrecisionId);
                }
            }
        }
        return scale;
    }

    /**
     * Builds a DecimalFormat pattern with grouping and exactly scale decimals: scale 3 gives
     * #,##0.000, so 1234.5 prints as 1,234.500; scale 0 or below gives #,##0 with no decimal
     * point.
     */
    private String getScaleFormatValue(BigDecimal value, int scale) {
        StringBuilder format = new StringBuilder("#,##0");
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; i++) {
            format.append('0');
        }
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        return myFormat.format(value);
    }

    /**
     * Builds the accumulator picker filter; unlike the other pickers it replaces any existing
     * picker filters instead of appending.
     */
    private void accFilter(BeforeF7SelectEvent arg) {
        // 获取有权限的组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                "29", "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");

        List<QFilter> qFilters = new ArrayList<>(10);

        logger.info("start query accFilter");
        // When the user lacks access to all organizations, the hsas_accumulator base data filter
        // is built from the permitted organizations; with full access, only the rule and status
        // filters apply.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {

            if (!SWCListUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                // Logs the permitted organizations only when the list is non-empty.
                CalHelper.printLog("accresult org is:", hasPermOrgResult.getHasPermOrgs());
            }

            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator",
                    hasPermOrgResult.getHasPermOrgs(), true);
            if (baseDataFilter != null) {
                qFilters.add(baseDataFilter);
            }
        } else {
            logger.info("has all org perms");
        }

        // 累加项基础数据权限规则
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X",
                "hsas_accresult", "acc");
        if (dataFilter != null) {
            qFilters.add(dataFilter);

        }
        // Only audited, enabled accumulators (status C, enable 1) are offered, whatever the
        // permission outcome.
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        qFilters.add(filter);

        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        // The flag is cached here because setFilter and the data provider read the field, not the
        // model; the list order is set on the same flag.
        this.isQueryPersonResult = (Boolean) this.getModel().getValue("personresult");
        Boolean personResult = this.isQueryPersonResult;
        this.setDataListOrder(personResult);
        List<IListColumn> columnList = args.getListColumns();
        // The runaccresult column is always added last; its values come from the data provider,
        // not from stored data.
        ListColumn runColumn = new ListColumn();
        runColumn.setCaption(new LocaleString(ResManager.loadKDString("累加结果已运行", "AccResultListViewPlugin_9", "swc-hsas-formplugin", new Object[0])));
        runColumn.setKey("runaccresult");
        runColumn.setListFieldKey("runaccresult");
        // In person mode the employee.person.number and employee.person.name columns are replaced
        // in place by personnumber and personname, which the data provider fills from
        // hsas_personhr; all other columns keep their order.
        if (personResult != null && personResult) {
            List<IListColumn> newColList = new ArrayList<>(10);
            ListColumn numberColumn = new ListColumn();
            numberColumn.setCaption(new LocaleString(ResManager.loadKDString("工号", "AccResultListViewPlugin_10", "swc-hsas-formplugin", new Object[0])));
            numberColumn.setKey("personnumber");
            numberColumn.setListFieldKey("personnumber");
            numberColumn.setColumnOrder(true);
            numberColumn.setSeq(1);
            numberColumn.setColumnFilter(true);
            ListColumn nameColumn = new ListColumn();
            nameColumn.setCaption(new LocaleString(ResManager.loadKDString("姓名", "AccResultListViewPlugin_11", "swc-hsas-formplugin", new Object[0])));
            nameColumn.setKey("personname");
            nameColumn.setListFieldKey("personname");
            nameColumn.setSeq(3);
            nameColumn.setColumnFilter(true);
            nameColumn.setColumnOrder(true);
            IListColumn temp = null;
            for (IListColumn col : columnList) {
                if ("employee.person.number".equals(col.getListFieldKey())) {
                    newColList.add(numberColumn);
                } else if ("employee.person.name".equals(col.getListFieldKey())) {
                    newColList.add(nameColumn);
                } else {
                    newColList.add(col);
                }
            }
            // The sequence number is one past the column count; for example, with five columns the
            // run column gets 6.
            runColumn.setSeq(newColList.size() + 1);
            newColList.add(runColumn);
            args.setListColumns(newColList);
            // Returns early because a new list was set; in the non-person branch below, the
            // framework's list is changed in place.
            return;
        }
        runColumn.setSeq(columnList.size() + 1);
        columnList.add(runColumn);

    }

    private void setDataListOrder(Boolean personResult) {
        // Uses the same order as setFilter, so the control and the query agree.
        String orderBy = AccCalMutexUtils.getAccResultListOrderBy(personResult);
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        billList.setOrderBy(orderBy);
    }

    /**
     * 校验查询区间,true:校验通过、false:校验不通过
     *
     * @return boolean
     */
    private boolean checkQueryDate() {
        Date startDate = (Date) this.getModel().getValue(START_DATE);
        Date endDate = (Date) this.getModel().getValue(END_DATE);
        if (startDate != null && endDate != null) {
            // Equal dates pass; if start is after end, the end date is cleared and the query is
            // stopped.
            if (startDate.getTime() > endDate.getTime()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("开始日期需小于等于结束日期。", "AccResultListViewPlugin_4", "swc-hsas-formplugin", new Object[0]));
                this.getModel().setValue(END_DATE, (Date) null);
                return false;
            }
        }
        return true;
    }

    /* 校验修改按钮
     */
    private void doModifyCheck(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectColl = args.getListSelectedData();
        // Zero rows and several rows are both rejected here.
        if (selectColl.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据进行修改。", "AccResultListViewPlugin_2", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (selectColl.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据进行修改。", "AccResultListViewPlugin_3", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        ListSelectedRow row = selectColl.get(0);
        Long accResultId = (Long) row.getPrimaryKeyValue();
        // Opens the detail page in modify mode and leaves the operation uncancelled.
        openAccResultDetailPage(accResultId, "modify");
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // 过滤累加项，累加周期，计薪人员，薪资档案
        DynamicObject data = this.getModel().getDataEntity();
        // With no employee chosen, a filter on zero ids for acc, employee and personindexid is
        // added, so the list shows no rows until someone is picked.
        DynamicObjectCollection employeeList = data.getDynamicObjectCollection(EMPLOYEE);
        if (employeeList == null || employeeList.size() == 0) {
            QFilter qFilter = new QFilter("acc.id", QCP.equals, 0L);
            qFilter.and("employee.id", QCP.equals, 0L);
            qFilter.and("personindexid", QCP.equals, 0L);
            event.getQFilters().add(qFilter);
            return;
        }
        // A 1 = 1 seed so the accumulator and date conditions can be ANDed on whether or not they
        // are present.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        DynamicObjectCollection accColl = this.getModel().getDataEntity().getDynamicObjectCollection(ACC);
        if (accColl != null && accColl.size() > 0) {
            // Multi-select base data rows keep the chosen record id under fbasedataid.id.
            Set<Long> accIdSet = accColl.stream().map(obj -> obj.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            filter.and(new QFilter("acc.id", QCP.in, accIdSet));
        }

        QFilter dateFilter1 = null;
        Date startDate = (Date) this.getModel().getValue(START_DATE);
        Date endDate = (Date) this.getModel().getValue(END_DATE);
        // Matches results whose period overlaps the query window: the start date falls in it, the
        // end date falls in it, or the period spans it. The end is moved forward one day and
        // compared with less_than, so the whole end day is included; a period ending on the end
        // day itself still matches through the second condition.
        if (startDate != null && endDate != null) {
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            dateFilter1 = new QFilter("startdate", QCP.large_equals, startDate);
            dateFilter1.and("startdate", QCP.less_than, endDate);
            QFilter dateFilter2 = new QFilter("enddate", QCP.large_equals, startDate);
            dateFilter2.and("enddate", QCP.less_than, endDate);
            QFilter dateFilter3 = new QFilter("startdate", QCP.less_equals, startDate);
            dateFilter3.and("enddate", QCP.large_equals, endDate);

            dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
        } else if (startDate != null && endDate == null) {
            dateFilter1 = new QFilter("enddate", QCP.large_equals, startDate);
        } else if (startDate == null && endDate != null) {
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            dateFilter1 = new QFilter("startdate", QCP.less_than, endDate);
        }
        if (dateFilter1 != null) {
            filter.and(dateFilter1);
        }

        Boolean personResult = this.isQueryPersonResult;
        Set<Long> employeeIdSet = employeeList.stream().map(obj -> obj.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
        AccResultDetailHelper detailHelper = new AccResultDetailHelper();
        // Resolves the person index ids behind the chosen employees so that rows must match both
        // the employee and its person index.
        Set<Long> personIndexIdSet = detailHelper.getPersonIndexIdSet(employeeIdSet);

        QFilter employeeFilter = new QFilter("employee.id", QCP.in, employeeIdSet);
        employeeFilter.and("personindexid", QCP.in, personIndexIdSet);

        DynamicObjectCollection salayFileList = data.getDynamicObjectCollection(SALARYFILE);

        //计薪人员薪资档案过滤
        QFilter otherFilter = null;
        // Chosen salary files narrow the employee filter, and in that case the personresult flag
        // is not applied.
        if (salayFileList != null && salayFileList.size() > 0) {
            // 薪资档案
            Set<Long> fileIdSet = salayFileList.stream().map(obj -> obj.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            employeeFilter.and(new QFilter("salaryfile.id", QCP.in, fileIdSet));
            otherFilter = employeeFilter;
            //计薪人员过滤，查全人的，考虑个人累加
        } else if (personResult != null && personResult) {
            QFilter personIndexFilter = new QFilter("personindexid", QCP.in, personIndexIdSet);
            personIndexFilter.and(new QFilter("acc.accdimension", QCP.equals, "0"));
            otherFilter = personIndexFilter.or(employeeFilter);
        } else {
            otherFilter = employeeFilter;
        }

        // The accumulator and date filter and the employee filter are added as separate entries.
        event.getQFilters().add(filter);
        event.getQFilters().add(otherFilter);

        // 设置排序规则
        String orderBy = AccCalMutexUtils.getAccResultListOrderBy(personResult);
        event.setOrderBy(orderBy);
    }

    private void queryClickEvent() {
        // 校验计薪人员是否为空，为空提示
        DynamicObjectCollection employeeColl = this.getModel().getDataEntity().getDynamicObjectCollection(EMPLOYEE);
        // Blocks the query without an employee, which matches the empty result setFilter would
        // return.
        if (employeeColl == null || employeeColl.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择计薪人员。", "AccResultListViewPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 查询时间校验通过
        if (!checkQueryDate()) {
            return;
        }
        // Refresh reloads the list, which rebuilds the filters through setFilter.
        this.getView().invokeOperation("refresh");
    }

    private void resetClickEvent() {
        // 重置
        this.getModel().setValue(EMPLOYEE, null);
        this.getModel().setValue(SALARYFILE, null);
        this.getModel().setValue(ACC, null);
        if (this.getModel().getValue(START_DATE) != null) {
            this.getModel().setValue(START_DATE, null);
        }
        if (this.getModel().getValue(END_DATE) != null) {
            this.getModel().setValue(END_DATE, null);
        }
        // A null personresult is treated as false when the columns and filters are built next.
        this.getModel().setValue("personresult", null);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only on the hsas_accresultlist form is the default hyperlink action cancelled and
        // replaced by the detail page in view mode.
        if (SWCStringUtils.equals("hsas_accresultlist", this.getView().getEntityId())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            Long selectId = (Long) selectRow.getPrimaryKeyValue();
            // A row without a primary key opens nothing.
            if (selectId != null) {
                openAccResultDetailPage(selectId, "view");
            }
        }
    }

    private void openAccResultDetailPage(Long accResultId, String pageType) {
        // The detail form opens in a new main tab and receives the result id and the page type,
        // view or modify, as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ACC_RESULT_DETAIL_PAGE);
        showParameter.setCaption(
                ResManager.loadKDString("累加结果", "AccResultListViewPlugin_1", "swc-hsas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("accResultId", accResultId);
        showParameter.setCustomParam("pageType", pageType);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each loaded page is filled in after the normal query.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned before any extra lookups are made.
                if (rows.size() == 0) {
                    return rows;
                }
                // Adds the three text properties to the page's row type so the set calls on
                // runaccresult, personnumber and personname below have matching properties.
                addBillColumnProp(rows.getDynamicObjectType());
                AccResultCheckService checkService = new AccResultCheckService();
                Set<Long> accResultIdSet = new HashSet<Long>(rows.size());
                Set<Long> personIndexIdSet = new HashSet<Long>(rows.size());
                for (DynamicObject data : rows) {
                    accResultIdSet.add(data.getLong("id"));
                    personIndexIdSet.add(data.getLong("personindexid"));
                }
                Map<Long, DynamicObject> personHrMap = getPersonHrData(personIndexIdSet);
                // A result counts as run when it has any accumulation detail, the same check that
                // blocks the adjust operation.
                Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultIdSet);
                String yes = ResManager.loadKDString("是", "AccResultListViewPlugin_7", "swc-hsas-formplugin",
                        new Object[0]);
                String no = ResManager.loadKDString("否", "AccResultListViewPlugin_8", "swc-hsas-formplugin",
                        new Object[0]);
                DynamicObject personObj = null;
                for (DynamicObject obj : rows) {
                    if (accDetailMap.containsKey(obj.getLong("id"))) {
                        obj.set("runaccresult", yes);
                    } else {
                        obj.set("runaccresult", no);
                    }
                    personObj = personHrMap.get(obj.getLong("personindexid"));
                    // Person number and name are filled only in person mode and only when a
                    // current hsas_personhr record was found.
                    if (personObj != null && AccResultListViewPlugin.this.isQueryPersonResult) {
                        obj.set("personnumber", personObj.getString("number"));
                        obj.set("personname", personObj.getString("name"));
                    }
                }

                return rows;
            }

            private Map<Long, DynamicObject> getPersonHrData(Set<Long> personIndexIdSet) {
                // Skips the query when there are no ids or person mode is off; the empty map then
                // leaves the person columns blank.
                if (personIndexIdSet.size() == 0 || !AccResultListViewPlugin.this.isQueryPersonResult) {
                    return new HashMap<>(0);
                }
                SWCDataServiceHelper personHrHelper = new SWCDataServiceHelper("hsas_personhr");
                QFilter filter = new QFilter("personindexid", QCP.in, personIndexIdSet);
                // Limits the query to the current history version of each record.
                filter.and(BaseDataHisHelper.getHisCurrFilter());
                DynamicObjectCollection personHrData = personHrHelper.queryOriginalCollection("id,number,name,personindexid",
                        new QFilter[]{filter});
                // When two records share a person index id, the first one is kept.
                return personHrData.stream()
                        .collect(Collectors.toMap(obj -> obj.getLong("personindexid"), obj -> obj, (k1, k2) -> k1));
            }

        });
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        super.getEntityType(eventArgs);
        // Gives the list model the copied entity type that carries the extra properties, so the
        // added columns bind.
        eventArgs.setNewEntityType(getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        // Only the billlistap control is replaced; other keys keep the framework control.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * 构造自定义BillList
     *
     * @param key
     * @return
     */
    private BillList createBillList(String key) {
        // A bill list built earlier is returned as is, so the control tree is patched only once.
        if (billList != null) {
            return billList;
        }
        billList = new AccResultListEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_accresult");
        ListView listView = (ListView) this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);
        Container rootControl = (Container) this.getView().getRootControl();
        // Puts the custom list in place of the control with the same key, wherever it sits in the
        // form.
        replaceBillList(rootControl.getItems(), billList);
        return billList;
    }

    private void replaceBillList(List<Control> items, Control billList) {
        // Searches depth first; break ends the scan of the current container only, and the outer
        // levels carry on.
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                break;
            }
            if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    private MainEntityType getEntityType() {
        // The cached metadata is shared, so it is cloned before properties are added to keep the
        // cached type unchanged.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_accresult");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            logger.error("getNewEntityType: ", e1);
        }
        // If cloning fails, the cached type is returned without the extra properties.
        if (mainEntityType == null) {
            return mainType;
        }
        addBillColumnProp(mainEntityType);
        return mainEntityType;
    }

    /**
     * Each of the three properties is a text property of up to 200 characters with the same
     * caption as its list column.
     */
    private void addBillColumnProp(DynamicObjectType mainEntityType) {
        TextProp property = new TextProp();
        property.setName("runaccresult");
        property.setDisplayName(new LocaleString(ResManager.loadKDString("累加结果已运行", "AccResultListViewPlugin_9", "swc-hsas-formplugin", new Object[0])));
        property.setMaxLenth(200);
        mainEntityType.addProperty(property);

        property = new TextProp();
        property.setName("personnumber");
        property.setDisplayName(new LocaleString(ResManager.loadKDString("工号", "AccResultListViewPlugin_10", "swc-hsas-formplugin", new Object[0])));
        property.setMaxLenth(200);
        mainEntityType.addProperty(property);

        property = new TextProp();
        property.setName("personname");
        property.setDisplayName(new LocaleString(ResManager.loadKDString("姓名", "AccResultListViewPlugin_11", "swc-hsas-formplugin", new Object[0])));
        property.setMaxLenth(200);
        mainEntityType.addProperty(property);
    }

}
