// Stand-in of the platform type: the user searched with the filter panel's values.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> filterValues;

    /** currentCommonFilter: {"FieldName": [字段], "Value": [值...]}；filterValues: {"customfilter": [同样形状的各项]}。 */
    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter, Map<String, Object> filterValues) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
