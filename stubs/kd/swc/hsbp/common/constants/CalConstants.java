// Stand-in of the maker's shared library: constants of payroll calculation.
package kd.swc.hsbp.common.constants;

public final class CalConstants {
    /** 计算前同步做证书校验的人数上限，超过时在后台校验 */
    public static final int SYN_CHECK_CERT_MAX_KEY = 10000;

    private CalConstants() {
    }
}
