// Stand-in of the platform type: one row of a data set.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    default Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }
}
