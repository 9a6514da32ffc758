// Stand-in of the platform type: the values the user entered in a filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterValue {
    private final Map<String, List<Object>> values;

    /** 字段 -> 所填的值。 */
    public FilterValue(Map<String, List<Object>> values) {
        this.values = values;
    }

    /** 按过滤分组（schemefilter、fastfilter、customfilter）的条件，每个条件为 FieldName、Value。 */
    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        values.forEach((field, value) -> {
            Map<String, List<Object>> one = new LinkedHashMap<>();
            one.put("FieldName", new ArrayList<>(List.of(field)));
            one.put("Value", new ArrayList<>(value));
            custom.add(one);
        });
        Map<String, List<Map<String, List<Object>>>> result = new LinkedHashMap<>();
        // Only the customfilter group is filled here; the schemefilter and fastfilter groups that
        // the platform also returns are absent from this map.
        result.put("customfilter", custom);
        return result;
    }
}
