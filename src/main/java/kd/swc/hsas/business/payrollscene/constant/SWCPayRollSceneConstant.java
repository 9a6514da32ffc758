/*
 * Holds the fixed key of the shared after-calculation scheme used by payroll scenes.
 */
package kd.swc.hsas.business.payrollscene.constant;

/**
 * 薪资核算场景的常量。
 */
public final class SWCPayRollSceneConstant {

    /** 通用的核算后事务方案（预置数据 hsas_schemeaftercal 的主键），核算后类型为 1 时固定使用 */
    public static final Long COMMON_SCHEME_ID = 1010L;

    private SWCPayRollSceneConstant() {
    }
}
