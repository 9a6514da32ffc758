/*
 * Static holder, which cannot be instantiated, for the sort expression used by accumulated-result
 * lists.
 */
package kd.swc.hsas.business.accumulator;

/**
 * 累加结果查询的公共规则
 */
public final class AccCalMutexUtils {

    private AccCalMutexUtils() {
    }

    /**
     * 累加结果列表的排序：按个人查询时同一人员（任职记录归属人员）的结果排在一起，
     * 否则按计薪人员排；再按累加项、开始日期从近到远。
     *
     * @param personResult 是否按结果归属人员查询，null 视为否
     * @return 排序串
     */
    public static String getAccResultListOrderBy(Boolean personResult) {
        // The value is unboxed only after the null check. TRUE selects the person-index order,
        // while null or false selects the employee-number order.
        if (personResult != null && personResult) {
            return "personindexid asc, acc.number asc, startdate desc";
        }
        return "employee.empnumber asc, acc.number asc, startdate desc";
    }
}
