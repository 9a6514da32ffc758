// Stand-in of the platform service: custom system parameters, kept in the store (entity bos_customparam: number, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** 所查键的参数值；没有设置的键不在结果里。 */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>(4);
        if (customParam.getSearchKeySet().isEmpty()) {
            return values;
        }
        for (DynamicObject row : Store.get().query("bos_customparam", new QFilter("number", "in", customParam.getSearchKeySet()).toArray(), null, -1)) {
            values.put(row.getString("number"), row.getString("value"));
        }
        return values;
    }
}
