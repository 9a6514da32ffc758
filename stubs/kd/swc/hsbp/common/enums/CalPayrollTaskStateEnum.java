// Stand-in of the maker's shared library: states of a payroll calculation task (field taskstatus).
package kd.swc.hsbp.common.enums;

/**
 * 核算任务状态
 */
public enum CalPayrollTaskStateEnum {
    CREATE("1", "已创建"),
    UNCAL("2", "未计算"),
    CALPROCESSING("3", "计算中"),
    CALED("4", "已计算"),
    AUDIT("5", "已审核"),
    APPROVALEDING("6", "审批中"),
    APPROVALED("7", "已审批"),
    APPROVALED_NOT_PASS("8", "审批不通过"),
    DISUSED("9", "已废弃");

    private final String code;
    private final String desc;

    CalPayrollTaskStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按状态编码取状态名称，未知编码返回空串。
     */
    public static String getDesc(String code) {
        CalPayrollTaskStateEnum state = getCalTaskState(code);
        return state == null ? "" : state.desc;
    }

    /**
     * 按状态编码查找，未知编码返回 null。
     */
    public static CalPayrollTaskStateEnum getCalTaskState(String code) {
        for (CalPayrollTaskStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
