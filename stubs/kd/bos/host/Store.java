// Stand-in host: the one in-memory store of a run, seeded from the JSON data file.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

/**
 * 数据存储：实体标识 -> 主键 -> 数据包。存的是原始值，基础资料字段存被引用数据的主键；
 * 读出的总是副本，保存时再写回。
 */
public final class Store {
    private static Store current = new Store();

    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(100000L);
    /** 数据文件里以 @ 开头的键：不是表，是本次运行环境的初值，如 "@appcache": {区域: {键: 值}}。 */
    private final Map<String, JSONObject> settings = new LinkedHashMap<>();
    /** 本次运行的进程内资源（应用缓存区域等），随存储一起换新。 */
    private final Map<String, Object> locals = new java.util.concurrent.ConcurrentHashMap<>();

    public static Store get() {
        return current;
    }

    /** 换一个新的空存储（每次运行、每个测试一个）。 */
    public static Store reset() {
        current = new Store();
        return current;
    }

    /** 以数据文件的内容播种：{"实体": [ {字段: 值, ...}, ... ]}。 */
    public void seed(JSONObject data) {
        for (Map.Entry<String, Object> table : data.entrySet()) {
            if (table.getKey().startsWith("@")) {
                settings.put(table.getKey().substring(1), (JSONObject) table.getValue());
                continue;
            }
            for (Object row : (JSONArray) table.getValue()) {
                DynamicObject obj = fromJson(Meta.entityType(table.getKey()), (JSONObject) row);
                put(table.getKey(), obj);
            }
        }
    }

    private DynamicObject fromJson(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    if (!(r instanceof JSONObject)) {
                        // 多选基础资料：直接给出被引用数据的主键
                        JSONObject ref = new JSONObject();
                        ref.put("fbasedataid", r);
                        ref.put("fbasedataid_id", r);
                        r = ref;
                    }
                    DynamicObject child = fromJson(((EntryProp) prop).getDynamicCollectionItemPropertyType(), (JSONObject) r);
                    if (child.getPkValue() == null) {
                        child.set("id", genId());
                    }
                    rows.add(child);
                }
            } else {
                obj.set(e.getKey(), convert(prop, v));
            }
        }
        return obj;
    }

    /** 把外部值转成字段类型的值。 */
    public static Object convert(IDataEntityProperty prop, Object v) {
        if (v == null) {
            return null;
        }
        if (prop instanceof DateTimeProp) {
            return toDate(v);
        }
        if (prop instanceof DecimalProp) {
            return "".equals(v) ? null : new BigDecimal(v.toString());
        }
        if (prop instanceof LongProp || prop instanceof BasedataProp) {
            return v instanceof Number || v.toString().matches("-?\\d+") ? Long.valueOf(v.toString()) : v;
        }
        if (prop instanceof IntegerProp) {
            return Integer.valueOf(v.toString());
        }
        if (prop instanceof BooleanProp) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (v instanceof Integer) {
            return prop == null ? Long.valueOf((Integer) v) : v.toString();
        }
        if (v instanceof BigDecimal && prop == null) {
            return v;
        }
        return prop == null ? v : v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** 数据文件中 "@名称" 的内容；没有时为空对象。 */
    public JSONObject setting(String name) {
        JSONObject value = settings.get(name);
        return value == null ? new JSONObject() : value;
    }

    /** 本次运行中按键共享的进程内资源，第一次取时创建。 */
    @SuppressWarnings("unchecked")
    public <T> T local(String key, java.util.function.Supplier<T> create) {
        return (T) locals.computeIfAbsent(key, k -> create.get());
    }

    public long genId() {
        return ids.incrementAndGet();
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk != null && pk.toString().matches("-?\\d+")) {
            return Long.valueOf(pk.toString());
        }
        return pk;
    }

    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        // 视图实体（元数据 kind entity 且 entity 指向另一实体）与所指实体共用一张表
        Meta meta = Meta.form(entity);
        String stored = meta != null && "entity".equals(meta.kind()) && meta.json.containsKey("entity") ? meta.entity() : entity;
        return tables.computeIfAbsent(stored, e -> new LinkedHashMap<>());
    }

    /** 写入一条数据（没有主键时分配一个），返回主键。 */
    public synchronized Object put(String entity, DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(key(obj.getPkValue()))) {
            obj.set("id", genId());
        }
        Object pk = key(obj.getPkValue());
        if (pk instanceof Long && (Long) pk > ids.get()) {
            ids.set((Long) pk);
        }
        table(entity).put(pk, copy(obj, true));
        return obj.getPkValue();
    }

    /** 按主键读一条数据的副本；没有时为 null。 */
    public synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject obj = entity == null ? null : table(entity).get(key(pk));
        return obj == null ? null : copy(obj, false);
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** 满足全部过滤条件的数据副本，按 orderBy（"字段 desc, 字段"）排序，top 小于 0 表示全部。 */
    public synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored, false);
            if (QFilter.testAll(filters, row, entity)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    /** 两个值的比较：数字按数值，日期按时间，其余按文本；null 最小。 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    /** 深拷贝；toStore 为真时基础资料字段只留主键。 */
    public static DynamicObject copy(DynamicObject src, boolean toStore) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = from instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                        ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(from.getDynamicObjectType(), copy);
                for (DynamicObject row : from) {
                    rows.add(copy(row, toStore));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toStore ? ((DynamicObject) v).getPkValue() : copy((DynamicObject) v, false);
            } else if (v instanceof Collection && !(v instanceof DynamicObjectCollection)) {
                v = new ArrayList<>((Collection<?>) v);
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }

    public synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    /** 事务开始时的存储副本（回滚点）。 */
    public synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> {
            LinkedHashMap<Object, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((pk, row) -> table.put(pk, copy(row, true)));
            copy.put(entity, table);
        });
        return copy;
    }

    /** 回滚到 snapshot 取得的回滚点。 */
    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot);
    }
}
