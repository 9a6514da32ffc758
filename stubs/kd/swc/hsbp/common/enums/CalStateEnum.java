// Stand-in of the maker's shared library: the calculation state of a person on a payroll task.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1"),
    CALING("2"),
    CALED("3"),
    PRECAL_ERROR("4"),
    CAL_ERROR("5"),
    PRECAL_CALED("6"),
    PUSHTAX_ERROR("7"),
    TAXCAL_ERROR("8"),
    PULLTAX_ERROR("9"),
    AUDIT("10"),
    APPROVALING("11"),
    APPROVALED("12"),
    APPROVALED_NOT_PASS("13");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
