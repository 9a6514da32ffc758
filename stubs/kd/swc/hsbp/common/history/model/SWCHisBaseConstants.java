// Stand-in of the maker's shared library: constants of history-versioned base data.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public final class SWCHisBaseConstants {
    private SWCHisBaseConstants() {
    }

    /** 有效版本的数据状态：0 待生效、1 生效中、2 已失效（-3 为作废）。 */
    public static List<String> getValidStatus() {
        return Arrays.asList("0", "1", "2");
    }
}
