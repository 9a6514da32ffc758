// Stand-in of the maker's shared library: salary parameters, read from the store (hsbp_salaryparam: number, value as JSON).
package kd.swc.hsbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SWCSalaryParameterServiceHelper {
    private SWCSalaryParameterServiceHelper() {
    }

    /** 该编码的参数值（JSON 对象）；未设置时为 null。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSalaryParam(String number) {
        List<DynamicObject> rows = Store.get().query("hsbp_salaryparam", new QFilter("number", "=", number).toArray(), null, 1);
        if (rows.isEmpty() || rows.get(0).getString("value") == null) {
            return null;
        }
        return (Map<String, Object>) JSON.parseObject(rows.get(0).getString("value"), Map.class);
    }
}
