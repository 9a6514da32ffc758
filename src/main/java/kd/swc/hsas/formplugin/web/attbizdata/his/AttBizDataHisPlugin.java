/*
 * Drives a query form over the history of attendance business data: the user picks employees,
 * attendance items, a month-and-year option or custom date range, usage count and audit status,
 * and a search opens or refreshes an embedded history list. On bind, the caller's serialized
 * "params" prefill the fields and decide whether the summary or detail entities are used. Before a
 * search, checkFilterParams validates the input and buildFilterParam turns it into a
 * Base64-serialized map stored in the page cache under "allFilterList". The page cache key
 * "listHisPageId" links the search and clear operations, so the list is opened once and then only
 * refreshed.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * Registered as the F7 listener of the "attbizitem" and "depemp" pickers so that beforeF7Select
 * can narrow what they offer.
 */
public class AttBizDataHisPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(AttBizDataHisPlugin.class);

    /**
     * Operation keys matched in both beforeDoOperation and afterDoOperation; renaming one requires
     * the form's operation keys to change too.
     */
    public static final String DONOTHING_CLEAR = "donothing_clear";
    public static final String DONOTHING_SEARCH = "donothing_search";
    /**
     * Values stored in the "monthandyearoption" field; only CUSTOMIZE makes the form read the
     * attstartdate and attenddate fields, the others are turned into a range by
     * getAttstartDateAndEndDate.
     */
    private static final String MONTHANDYEAR_OPTION_PRE = "92";
    private static final String MONTHANDYEAR_OPTION_CUR = "63";
    private static final String MONTHANDYEAR_OPTION_AFTER = "8";
    private static final String MONTHANDYEAR_OPTION_PRE3 = "24";
    private static final String MONTHANDYEAR_OPTION_CUSTOMIZE = "5";
    /**
     * Values of the "attitemtype" property used to limit the attendance item picker to summary or
     * detail items.
     */
    public static final String ATTITEMTYPE_SUMMARY = "1";
    public static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * 属性值改变事件 改变事件发送后,改变模型数据
     *
     * @param e 属性值改变事件的事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // A property name matching no case is ignored.
        switch (propertyName) {
            case "monthandyearoption":
                initFieldVisibleStatus();
                break;
            case "depemp":
                // Only the first change row is read; a multi-select base data value arrives as a
                // List, so the 100-person cap is checked only in that case.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue instanceof List) {
                    List<Object> employeeList = (List<Object>) newValue;
                    if (employeeList.size() > 100) {
                        this.getView().showErrorNotification(ResManager.loadKDString("单次查询的人员数量上限为100人，请重新选择。", "AttBizDataHisPlugin_02",
                            "swc-hsas-formplugin", new Object[0]));
                        // Clearing the field sends a null new value through this handler again,
                        // which is not a List, so the reset does not loop.
                        this.getModel().setValue("depemp", null);
                    }
                }
                break;
        }
    }

    /**
     * 插件注册事件处理
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Both controls must exist on the form; getControl returning null here would make
        // registration fail on the next line.
        BasedataEdit attBizItem = this.getControl("attbizitem");
        attBizItem.addBeforeF7SelectListener(this);
        BasedataEdit depEmp = this.getControl("depemp");
        depEmp.addBeforeF7SelectListener(this);
    }

    /**
     * 页面加载事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Prefilling must come before the visibility update so that a month-and-year option taken
        // from the caller decides whether the date range is shown.
        this.initFilters();
        this.initFieldVisibleStatus();
    }

    /**
     * 添加过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String params = (String) parameter.getCustomParam("params");
        // Without caller params neither picker gets an extra filter.
        if (StringUtils.isBlank(params)) {
            return;
        }

        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
        Boolean isSummaryList = MapUtils.getBoolean(paramMap, "isSummaryList");
        String entityId = "";
        // The flag also picks the entity ID that the permission lookups below are checked against,
        // so summary and detail lists can yield different item and organization sets.
        if (isSummaryList) {
            entityId = "hsas_attbizdatasummary";
        } else {
            entityId = "hsas_attbizdatadetail";
        }
        switch (fieldKey) {
            case "attbizitem":
                QFilter filter = null;
                if (isSummaryList) {
                    filter = new QFilter("attitemtype", "in", ATTITEMTYPE_SUMMARY);
                } else {
                    filter = new QFilter("attitemtype", "in", ATTITEMTYPE_DETAIL);
                }
                AttBizDataListHelper helper = new AttBizDataListHelper();
                // The helper's filter is combined with the item-type filter, so an item must
                // satisfy both to appear.
                QFilter attBizDataBizItemFilter = helper.getAttBizDataBizItemFilter(entityId, "47150e89000000ac");
                filter.and(attBizDataBizItemFilter);
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            case "depemp":
                Set<Long> adminOrgIdSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
                    Long.valueOf(RequestContext.get().getCurrUserId()), "/UHMBBGZQ65X", entityId, "47150e89000000ac",
                    "adminorg");
                // A null set adds no filter at all, leaving the picker without this organization
                // restriction; a non-null set, even an empty one, limits the picker to those
                // organizations.
                if (adminOrgIdSet == null) {
                    return;
                }
                // Starts from the history helper's current-version filter and adds the permitted
                // admin orgs and a business status of '1'.
                QFilter depEmpFilter = BaseDataHisHelper.getHisCurrFilter();
                depEmpFilter.and("adminorg", "in", adminOrgIdSet);
                depEmpFilter.and("businessstatus", "in", Character.valueOf('1'));
                beforeF7SelectEvent.addCustomQFilter(depEmpFilter);
                break;
        }
    }

    /**
     * 交互事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case DONOTHING_CLEAR:
                break;
            case DONOTHING_SEARCH:
                // checkFilterParams returns true on failure, so a failed check cancels the search
                // and the filter map in the page cache is left as it was.
                if (this.checkFilterParams()) {
                    args.setCancel(true);
                    return;
                }
                // The filter map is written before the operation proceeds, so afterDoOperation
                // opens or refreshes the list after it has been rebuilt.
                this.buildFilterParam();
                break;
        }
    }

    /**
     * 交互事件结束后续
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IPageCache pageCache = this.getView().getPageCache();
        // Runs only after the operation was not cancelled, so a search rejected by
        // checkFilterParams never reaches the list.
        switch (operateKey) {
            case DONOTHING_CLEAR:
                this.clearAllData();
                this.getView().setVisible(true, "nullpanelap");
                this.getView().setVisible(false, "listpanelap");
                // Removing the cached page ID makes the next search open a new list instead of
                // refreshing one.
                pageCache.remove("listHisPageId");
                break;
            case DONOTHING_SEARCH:
                String listHisPageId = pageCache.get("listHisPageId");
                // First search on this page: swap the empty panel for the list panel and open the
                // summary or detail history list according to the caller's flag.
                if (StringUtils.isBlank(listHisPageId)) {
                    this.getView().setVisible(false, "nullpanelap");
                    this.getView().setVisible(true, "listpanelap");
                    FormShowParameter parameter = this.getView().getFormShowParameter();
                    String params = (String) parameter.getCustomParam("params");
                    // With blank params the panels are swapped but no list is opened and no page
                    // ID is cached, so the next search takes this branch again.
                    if (StringUtils.isNotBlank(params)) {
                        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils
                            .deSerializeFromBase64(params);
                        if (MapUtils.getBoolean(paramMap, "isSummaryList")) {
                            String billFormId = "hsas_attbsdatasummary_his";
                            this.openAttBizDataList(billFormId);
                        } else {
                            String billFormId = "hsas_attbsdatadetail_his";
                            this.openAttBizDataList(billFormId);
                        }
                    }
                    return;
                }
                // Later searches reuse the list already embedded in the container, invoking its
                // refresh and sending the action back so the client sees the new data.
                IListView view = (IListView)this.getView().getView(listHisPageId);
                view.invokeOperation("refresh");
                this.getView().sendFormAction(view);
                break;
        }
    }

    /**
     * 查询处理过滤数据
     */
    private void buildFilterParam() {
        // Builds the map stored under "allFilterList" and puts only the entries whose value is
        // non-empty, so absent conditions add no key at all.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection depEmpCollection = dataEntity.getDynamicObjectCollection("depemp");
        String monthAndYear = dataEntity.getString("monthandyearoption");
        DynamicObjectCollection attItemColl = dataEntity.getDynamicObjectCollection("attbizitem");
        String usageCount = dataEntity.getString("usagecountoption");
        String auditStatus = dataEntity.getString("auditstatus");
        Set<Long> depEmpIdSet =
            depEmpCollection.stream().map((dy) -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
        Set<Long> attItemIdSet =
            attItemColl.stream().map((dy) -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
        if (!ObjectUtils.isEmpty(depEmpIdSet)) {
            map.put("depemp", depEmpIdSet);
            // 取所选人员对应的employee
            Set<Long> employeeIdSet = depEmpCollection.stream()
                .map((depEmp) -> depEmp.getDynamicObject("fbasedataid").getLong("employee.id"))
                .collect(Collectors.toSet());
            // 根据employee反查相对应的历史depEmp
            QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
            AttBizDataListHelper helper = new AttBizDataListHelper();
            DynamicObjectCollection depEmpColl = helper.getDepEmp(new QFilter[] {filter});
            depEmpIdSet = depEmpColl.stream().map((dy) -> dy.getLong("id")).collect(Collectors.toSet());
            // Overwrites the selected IDs put a few lines above, so the map ends up holding the
            // widened set.
            map.put("depemp", depEmpIdSet);
            logger.info("employeeIdSet is :{}", employeeIdSet);
            logger.info("depEmpIdSet is :{}", depEmpIdSet);
        }
        if (!ObjectUtils.isEmpty(attItemIdSet)) {
            map.put("attbizitem", attItemIdSet);
        }
        if (!StringUtils.isEmpty(usageCount)) {
            map.put("usagecountoption", usageCount);
        }
        if (!StringUtils.isEmpty(auditStatus)) {
            map.put("auditstatus", auditStatus);
        }
        if (StringUtils.isNotBlank(monthAndYear)) {
            map.put("monthandyearoption", monthAndYear);
            if (MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthAndYear)) {
                Date attStartDate = dataEntity.getDate("attstartdate");
                Date attEndDate = dataEntity.getDate("attenddate");
                // 查询区间修正为: [开始日期, 结束日期+1天]
                Date nextDay = new Date(attEndDate.getTime() + 24 * 60 * 60 * 1000);
                map.put("attstartdate", attStartDate);
                map.put("attenddate", nextDay);
            } else {
                // Every non-custom option has its range computed from the current date and put
                // into the same two keys.
                this.getAttstartDateAndEndDate(monthAndYear, map);
            }
        }
        IPageCache pageCache = this.getView().getPageCache();
        // Serialized with Base64 so the map can be kept in the string-only page cache.
        pageCache.put("allFilterList", SerializationUtils.serializeToBase64(map));
    }

    /**
     * 获取开始日期和结束日期
     */
    private void getAttstartDateAndEndDate(String monthAndYear, Map<String, Object> map) {
        // Starts from the current server time, so every range below shifts with the day the search
        // runs.
        Calendar calendar = Calendar.getInstance();
        Date startTime = null;
        Date endTime = null;
        // 上月
        if (MONTHANDYEAR_OPTION_PRE.equals(monthAndYear)) {
            // Move back one month, then to its first day: on the 15th of a month at 10:30, start
            // becomes the 1st of the previous month at 10:30 and end becomes the 1st of the
            // current month. Going to day 1 after the month shift avoids the end-of-month clamping
            // that would happen the other way round.
            calendar.add(Calendar.MONTH, -1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startTime = calendar.getTime();
            calendar.add(Calendar.MONTH, +1);
            // The argument +1 is simply day 1, the first day of the month after the start.
            calendar.set(Calendar.DAY_OF_MONTH, +1);
            endTime = calendar.getTime();
        }
        // 本月
        else if (MONTHANDYEAR_OPTION_CUR.equals(monthAndYear)) {
            // Start is the first of the current month and end is the first of the next month, both
            // still carrying the current time of day until the date round trip below.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startTime = calendar.getTime();
            calendar.add(Calendar.MONTH, +1);
            calendar.set(Calendar.DAY_OF_MONTH, +1);
            endTime = calendar.getTime();
        }
        // 下月
        else if (MONTHANDYEAR_OPTION_AFTER.equals(monthAndYear)) {
            // Same pattern shifted one month ahead: from the first of next month to the first of
            // the month after.
            calendar.add(Calendar.MONTH, +1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startTime = calendar.getTime();
            calendar.add(Calendar.MONTH, +1);
            calendar.set(Calendar.DAY_OF_MONTH, +1);
            endTime = calendar.getTime();
        }
        // 近三个月
        else if (MONTHANDYEAR_OPTION_PRE3.equals(monthAndYear)) {
            // Ends at the current moment and starts exactly three months earlier; on the 15th,
            // start is the 15th three months back. When that month is shorter, Calendar clamps to
            // its last day.
            endTime = calendar.getTime();
            calendar.add(Calendar.MONTH, -3);
            startTime = calendar.getTime();
        }
        // 将开始日期和结束日期的时分秒置为0

        String startDateStr = SWCDateTimeUtils.format(startTime);
        String endDateStr = SWCDateTimeUtils.format(endTime);
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.parseDate(endDateStr, "yyyy-MM-dd");
            // The entries are written only after both values parse; on ParseException the map
            // holds the option but no dates.
            map.put("attstartdate", startDate);
            map.put("attenddate", endDate);
        } catch (ParseException e) {
            logger.error("错误信息为{}", e.getMessage());
        }
    }

    /**
     * 清空面板数据
     */
    private void clearAllData() {
        // Resets every search field; since "monthandyearoption" becomes null, the next visibility
        // refresh hides the custom range.
        IDataModel model = this.getModel();
        model.setValue("depemp", null);
        model.setValue("monthandyearoption", null);
        model.setValue("attstartdate", null);
        model.setValue("attenddate", null);
        model.setValue("attbizitem", null);
        model.setValue("usagecountoption", null);
        model.setValue("auditstatus", null);
    }

    /**
     * 打开考勤业务数据历史列表
     *
     * @param billFormId 动态表单ID
     */
    private void openAttBizDataList(String billFormId) {
        IPageCache pageCache = this.getView().getPageCache();
        // The list opens inside the "listpanelap" container using the "hsas_listtpl" template, and
        // the returned page ID is what later refreshes and the clear operation rely on.
        String listTplId = AttBizDataListHelper.openPopPage(billFormId, "hsas_listtpl", "listpanelap", ShowType.InContainer, this.getView());
        // 缓存中存放打开的列表页面ID
        pageCache.put("listHisPageId", listTplId);
    }

    /**
     * 隐藏类型为自定义的区间输入框
     */
    private void initFieldVisibleStatus() {
        IDataModel model = this.getView().getModel();
        // Called on bind and on every option change, so the custom range panel is visible only
        // while the option equals CUSTOMIZE.
        String monthandyearoption = (String)model.getValue("monthandyearoption");
        if (MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthandyearoption)) {
            this.getView().setVisible(true, "attdaterang");
        } else {
            this.getView().setVisible(false, "attdaterang");
        }
    }

    /**
     * 校验查询条件
     *
     * @return true 校验失败，false 校验通过
     */
    private boolean checkFilterParams() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Errors are reported in order of priority, and only the first failing rule is shown
        // because each branch returns at once.
        if (ObjectUtils.isEmpty(dataEntity)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("维护查询条件：“人员”，“所属年月”。", "AttBizDataHisPlugin_01", "swc-hsas-formplugin",
                    new Object[0]));
            return true;
        }
        DynamicObjectCollection depEmpCollection = dataEntity.getDynamicObjectCollection("depemp");
        String monthAndYear = dataEntity.getString("monthandyearoption");
        // Both missing gives a single combined message instead of two separate ones.
        if (ObjectUtils.isEmpty(depEmpCollection) && StringUtils.isEmpty(monthAndYear)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("维护查询条件：“人员”，“所属年月”。", "AttBizDataHisPlugin_01", "swc-hsas-formplugin",
                    new Object[0]));
            return true;
        }
        if (ObjectUtils.isEmpty(depEmpCollection)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("维护查询条件：“人员”。", "AttBizDataHisPlugin_03", "swc-hsas-formplugin",
                    new Object[0]));
            return true;
        }
        if (StringUtils.isEmpty(monthAndYear)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("维护查询条件：“所属年月”。", "AttBizDataHisPlugin_04", "swc-hsas-formplugin",
                    new Object[0]));
            return true;
        }
        // 判断自定义日期范围合法性
        if (MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthAndYear)) {
            Date attStartDate = dataEntity.getDate("attstartdate");
            Date attEndDate = dataEntity.getDate("attenddate");
            if (ObjectUtils.isEmpty(attStartDate) || ObjectUtils.isEmpty(attEndDate)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请填写日期范围。", "AttBizDataHisPlugin_05", "swc-hsas-formplugin", new Object[0]));
                return true;
            }
            // 区间开始日期 + 1年 日期
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(attStartDate);
            calendar.add(Calendar.YEAR, 1);
            Date calendarTime = calendar.getTime();
            // 区间结束日期晚于开始日期 + 1年 时校验失败
            if (attEndDate.compareTo(calendarTime) > 0) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("为保证查询性能，“开始日期”和“结束日期”的跨度应小于或等于1年。",
                        "AttBizDataHisPlugin_06", "swc-hsas-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化查询条件
     */
    private void initFilters() {
        // Prefills the form from the caller: "filterValues" holds the raw option values as a list
        // of FieldName/Value maps, and "filters" holds the QFilters already applied by the caller.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String params = (String)parameter.getCustomParam("params");
        if (StringUtils.isBlank(params)) {
            return;
        }

        Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(params);
        Map<String, List<Object>> filterValuesMap = null;
        String filterValues = MapUtils.getString(paramMap, "filterValues");
        if (StringUtils.isNotBlank(filterValues)) {
            filterValuesMap = new HashMap<>(2);
            List<Map<String, List<Object>>> filterValuesList =
                (List<Map<String, List<Object>>>)SerializationUtils.deSerializeFromBase64(filterValues);
            // Only the usage count and month-and-year values are kept; they are consulted later
            // when the matching QFilter is met.
            for (Map<String, List<Object>> filterMap : filterValuesList) {
                String fieldName = (String) filterMap.get("FieldName").get(0);
                List<Object> valueList = filterMap.get("Value");
                if (StringUtils.equals(fieldName, "usagecountoption")
                    || StringUtils.equals(fieldName, "monthandyearoption")) {
                    filterValuesMap.put(fieldName, valueList);
                }
            }
        }
        String filters = MapUtils.getString(paramMap, "filters");

        // Without "filters" the collected option values are never applied, because they are read
        // only while walking the filter list.
        if (StringUtils.isBlank(filters)) {
            return;
        }

        List<QFilter> filterList = (List<QFilter>)SerializationUtils.deSerializeFromBase64(filters);
        for (QFilter filter : filterList) {
            String propertyName = filter.getProperty();
            Object value = filter.getValue();
            // Filters with an empty value are skipped, so they leave the field as bound.
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }

            if (propertyName.equals("attbizitem.id")) {
                if (value instanceof List) {
                    // A list of IDs becomes an array for the multi-select base data field, and a
                    // single Long is wrapped in a one-element array.
                    Object[] valueArr = ((List)value).toArray();
                    this.getModel().setValue("attbizitem", valueArr);
                } else if (value instanceof Long) {
                    this.getModel().setValue("attbizitem", new Object[] {value});
                }
                this.getView().updateView("attbizitem");
            }

            if (propertyName.equals("auditstatus")) {
                if (value instanceof List) {
                    List<String> valueList = (List<String>)value;
                    StringBuilder strBuilder = new StringBuilder();
                    // Each value is prefixed with a comma, so ["A", "C"] becomes ",A,C"; a single
                    // String value is set unchanged.
                    valueList.forEach((str) -> {
                        strBuilder.append(',');
                        strBuilder.append(str);
                    });
                    this.getModel().setValue("auditstatus", strBuilder.toString());
                } else if (value instanceof String) {
                    this.getModel().setValue("auditstatus", value);
                }

                this.getView().updateView("auditstatus");
            }

            // The caller's filters use property names ("usagecount", "attstartdate") that differ
            // from the form field names, so the form value is taken from the option values
            // collected above rather than from the QFilter value.
            if (MapUtils.isNotEmpty(filterValuesMap)) {
                // 使用次数
                if (propertyName.equals("usagecount")) {
                    List<Object> valueList = filterValuesMap.get("usagecountoption");
                    setUsageCountOption(valueList);
                }

                // 所属日期
                if (propertyName.equals("attstartdate")) {
                    List<Object> valueList = filterValuesMap.get("monthandyearoption");
                    setMonthAndYearOption(valueList);
                }
            }
        }
    }

    /**
     * 根据穿透过来的数据设置所属年月
     *
     * @param valueList 查询条件
     */
    private void setMonthAndYearOption(List<Object> valueList) {
        if (valueList.isEmpty()) {
            return;
        }

        // Two values mean an explicit range: the form switches to the custom option with the first
        // value as start and the second as end, both parsed with "yyyy-MM-dd".
        if (valueList.size() > 1) {
            try {
                Date startDate = SWCDateTimeUtils.parseDate((String)valueList.get(0), "yyyy-MM-dd");
                Date endDate = SWCDateTimeUtils.parseDate((String)valueList.get(1), "yyyy-MM-dd");

                this.getModel().setValue("attenddate", endDate);
                this.getModel().setValue("attstartdate", startDate);
            } catch (ParseException e) {
                // A parse failure is only logged; the custom option is still set below, leaving
                // empty dates that checkFilterParams will reject on search.
                logger.error("错误信息为{}", e.getMessage());
            }
            this.getModel().setValue("monthandyearoption", MONTHANDYEAR_OPTION_CUSTOMIZE);
            this.getView().updateView("monthandyearoption");
            this.getView().updateView("attstartdate");
            this.getView().updateView("attenddate");
            // Refreshing "attdaterang" as well keeps the range panel showing the new dates.
            this.getView().updateView("attdaterang");
        } else {
            // A single value is taken as the option itself and applied only when it is not blank.
            if (StringUtils.isNotBlank(valueList.get(0))) {
                this.getModel().setValue("monthandyearoption", valueList.get(0));
                this.getView().updateView("monthandyearoption");
            }
        }
    }

    /**
     * 设置使用次数默认值
     */
    private void setUsageCountOption(List<Object> valueList) {
        // An empty list leaves the field unchanged.
        if (valueList.isEmpty()) {
            return;
        }

        StringBuilder strBuilder = new StringBuilder();
        // Blank entries are dropped and the rest are comma-prefixed, so ["1", "", "3"] becomes
        // ",1,3", the same shape used for "auditstatus" in initFilters.
        valueList.forEach((str) -> {
            if (StringUtils.isNotBlank(str)) {
                strBuilder.append(',');
                strBuilder.append(str);
            }
        });

        this.getModel().setValue("usagecountoption", strBuilder.toString());

        // The view is refreshed so the restored value is shown at once.
        this.getView().updateView("usagecountoption");
    }
}
