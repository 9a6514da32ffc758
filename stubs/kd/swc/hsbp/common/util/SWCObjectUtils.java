// Stand-in of the maker's shared library: null and emptiness checks.
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public final class SWCObjectUtils {
    private SWCObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
