// Stand-in of the maker's shared library: the schemes of the attendance integration parameter (wtcinte).
package kd.swc.hsbp.common.constants;

public final class WtcInteCfgConstants {
    /** 方案一：薪资取考勤业务数据 */
    public static final Integer FIELD_SCHEME_ONE = 1;
    /** 方案二：薪资匹配考勤期间 */
    public static final Integer FIELD_SCHEME_TWO = 2;
    /** 方案三：不集成 */
    public static final Integer FIELD_SCHEME_THREE = 3;

    private WtcInteCfgConstants() {
    }
}
