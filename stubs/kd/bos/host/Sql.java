// Stand-in host: runs the simple SELECT statements the code sends to the database on the in-memory store.
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 支持：select 列[, count(1) 别名] from t_实体 where 列 in (?,...) | 列 = ? [and ...] [group by 列, ...]。
 * 表 t_hsas_xxx 即实体 hsas_xxx；列 fxxx 即字段 xxx，fxxxid 为基础资料字段 xxx 的主键。
 */
public final class Sql {
    private static final Pattern SELECT = Pattern.compile(
            "select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?(?:\\s+group\\s+by\\s+(.+?))?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COUNT = Pattern.compile("count\\s*\\(\\s*(1|\\*)\\s*\\)\\s*(?:as\\s+)?(\\w+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(in\\s*\\(([?,\\s]+)\\)|=\\s*\\?)", Pattern.CASE_INSENSITIVE);

    private Sql() {
    }

    public static ResultSet query(String sql, Object[] params) throws SQLException {
        Matcher m = SELECT.matcher(sql.trim());
        if (!m.matches()) {
            // Only this one SELECT shape over a single table is accepted, with each where
            // condition being column = ? or column in (?, ...) joined by and; a statement with
            // literals, or, joins or order by throws SQLException here, where a database would run
            // it.
            throw new SQLException("statement not supported by the stand-in: " + sql);
        }
        String entity = m.group(2).toLowerCase().replaceFirst("^t_", "");
        MainEntityType type = Meta.entityType(entity);
        List<QFilter> filters = new ArrayList<>();
        int p = 0;
        if (m.group(3) != null) {
            for (String part : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(part.trim());
                if (!c.matches()) {
                    throw new SQLException("condition not supported by the stand-in: " + part);
                }
                String field = field(type, c.group(1));
                if (c.group(3) != null) {
                    int n = c.group(3).replaceAll("[^?]", "").length();
                    List<Object> values = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        values.add(params[p++]);
                    }
                    filters.add(new QFilter(field, "in", values));
                } else {
                    filters.add(new QFilter(field, "=", params[p++]));
                }
            }
        }
        List<String[]> columns = new ArrayList<>();
        for (String col : m.group(1).split(",")) {
            Matcher cm = COUNT.matcher(col.trim());
            if (cm.matches()) {
                columns.add(new String[]{cm.group(2) == null ? "count" : cm.group(2), null});
            } else {
                String[] words = col.trim().split("\\s+");
                columns.add(new String[]{words[words.length - 1], field(type, words[0])});
            }
        }
        List<String> groupBy = new ArrayList<>();
        if (m.group(4) != null) {
            for (String g : m.group(4).split(",")) {
                groupBy.add(field(type, g.trim()));
            }
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (DynamicObject row : Store.get().query(entity, filters.toArray(new QFilter[0]), null, -1)) {
            List<Object> key = new ArrayList<>();
            for (String g : groupBy) {
                key.add(value(row, g));
            }
            // Without group by, each record becomes its own group keyed by its primary key, so a
            // count(1) column is 1 on every returned row; a database would return a single row
            // holding the total for a statement such as select count(1) as n from t_x where fid =
            // ?.
            if (groupBy.isEmpty()) {
                key.add(row.getPkValue());
            }
            Object[] out = groups.computeIfAbsent(key, k -> new Object[columns.size()]);
            for (int i = 0; i < columns.size(); i++) {
                out[i] = columns.get(i)[1] == null ? (out[i] == null ? 1L : (Long) out[i] + 1L) : value(row, columns.get(i)[1]);
            }
        }
        return rowSet(columns, new ArrayList<>(groups.values()));
    }

    /** 列名对应的字段：去掉前缀 f，基础资料的 fxxxid 为 xxx。 */
    private static String field(MainEntityType type, String column) {
        String name = column.toLowerCase().replaceFirst("^f", "");
        if (type.getProperty(name) == null && name.endsWith("id") && type.getProperty(name.substring(0, name.length() - 2)) != null) {
            return name.substring(0, name.length() - 2);
        }
        return name;
    }

    private static Object value(DynamicObject row, String field) {
        Object v = row.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static ResultSet rowSet(List<String[]> columns, List<Object[]> rows) throws SQLException {
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        RowSetMetaData md = new RowSetMetaDataImpl();
        md.setColumnCount(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            md.setColumnName(i + 1, columns.get(i)[0]);
            md.setColumnLabel(i + 1, columns.get(i)[0]);
            md.setColumnType(i + 1, Types.JAVA_OBJECT);
        }
        rs.setMetaData(md);
        for (Object[] row : rows) {
            rs.moveToInsertRow();
            for (int i = 0; i < row.length; i++) {
                rs.updateObject(i + 1, row[i]);
            }
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        rs.beforeFirst();
        return rs;
    }
}
