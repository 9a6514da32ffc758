// Stand-in of the maker's shared library: why pay details are (re)created.
package kd.swc.hsbp.common.enums;

public enum CreatePayDetailType {
    /** 核算名单/核算任务上生成 */
    NORMAL,
    /** 审批通过后生成 */
    CREATE,
    /** 重新生成 */
    RESEND
}
