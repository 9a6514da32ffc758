// Stand-in of the platform type: a property bag typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;

    /** 序列化时类型只记名称，读回时按名称取元数据里的类型。 */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.defaultWriteObject();
        out.writeObject(type == null ? null : type.getName());
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        Object name = in.readObject();
        type = name == null ? new DynamicObjectType("dynamic") : kd.bos.host.Meta.entityType(name.toString());
    }

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** 存储中的原始值，基础资料引用为主键。 */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    /** 属性名不区分大小写：按实体类型上的属性名取值、赋值。 */
    private String canonicalName(String name) {
        if (name.indexOf('.') >= 0 || values.containsKey(name)) {
            return name;
        }
        IDataEntityProperty prop = type.getProperty(name);
        return prop == null ? name : prop.getName();
    }

    public Object get(String name) {
        name = canonicalName(name);
        IDataEntityProperty prop = type.getProperty(name);
        if (values.containsKey(name) || (prop != null && name.indexOf('.') < 0)) {
            Object v = values.get(name);
            if (prop instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                DynamicObject ref = Store.get().find(((BasedataProp) prop).getBaseEntityId(), v);
                if (ref != null) {
                    values.put(name, ref);
                    return ref;
                }
            }
            if (prop instanceof kd.bos.entity.property.BooleanProp && v == null) {
                // 复选框没有空值
                return Boolean.FALSE;
            }
            if (prop instanceof EntryProp && v == null) {
                DynamicObjectType rowType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = prop instanceof kd.bos.entity.property.MulBasedataProp
                        ? new MulBasedataDynamicObjectCollection(rowType, this) : new DynamicObjectCollection(rowType, this);
                values.put(name, rows);
                return rows;
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object raw = values.get(head);
            Object first = get(head);
            if (first instanceof DynamicObject) {
                return ((DynamicObject) first).get(rest);
            }
            if (first instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) first;
                return coll.isEmpty() ? null : coll.get(0).get(rest);
            }
            if ("id".equals(rest)) {
                return raw;
            }
        }
        // A name that is neither stored nor declared on the type gives null here, and set stores
        // any name, whereas the platform's DynamicObject throws for a property its type does not
        // declare.
        return null;
    }

    public void set(String name, Object value) {
        name = canonicalName(name);
        if (value instanceof DynamicObject && type.getProperty(name) instanceof EntryProp) {
            ((DynamicObject) value).setParent(this);
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null && values.containsKey(name) && type.getProperty(name) instanceof kd.bos.entity.property.DecimalProp) {
            // 小数字段被用户清空时为空值（从未赋值时按默认值 0）
            return null;
        }
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return Store.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        if (v == null && name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    /** 数据包的变更状态。 */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
