// Stand-in of the platform type: the parameters of one report query (the filter panel's values and the plug-ins' custom values).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>(8);

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
