// Stand-in of the maker's shared library: constants of the payroll calculation task.
package kd.swc.hsbp.common.constants;

public final class CalPayrollTaskConstants {
    /** 复制校验：核算名单视图不在薪资核算组内 */
    public static final Integer CAL_LIST_VIEW_IN_GROUP = 1;
    /** 复制校验：核算名单视图不在薪资方案内 */
    public static final Integer CAL_LIST_VIEW_IN_SCENE = 2;

    private CalPayrollTaskConstants() {
    }
}
