// Stand-in of the platform type: null and emptiness checks.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
