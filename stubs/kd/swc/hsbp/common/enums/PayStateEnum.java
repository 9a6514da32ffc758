// Stand-in of the maker's shared library: the pay state of a calculation record or pay detail.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0", "未生成明细"),
    UNPAY("1", "未发放"),
    PREPAREPAY("2", "待发放"),
    PAYING("3", "发放中"),
    PAID("4", "已发放"),
    PAYFAIL("5", "发放失败");

    private final String code;
    private final String desc;

    PayStateEnum(String code, String desc) {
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
