// Stand-in of the maker's shared library: the calculation state of a person on a payroll task.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1", "未计算"),
    CALING("2", "计算中"),
    CALED("3", "已计算"),
    PRECAL_ERROR("4", "计算失败"),
    CAL_ERROR("5", "计算出错"),
    PRECAL_CALED("6", "预计算完成"),
    PUSHTAX_ERROR("7", "推送算税失败"),
    TAXCAL_ERROR("8", "算税失败"),
    PULLTAX_ERROR("9", "拉取算税结果失败"),
    AUDIT("10", "已审核"),
    APPROVALING("11", "审批中"),
    APPROVALED("12", "审批通过"),
    APPROVALED_NOT_PASS("13", "审批不通过"),
    WAIT_APPROVALED("14", "待审批"),
    APPROVAL("15", "已提交审批"),
    TAX_CALED("16", "算税完成"),
    AFTERCAL_ERROR("17", "计算后处理失败"),
    CANCELCAL_ERROR("18", "回滚失败"),
    CANCELCALING("19", "回滚中"),
    PARTIAL_CALED("6", "税前计算完成"),
    ALL_CALED("3", "计算完成");

    private final String code;
    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** 状态编码的名称；未知编码为空串。 */
    public static String getDesc(String code) {
        for (CalStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }

    /** 本状态的名称。 */
    public String getDesc() {
        return desc;
    }
}
