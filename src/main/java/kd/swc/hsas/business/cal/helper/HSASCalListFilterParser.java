/*
 * Turns the filter panel values of the calculation list into QFilter arrays, one filter per usable
 * condition, for the caller to combine. All three public entry points delegate to parse, which
 * differs only in fast mode. In fast mode every field gets a contains match on the first value,
 * while the other modes honour Compare through build.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 核算名单列表过滤面板取值的解析。每个条件是一个 Map：
 * FieldName 字段（快速过滤可多个，任一匹配即可），Compare 比较符（=、!=、in、not in、like、>、>=、<、<=，缺省 in），
 * Value 值。
 */
public class HSASCalListFilterParser {
    private static final String FIELD_NAME = "FieldName";
    private static final String COMPARE = "Compare";
    private static final String VALUE = "Value";

    /** 方案过滤：各条件相与。 */
    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> filters) {
        return parse(filters, false);
    }

    /** 快速过滤：一个条件的多个字段相或，按包含匹配。 */
    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> filters) {
        return parse(filters, true);
    }

    /** 自定义过滤：与方案过滤相同。 */
    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> filters) {
        return parse(filters, false);
    }

    private QFilter[] parse(List<LinkedHashMap<String, List<Object>>> filters, boolean fast) {
        List<QFilter> result = new ArrayList<>();
        if (filters == null) {
            return new QFilter[0];
        }
        for (LinkedHashMap<String, List<Object>> condition : filters) {
            List<Object> fields = condition.get(FIELD_NAME);
            List<Object> values = condition.get(VALUE);
            // Conditions with no field or no value are skipped rather than rejected, so the
            // returned array can be shorter than the input list.
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            QFilter filter = null;
            for (Object field : fields) {
                // The fields of one condition are OR-ed together. For FieldName [name, number]
                // with Value ["Li"], fast mode gives name like %Li% or number like %Li%. Compare
                // is ignored in fast mode.
                QFilter one = fast ? new QFilter(field.toString(), "like", "%" + values.get(0) + "%") : build(field.toString(), compare(condition), values);
                filter = filter == null ? one : filter.or(one);
            }
            result.add(filter);
        }
        return result.toArray(new QFilter[0]);
    }

    private static String compare(LinkedHashMap<String, List<Object>> condition) {
        List<Object> compare = condition.get(COMPARE);
        return compare == null || compare.isEmpty() ? "in" : compare.get(0).toString();
    }

    private static QFilter build(String field, String compare, List<Object> values) {
        // Only in and not in use the whole value list, which is copied into a new list. Every
        // other operator uses just the first value, and like wraps that value as %value%.
        if ("in".equalsIgnoreCase(compare) || "not in".equalsIgnoreCase(compare)) {
            return new QFilter(field, compare, new ArrayList<>(values));
        }
        Object value = values.get(0);
        if ("like".equalsIgnoreCase(compare)) {
            return new QFilter(field, "like", "%" + value + "%");
        }
        return new QFilter(field, compare, value);
    }
}
