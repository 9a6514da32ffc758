// Stand-in of the maker's shared library: the payslip release state of a calculation record.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    NORELEASE("0", "不发布工资条"),
    UNRELEASE("1", "未发布"),
    RELEASEING("2", "发布中"),
    RELEASED("3", "已发布"),
    RECOVEREING("4", "回收中"),
    RECOVERED("5", "已回收"),
    INVALID("6", "已失效");

    private final String code;
    private final String desc;

    ReleaseStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
