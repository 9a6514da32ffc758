/*
 * Lists attendance business data, guarding and rewriting its filters and opening usage-record
 * popups. A search click rejects month ranges longer than a year and caches the custom filter.
 * setFilter then replaces the usage-count and month-range conditions with conditions from
 * AttBizDataListHelper and caches the result. On filter initialisation, IDs and dates passed in by
 * the opener preset the month range and the identify-number fast filter, and those parameters are
 * then cleared. Hyperlinks on the two usage columns open a modal list of related records, choosing
 * a summary or detail relation entity from the list's bill form.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 考勤业务数据列表插件
 * 
 */
public class AttBizDataListPlugin extends SWCDataBaseList {
    private static final Log logger = LogFactory.getLog(AttBizDataListPlugin.class);

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // A null common filter returns before the parent handler runs, so nothing is cached and
        // the search is not passed on to the superclass.
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        List<Object> fieldName = currentCommonFilter.get("FieldName");
        // Only the first common filter field is inspected; get(0) throws if the FieldName list is
        // empty.
        if ("monthandyearoption".equals(fieldName.get(0))) {
            List<Object> values = currentCommonFilter.get("Value");
            // The span check needs both a start and an end value; with a single value the range is
            // accepted as chosen.
            if (values.size() > 1) {
                String startDate = (String) values.get(0);
                String endDate = (String) values.get(1);
                DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE;
                LocalDate lcalStartDate = LocalDate.parse(startDate, formatter);
                // Values are parsed as ISO dates. The range is rejected only when the end falls
                // after the start plus one year: a start on the 15th with an end on the 15th of
                // the same month a year later passes, while an end one day later throws.
                LocalDate lcalEndDate = LocalDate.parse(endDate, formatter);
                // 跨度超过1年时提示
                if (lcalStartDate.plusYears(1L).isBefore(lcalEndDate)) {
                    throw new KDBizException(
                        ResManager.loadKDString("为保证查询性能，“开始日期”和“结束日期”的跨度应小于或等于1年。",
                            "AttBizDataListPlugin_1", "swc-hsas-formplugin", new Object[0]));
                }
            }
        }
        IPageCache pageCache = this.getView().getPageCache();
        // The custom filter is kept in the page cache as a Base64-serialized string under
        // filterValues before the parent runs the search.
        List<Map<String, List<Object>>> customFilter = (List<Map<String, List<Object>>>)args.getFilterValues().get("customfilter");
        pageCache.put("filterValues", SerializationUtils.serializeToBase64(customFilter));
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // startDate and endDate arrive as Base64-serialized Date objects and attBizDataIds as a
        // serialized set of Long IDs; all three must be non-empty for any preset to be applied.
        String attBizDataIds = (String)this.getView().getFormShowParameter().getCustomParam("attBizDataIds");
        String startData = (String)this.getView().getFormShowParameter().getCustomParam("startDate");
        String endDate = (String)this.getView().getFormShowParameter().getCustomParam("endDate");
        if (SWCStringUtils.isNotEmpty(attBizDataIds) && SWCStringUtils.isNotEmpty(startData)
            && SWCStringUtils.isNotEmpty(endDate)) {
            Date bsStartDate = (Date)SerializationUtils.deSerializeFromBase64(startData);
            Date bsEndDate = (Date)SerializationUtils.deSerializeFromBase64(endDate);
            // 普通过滤条件
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            setCommonFilterDefaultValue(commonFilterColumns, bsStartDate, bsEndDate);
            // 快捷过滤条件
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
            setFastFilterDefautValue(fastFilterColumns, attBizDataIds, bsStartDate, bsEndDate);
        }
        // The parameters are cleared after the first initialisation, so a later re-initialisation
        // of the filter container does not apply the opener's presets again.
        this.getView().getFormShowParameter().setCustomParam("attBizDataIds", null);
        this.getView().getFormShowParameter().setCustomParam("startDate", null);
        this.getView().getFormShowParameter().setCustomParam("endDate", null);
    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // 限定可选的业务项
        switch (fieldName) {
            case "attbizitem.id":
                AttBizDataListHelper helper = new AttBizDataListHelper();
                String entityName = ((IListView)this.getView()).getBillFormId();
                // The business-item selector is narrowed by a helper filter built from the list's
                // bill form and a fixed identifier string.
                filters.add(helper.getAttBizDataBizItemFilter(entityName, "47150e89000000ac"));
                break;
            default:
                break;
        }
    }

    // 使用次数和月份区间的过滤条件特殊设置
    @Override
    public void setFilter(SetFilterEvent e) {
        // With no filters there is nothing to rewrite, and the earlier allFilterList cache entry
        // is left as it was.
        List<QFilter> qFilters = e.getQFilters();
        if (CollectionUtils.isEmpty(qFilters)) {
            return;
        }
        replaceUsageCountAndMonthFilter(qFilters);
        IPageCache pageCache = this.getView().getPageCache();
        // The rewritten filters, not the originals, are stored under allFilterList.
        pageCache.put("allFilterList", SerializationUtils.serializeToBase64(qFilters));
    }

    private void replaceUsageCountAndMonthFilter(List<QFilter> filterList) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(filterList)) {
            return;
        }
        AttBizDataListHelper helper = new AttBizDataListHelper();
        for (QFilter filter : filterList) {
            doReplaceUsageCountAndMonthFilter(helper, filter);
            // Conditions chained onto a filter are returned as nests, so each of them is checked
            // and rewritten as well.
            List<QFilter.QFilterNest> filterNestList = filter.getNests(true);
            for (QFilter.QFilterNest filterNest : filterNestList) {
                doReplaceUsageCountAndMonthFilter(helper, filterNest.getFilter());
            }
        }
    }

    private void doReplaceUsageCountAndMonthFilter(AttBizDataListHelper helper, QFilter filter) {
        String propertyName = filter.getProperty();
        if (SWCStringUtils.equals("usagecountoption", propertyName)) {
            QFilter newFilter = helper.buildUsageCountOptionFilter(filter.getValue());
            // The filter object is changed in place: its own condition is masked and the helper's
            // condition is ANDed onto it. The list passed in by setFilter therefore carries the
            // change without any element being replaced.
            filter.maskCurrent();
            filter.and(newFilter);
        } else if (SWCStringUtils.equals("monthandyearoption", propertyName)) {
            // The month branch hands the helper the whole original filter, whereas the usage-count
            // branch passes only the filter's value.
            QFilter newFilter = helper.getMonthAndYearFilter(filter);
            filter.maskCurrent();
            filter.and(newFilter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        String entityName = ((IListView)this.getView()).getBillFormId();
        switch (fieldName) {
            case "usagecount":
                // Cancelling the default hyperlink handling leaves only the popup opened below.
                args.setCancel(true);
                // The focused row's primary key is cast to Long, so a non-numeric key would throw
                // ClassCastException here.
                Long focusRowPkId = (Long)this.getFocusRowPkId();
                openCalTaskAndCalPeriodRel(focusRowPkId, entityName);
                break;
            case "nocounttimes":
                args.setCancel(true);
                Long pkId = (Long)this.getFocusRowPkId();
                openNoCountCalTaskAndCalPeriodRel(pkId, entityName);
                break;
            default:
                break;
        }
    }

    // 考勤业务数据不计算使用记录
    private void openNoCountCalTaskAndCalPeriodRel(Long pkId, String entityName) {
        // Summary and summary-result lists use the summary relation entity; any other bill form
        // falls back to the detail relation entity.
        if (SWCStringUtils.equals(entityName, "hsas_attbizdatasummary")
            || SWCStringUtils.equals(entityName, "hsas_attbssumresult")) {
            // 考勤业务数据不计算使用记录的汇总
            openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattnocntrel");

        } else {
            // 考勤业务数据不计算使用记录的明细
            openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattdetnocntrel");
        }

    }

    // 考勤业务数据使用记录
    private void openCalTaskAndCalPeriodRel(Long pkId, String entityName) {
        // The same summary/detail split as for no-count records applies, here with the usage
        // relation entities.
        if (SWCStringUtils.equals(entityName, "hsas_attbizdatasummary")
            || SWCStringUtils.equals(entityName, "hsas_attbssumresult")) {
            // 考勤业务数据使用记录的汇总
            openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattbizdatarel");
        } else {
            // 考勤业务数据使用记录的明细
            openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattbsdetailrel");
        }

    }

    private void openCalTaskAndCalPeriodRelPop(Long primaryKeyValue, String entityName) {
        // The popup shows only relation rows whose attbizdataid equals the clicked row's key.
        QFilter filter = new QFilter("attbizdataid", "=", primaryKeyValue);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityName);
        showParameter.setHasRight(true);
        // The relation entity is shown through bos_listf7 as a 960 by 580 pixel modal lookup with
        // single selection, and AttBizCalTaskCalPeriodRel is attached to it as an extra plugin.
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(
            ResManager.loadKDString("使用详情", "AttBizDataListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, (String)null));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.addCustPlugin(AttBizCalTaskCalPeriodRel.class.getName());
        this.getView().showForm(showParameter);
    }

    private void setCommonFilterDefaultValue(List<FilterColumn> commonFilterColumns, Date bsStartDate, Date bsEndDate) {
        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            // Both dates are formatted as yyyy-MM-dd, the ISO form that filterContainerSearchClick
            // parses. They become the start and end defaults of every monthandyearoption column.
            List<Object> dateList = new ArrayList<>(2);
            dateList.add(SWCDateTimeUtils.format(bsStartDate, "yyyy-MM-dd"));
            dateList.add(SWCDateTimeUtils.format(bsEndDate, "yyyy-MM-dd"));
            //月份区间
            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().equals("monthandyearoption")) {
                    filterColumn.setDefaultValues(dateList);
                }
            }

        }
    }

    private void setFastFilterDefautValue(List<FilterColumn> fastFilterColumns, String attBizDataIds, Date bsStartDate,
        Date bsEndDate) {
        // The entity to query comes from the formId custom parameter, which filterContainerInit
        // does not clear.
        Set<Long> idSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(attBizDataIds);
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("formId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper(formId);
        // 补一个过滤条件
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and("attstartdate", ">=", bsStartDate);
        filter.and("attstartdate", "<=", bsEndDate);
        filter.and("attenddate", ">=", bsStartDate);
        filter.and("attenddate", "<=", bsEndDate);
        DynamicObjectCollection bizDataColl =
            helper.queryOriginalCollection("id,identifynumber", new QFilter[] {filter});
        // Identify numbers are gathered into a set, so a number shared by several records appears
        // once in the fast-filter default.
        Set<String> identifyNumSet = (Set)bizDataColl.stream()
            .map(obj -> obj.getString("identifynumber")).collect(Collectors.toSet());
        for (FilterColumn filterColumn : fastFilterColumns) {
            if ("identifynumber".equals(filterColumn.getFieldName())) {
                // If no record matches, the column receives an empty default array rather than
                // keeping its old default.
                filterColumn.setDefaultValues(identifyNumSet.toArray());
            }
        }
    }

}
