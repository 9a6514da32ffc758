// Stand-in of the platform type: the values of a report's filter panel, read off the report form's fields when the user searches.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new HashMap<>(8);

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
