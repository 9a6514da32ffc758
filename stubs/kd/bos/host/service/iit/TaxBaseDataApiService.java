// Stand-in of the maker's shared library: the tax (iit) base data service; country-specific combo options read from the store (iit_countrycombo).
package kd.bos.host.service.iit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TaxBaseDataApiService {

    /**
     * 各国家各字段的下拉选项：iit_countrycombo（country 国家、prop 字段、value 值、name 名称、seq 顺序）。
     * 返回 {success, message, data}，data 为 国家 × 字段 -> 值 -> 名称 的表；有国家没有任何选项时失败。
     */
    public Map<String, Object> findDataByCountry(List<Long> countryIds, List<String> props) {
        Map<String, Object> result = new HashMap<>(4);
        HashBasedTable<Long, String, LinkedHashMap<String, String>> data = HashBasedTable.create();
        for (Long countryId : countryIds) {
            List<DynamicObject> rows = Store.get().query("iit_countrycombo",
                    new QFilter("country", "=", countryId).and("prop", "in", props).toArray(), "seq", -1);
            if (rows.isEmpty()) {
                result.put("success", Boolean.FALSE);
                result.put("message", "国家 " + countryId + " 没有个税基础数据。");
                return result;
            }
            for (DynamicObject row : rows) {
                LinkedHashMap<String, String> values = data.get(countryId, row.getString("prop"));
                if (values == null) {
                    values = new LinkedHashMap<>();
                    data.put(countryId, row.getString("prop"), values);
                }
                values.put(row.getString("value"), row.getString("name"));
            }
        }
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
