// Stand-in of the maker's shared library: the status of an on-hold (停缓发) bill, stored as its number.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    /** 暂存 */
    STATUS_SAVE(1, "暂存"),
    /** 停缓发 */
    STATUS_ONHOLD(2, "停缓发"),
    /** 待发放 */
    STATUS_TOPAY(3, "待发放"),
    /** 已解薪 */
    STATUS_RELEASE(4, "已解薪"),
    /** 已终止发放 */
    STATUS_STOPPAY(5, "已终止发放"),
    /** 已废弃 */
    ABANDON(6, "已废弃");

    private final int code;
    private final String name;

    OnHoldStatusEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static OnHoldStatusEnum of(String code) {
        for (OnHoldStatusEnum e : values()) {
            if (String.valueOf(e.code).equals(code)) {
                return e;
            }
        }
        return null;
    }
}
