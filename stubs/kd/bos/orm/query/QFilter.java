// Stand-in of the platform type: a query condition, evaluated for real on the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** 依次连接的条件：每项为 {"and"|"or", QFilter}。 */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** 连接在本条件上的一个条件。 */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** 连接的条件；deep 为真时也列出连接条件自己连接的。 */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : new ArrayList<>(nests)) {
            QFilter f = (QFilter) nest[1];
            list.add(new QFilterNest((String) nest[0], f));
            if (deep) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    private boolean masked;

    /** 屏蔽本条件自身：求值时只看连接的条件。 */
    public void maskCurrent() {
        masked = true;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** 全部条件都满足（null 项忽略）。 */
    public static boolean testAll(QFilter[] filters, DynamicObject row, String entity) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, entity)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 从左到右求值：本条件，再依次与各连接条件做与、或。 */
    public boolean test(DynamicObject row, String entity) {
        boolean result = testSelf(row, entity);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && f.test(row, entity) : result || f.test(row, entity);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row, String entity) {
        if (masked) {
            return true;
        }
        if ("1".equals(property) && "=".equals(cp)) {
            return "1".equals(String.valueOf(value));
        }
        if ("1".equals(property) && ("!=".equals(cp) || "<>".equals(cp))) {
            return !"1".equals(String.valueOf(value));
        }
        String path = property.trim();
        if (entity != null && path.startsWith(entity + ".")) {
            path = path.substring(entity.length() + 1);
        }
        List<Object> actuals = new ArrayList<>();
        collect(row, path, actuals);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object actual : actuals) {
            boolean hit = match(actual);
            if (negative ? !hit : hit) {
                return true;
            }
        }
        return false;
    }

    /** 沿路径取值，经过分录时每行一个值。 */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) current).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object leaf = obj.get(path);
            if (leaf instanceof DynamicObjectCollection) {
                // 分录（多选基础资料）本身：没有行为空，否则各行
                if (((DynamicObjectCollection) leaf).isEmpty()) {
                    out.add(null);
                }
                out.addAll((DynamicObjectCollection) leaf);
                return;
            }
            out.add(leaf);
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head instanceof DynamicObject || head instanceof DynamicObjectCollection) {
            collect(head, path.substring(dot + 1), out);
        } else {
            out.add(obj.get(path));
        }
    }

    /** 值本身是否满足比较（not 类比较按其肯定形式判断，由调用者取反）。 */
    private boolean match(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "is null":
            case "is not null":
                return actual == null || "".equals(actual.toString().trim()) || (actual instanceof Number && ((Number) actual).longValue() == 0L);
            case "in":
            case "not in":
                for (Object v : values(value)) {
                    if (Store.compare(actual, v) == 0 && actual != null) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                return actual != null && value != null && like(value.toString()).matcher(actual.toString()).matches();
            case "=":
            case "!=":
            case "<>":
                return equal(actual, value);
            case ">":
                return actual != null && value != null && Store.compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && Store.compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && Store.compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && Store.compare(actual, value) <= 0;
            default:
                throw new UnsupportedOperationException("QFilter compare " + cp);
        }
    }

    private static boolean equal(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual == null || expected == null) {
            return actual == null && expected == null;
        }
        return Store.compare(actual, expected) == 0;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
