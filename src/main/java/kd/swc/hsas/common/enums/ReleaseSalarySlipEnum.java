/*
 * Maps each release time point code to the calculation states at which slips may be released. The
 * lists narrow step by step. Every state allowed after audit is also allowed after calculation.
 * The single state allowed after approval is in both. NOT_RELEASE allows none.
 */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 工资条发布时点（薪资核算组上配置）：核算记录达到的核算状态才可发布工资条。
 */
public enum ReleaseSalarySlipEnum {
    /** 不发布工资条 */
    NOT_RELEASE("0", Collections.emptyList()),
    /** 计算完成后 */
    AFTER_CAL("1", Arrays.asList(CalStateEnum.CALED, CalStateEnum.TAX_CALED, CalStateEnum.AUDIT, CalStateEnum.WAIT_APPROVALED,
            CalStateEnum.APPROVAL, CalStateEnum.APPROVALING, CalStateEnum.APPROVALED)),
    /** 审核后 */
    AFTER_AUDIT("2", Arrays.asList(CalStateEnum.AUDIT, CalStateEnum.WAIT_APPROVALED, CalStateEnum.APPROVAL, CalStateEnum.APPROVALING,
            CalStateEnum.APPROVALED)),
    /** 审批通过后 */
    AFTER_APPROVE("3", Collections.singletonList(CalStateEnum.APPROVALED));

    private final String code;
    private final List<CalStateEnum> calStates;

    ReleaseSalarySlipEnum(String code, List<CalStateEnum> calStates) {
        this.code = code;
        this.calStates = calStates;
    }

    public String getCode() {
        return code;
    }

    /** 可发布工资条的核算状态。 */
    public List<CalStateEnum> getCalStates() {
        // The returned list cannot grow, since it comes from Arrays.asList or an immutable
        // Collections list.
        return calStates;
    }

    /** 按编码取发布时点；未设置或未知编码为 null。 */
    public static ReleaseSalarySlipEnum getByCode(String code) {
        // Compares on the stored code, so a null code matches nothing; example: 2 gives
        // AFTER_AUDIT.
        for (ReleaseSalarySlipEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
