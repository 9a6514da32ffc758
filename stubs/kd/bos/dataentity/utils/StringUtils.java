// Stand-in of the platform type: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** 值的文本为空白（null 亦然）。 */
    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            sb.append(sb.length() > 0 ? separator : "").append(item);
        }
        return sb.toString();
    }
}
