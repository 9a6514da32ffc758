// Stand-in of the maker's shared library: the status of a person in one calculation record.
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    SUCCESS("1"),
    FAIL("2"),
    ROLLBACK("3");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
