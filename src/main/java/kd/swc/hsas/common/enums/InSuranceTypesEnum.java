/*
 * Maps insurance types to multi-select codes; the wrapping commas keep a substring test for ,2,
 * from matching ,12,.
 */
package kd.swc.hsas.common.enums;

/**
 * Description: 越南社保保险种类，值为保险种类字段的多选格式（前后带逗号）
 */
public enum InSuranceTypesEnum {

    /**
     * 医疗保险
     */
    MEDICAL_INSURANCE(",2,");

    private final String code;

    InSuranceTypesEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
