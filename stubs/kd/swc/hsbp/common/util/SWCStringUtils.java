// Stand-in of the maker's shared library: string helpers.
package kd.swc.hsbp.common.util;

public class SWCStringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** 是否以前缀开头，不分大小写；任一为 null 时为假。 */
    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** 按分隔符拆分（开头的空段保留，如 "PREVIEW_A1" 按 "PREVIEW_" 得 ["", "A1"]；末尾空段去掉）；s 为 null 时为空数组。 */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[0];
        }
        return s.split(java.util.regex.Pattern.quote(separator));
    }
}
