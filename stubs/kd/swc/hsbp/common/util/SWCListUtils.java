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
}
