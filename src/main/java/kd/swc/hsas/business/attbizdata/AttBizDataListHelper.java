/*
 * Shared rules for the attendance business data list and its history query; each rule produces a
 * QFilter or opens a page. getOptionRange turns the month option codes into half-open date ranges
 * on attstartdate, and getMonthAndYearFilter uses it whenever the filter value is not a range of
 * two dates. Usage-count options are handed to BizDataHelper, and buildHisFilters turns the
 * history page's cached map into the same kinds of conditions. The class holds no state.
 */
package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 考勤业务数据列表与历史查询的公共规则
 */
public class AttBizDataListHelper {

    /** 考勤业务项目 */
    public static final String ENTITY_ATTBIZITEM = "hsas_attbizitem";
    /** 任职经历 */
    public static final String ENTITY_DEPEMP = "hrpi_depemp";

    /** 所属年月选项：上月、本月、下月、近三个月、自定义 */
    public static final String OPTION_PRE = "92";
    public static final String OPTION_CUR = "63";
    public static final String OPTION_AFTER = "8";
    public static final String OPTION_PRE3 = "24";
    public static final String OPTION_CUSTOMIZE = "5";

    /**
     * 可选的考勤业务项目：已审核、可用；没有全部组织权限时只取有权组织创建的。
     */
    public QFilter getAttBizDataBizItemFilter(String entityName, String permItemId) {
        // The base condition is status "C" and enable "1"; when the user lacks permission for all
        // orgs, the base-data filter narrows it to items of the permitted orgs.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        HasPermOrgResult result = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", entityName, permItemId);
        if (!result.hasAllOrgPerm()) {
            filter.and(SWCPermissionServiceHelper.getBaseDataFilter(ENTITY_ATTBIZITEM, result.getHasPermOrgs(), true));
        }
        return filter;
    }

    /** 使用次数选项换成 usagecount 上的条件。 */
    public QFilter buildUsageCountOptionFilter(Object value) {
        return BizDataHelper.buildUsageCountFilter("usagecount", value);
    }

    /**
     * 所属年月条件换成考勤开始日期的区间 [开始, 结束)：值为两个日期（yyyy-MM-dd）时为自定义区间（含结束当天），
     * 否则为选项（上月、本月、下月、近三个月）。
     */
    public QFilter getMonthAndYearFilter(QFilter filter) {
        // values flattens a scalar, array or collection into a list, so all three input shapes are
        // handled the same way.
        List<Object> values = values(filter.getValue());
        Date[] range;
        if (values.size() > 1) {
            // Only the first two values are used; adding one day to the second keeps the end day
            // inclusive, so values D1 and D2 give [D1, D2 plus one day).
            range = new Date[]{day(values.get(0), 0), day(values.get(1), 1)};
        } else {
            // An empty value list becomes a null option, which getOptionRange does not recognize.
            range = getOptionRange(values.isEmpty() ? null : String.valueOf(values.get(0)), new Date());
        }
        if (range == null) {
            // With no range, the always-true condition 1 = 1 leaves attstartdate unrestricted.
            return new QFilter("1", "=", 1);
        }
        return new QFilter("attstartdate", ">=", range[0]).and("attstartdate", "<", range[1]);
    }

    /** 选项的区间（开始含、结束不含，均为当天零点）；不认识的选项为 null。 */
    public static Date[] getOptionRange(String option, Date now) {
        // The time of day is cleared so that every bound falls at midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date start;
        if (OPTION_PRE3.equals(option)) {
            // For the last three months, the end is tomorrow at midnight so that today is
            // included; on the 15th, the range is [the 15th three months earlier, the 16th).
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date end = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.add(Calendar.MONTH, -3);
            return new Date[]{cal.getTime(), end};
        }
        // The other options count from the 1st; on any day, the current month gives [1st of this
        // month, 1st of next month), the previous month shifts both bounds back by one month, and
        // the following month shifts them forward by one.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (OPTION_PRE.equals(option)) {
            cal.add(Calendar.MONTH, -1);
        } else if (OPTION_AFTER.equals(option)) {
            cal.add(Calendar.MONTH, 1);
        } else if (!OPTION_CUR.equals(option)) {
            // Any other code, null included, returns null.
            return null;
        }
        start = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        return new Date[]{start, cal.getTime()};
    }

    private static Date day(Object value, int plusDays) {
        Date date;
        try {
            // A Date passes through unchanged; text goes through SWCDateTimeUtils.parseDate, and a
            // parse failure becomes a KDBizException carrying the parser's message.
            date = value instanceof Date ? (Date) value : SWCDateTimeUtils.parseDate(String.valueOf(value));
        } catch (java.text.ParseException e) {
            throw new kd.bos.exception.KDBizException(e.getMessage());
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The time of day is not cleared here, so a custom bound keeps whatever time the parsed
        // date had.
        cal.add(Calendar.DAY_OF_MONTH, plusDays);
        return cal.getTime();
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        // Collections and arrays are flattened one level only; null gives an empty list.
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(java.util.Arrays.asList((Object[]) value));
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    /** 任职经历（含历史版本）。 */
    public DynamicObjectCollection getDepEmp(QFilter[] filters) {
        // Only id and employee.id are fetched.
        return QueryServiceHelper.query(ENTITY_DEPEMP, "id,employee.id", filters);
    }

    /**
     * 历史查询条件（历史查询页面缓存 allFilterList 中的 map）换成历史列表的条件。
     */
    public static List<QFilter> buildHisFilters(Map<String, Object> map) {
        List<QFilter> filters = new ArrayList<>();
        // A null map yields no conditions at all.
        if (map == null) {
            return filters;
        }
        if (map.containsKey("depemp")) {
            // A key only has to be present; its value goes straight into an "in" condition.
            filters.add(new QFilter("depemp.id", "in", map.get("depemp")));
        }
        if (map.containsKey("attbizitem")) {
            filters.add(new QFilter("attbizitem.id", "in", map.get("attbizitem")));
        }
        if (map.containsKey("usagecountoption")) {
            filters.add(BizDataHelper.buildUsageCountFilter("usagecount", map.get("usagecountoption")));
        }
        if (map.containsKey("auditstatus")) {
            List<String> status = new ArrayList<>();
            // The status value is split on commas and blank parts are dropped, so ",a,,b" becomes
            // [a, b].
            for (String s : String.valueOf(map.get("auditstatus")).split(",")) {
                if (!s.trim().isEmpty()) {
                    status.add(s.trim());
                }
            }
            filters.add(new QFilter("auditstatus", "in", status));
        }
        // Both dates are needed; the start is inclusive and the end exclusive, both on
        // attstartdate.
        if (map.get("attstartdate") != null && map.get("attenddate") != null) {
            filters.add(new QFilter("attstartdate", ">=", map.get("attstartdate")).and("attstartdate", "<", map.get("attenddate")));
        }
        return filters;
    }

    /**
     * 在容器里打开列表页面，返回其页面id。
     */
    public static String openPopPage(String billFormId, String formId, String targetKey, ShowType showType, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.getOpenStyle().setShowType(showType);
        view.showForm(parameter);
        // The page id is read from the parameter after showForm, so the caller can refer to the
        // opened list page.
        return parameter.getPageId();
    }
}
