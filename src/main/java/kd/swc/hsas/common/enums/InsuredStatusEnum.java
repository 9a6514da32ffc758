/*
 * Maps each Vietnamese social insurance enrolment status to the string code stored for it.
 */
package kd.swc.hsas.common.enums;

/**
 * Description: 越南社保参保状态
 */
public enum InsuredStatusEnum {

    /**
     * 加入社保
     */
    ENROLL_SOCIAL_INSURANCE("1"),

    /**
     * 仅医疗保险
     */
    MEDICAL_ONLY("2");

    private final String code;

    InsuredStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
