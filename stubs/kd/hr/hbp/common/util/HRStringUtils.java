// Stand-in of the maker's shared library: string helpers.
package kd.hr.hbp.common.util;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
