// Stand-in of the platform type: a data set being grouped; count() adds the row count of each group as "count".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private boolean count;

    public GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields.clone();
    }

    public GroupbyDataSet count() {
        this.count = true;
        return this;
    }

    /** 分组结果：每组一行，含分组字段与（count 后）该组的行数。 */
    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        while (source.hasNext()) {
            Row row = source.next();
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    m.put(fields[i], k.get(i));
                }
                m.put("count", 0);
                return m;
            });
            group.put("count", (Integer) group.get("count") + 1);
        }
        List<Map<String, Object>> rows = new ArrayList<>(groups.values());
        if (!count) {
            rows.forEach(m -> m.remove("count"));
        }
        return DataSet.ofMaps(rows);
    }
}
