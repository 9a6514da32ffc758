// Stand-in of the platform type: what a background job was started with (its parameters).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

public class JobFormInfo {
    private final Map<String, Object> params;

    public JobFormInfo(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
