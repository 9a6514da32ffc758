// Stand-in of the platform's licence service: no licence server can be had here, so every check is refused.
package kd.bos.license;

/**
 * 许可服务替身：这里没有许可服务器，任何许可校验都不通过。
 */
public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /**
     * 校验许可分组是否容得下这么多用量（人数）。
     *
     * @return 替身总是 false
     */
    public static boolean checkLicense(String licenseGroup, int count) {
        return false;
    }
}
