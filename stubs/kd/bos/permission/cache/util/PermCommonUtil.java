// Stand-in of the platform type: turns a filter grid's condition into a query filter of an entity.
package kd.bos.permission.cache.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    /** 条件各行同时满足；字段须是该实体的字段，否则报错。 */
    public static QFilter getQFilterFromFilterCondition(MainEntityType type, FilterCondition condition) {
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (type.findProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException("no field " + field + " in " + type.getName());
            }
            String op = row.getCompareType();
            Object value = op.contains("in") ? row.getValue() : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter one = new QFilter(field, op, value);
            result = result == null ? one : result.and(one);
        }
        return result;
    }
}
