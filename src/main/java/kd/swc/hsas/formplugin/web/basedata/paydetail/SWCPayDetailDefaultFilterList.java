/*
 * On each filter pass, builds extra filters from the custom params of the show parameter: task
 * numbers, employee numbers, an inclusive payroll-date range and a flag that hides abandoned rows.
 * Each condition is added only when its param is present, so a list opened with none of them gets
 * no extra filter. Dates may arrive as Date objects or as text, and toDate turns both into a Date
 * or null.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 发放明细列表：按打开方（核算任务列表、核算名单的“查看发放明细”）传来的默认条件过滤，
 * 只列所选核算任务、所选人员（工号）、薪资所属日期区间内且未废弃的发放明细。
 */
public class SWCPayDetailDefaultFilterList extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(SWCPayDetailDefaultFilterList.class);

    private static final String DEFAULT_TASK_NUMBERS = "defaultTaskNumbers";

    private static final String DEFAULT_EMP_NUMBERS = "defaultEmpNumbers";

    private static final String DEFAULT_DATE_MAP = "defaultDateMap";

    private static final String BEGIN_DATE = "beginDate";

    private static final String END_DATE = "endDate";

    private static final String ABANDONED_STATUS = "abandonedstatus";

    private static final String PAYROLL_DATE = "caltask.payrolldate";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        List<QFilter> filters = e.getQFilters();
        List<String> taskNumbers = parameter.getCustomParam(DEFAULT_TASK_NUMBERS);
        if (taskNumbers != null) {
            filters.add(new QFilter("caltask.number", "in", new ArrayList<>(taskNumbers)));
        }
        List<String> empNumbers = parameter.getCustomParam(DEFAULT_EMP_NUMBERS);
        if (empNumbers != null) {
            filters.add(new QFilter("salaryfile.employee.empnumber", "in", new ArrayList<>(empNumbers)));
        }
        // 日期区间：核算名单放在 defaultDateMap 里，核算任务列表直接给 beginDate、endDate（yyyy-MM-dd）
        Map<String, Object> dateMap = parameter.getCustomParam(DEFAULT_DATE_MAP);
        // When defaultDateMap is present, the top-level beginDate and endDate params are not read
        // at all, even if the map lacks one of the keys.
        Date beginDate = toDate(dateMap == null ? parameter.getCustomParam(BEGIN_DATE) : dateMap.get(BEGIN_DATE));
        Date endDate = toDate(dateMap == null ? parameter.getCustomParam(END_DATE) : dateMap.get(END_DATE));
        if (beginDate != null) {
            // The two bounds are inclusive and independent, so a missing or unparsable date leaves
            // the range open at that end only.
            filters.add(new QFilter(PAYROLL_DATE, ">=", beginDate));
        }
        if (endDate != null) {
            filters.add(new QFilter(PAYROLL_DATE, "<=", endDate));
        }
        // 0：不列已废弃的发放明细
        if ("0".equals(parameter.getCustomParam(ABANDONED_STATUS))) {
            // The param is compared as the string "0"; any other value or type, such as an Integer
            // 0, adds no filter, and abandoned rows stay listed.
            filters.add(new QFilter("isabandon", "=", Boolean.FALSE));
        }
    }

    /**
     * Null and Date values pass through unchanged; anything else is turned into text and parsed,
     * and text that fails to parse is logged and treated as no date, so that bound is dropped
     * instead of failing the list.
     */
    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            return SWCDateTimeUtils.parseDate(String.valueOf(value));
        } catch (ParseException exception) {
            LOGGER.error("发放明细列表的默认日期无法解析：" + value, exception);
            return null;
        }
    }
}
