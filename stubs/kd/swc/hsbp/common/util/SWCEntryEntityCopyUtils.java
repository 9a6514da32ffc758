// Stand-in of the maker's shared library: reshapes bulk-written grid values from columns to rows.
package kd.swc.hsbp.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.Tuple;

public final class SWCEntryEntityCopyUtils {
    private SWCEntryEntityCopyUtils() {
    }

    /** 列 -> (行号, 值) 转为 行号 -> (列 -> 值)，行号从小到大。 */
    public static Map<Integer, Map<String, Object>> getRowColumnVal(Map<String, List<Tuple<Integer, Object>>> columnMap) {
        Map<Integer, Map<String, Object>> rows = new TreeMap<>();
        for (Map.Entry<String, List<Tuple<Integer, Object>>> column : columnMap.entrySet()) {
            for (Tuple<Integer, Object> cell : column.getValue()) {
                rows.computeIfAbsent(cell.item1, r -> new LinkedHashMap<>()).put(column.getKey(), cell.item2);
            }
        }
        return rows;
    }
}
