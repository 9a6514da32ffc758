// Stand-in of the maker's shared library: JSON text of values.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public final class SWCJSONUtils {
    private SWCJSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
