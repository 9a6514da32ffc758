// Stand-in of the maker's shared library: list checks.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCListUtils {
    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> list) {
        return !isEmpty(list);
    }

    /** 以分隔符连接各元素；空集合为空文本。 */
    public static String join(Collection<?> list, String separator) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : list) {
            sb.append(sb.length() > 0 ? separator : "").append(item);
        }
        return sb.toString();
    }

    /** 按每批 size 条切分。 */
    public static <T> java.util.List<java.util.List<T>> split(java.util.List<T> list, int size) {
        java.util.List<java.util.List<T>> parts = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new java.util.ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }
}
