// Stand-in of the platform type: the main entity type of a form.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** 主实体与各分录的类型，按名称。 */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), ((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
        return all;
    }

    /** 按名称找属性，分录中的字段也能找到。 */
    public IDataEntityProperty findProperty(String name) {
        for (DynamicObjectType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** 显示名称：元数据的 caption。 */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        kd.bos.host.Meta meta = kd.bos.host.Meta.form(getName());
        return new kd.bos.dataentity.entity.LocaleString(meta == null ? getName() : meta.caption());
    }

    /** 同名同属性的新类型；之后加的属性不影响原类型。 */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        for (IDataEntityProperty p : getProperties()) {
            copy.getProperties().add(p instanceof kd.bos.entity.property.ComboProp ? ((kd.bos.entity.property.ComboProp) p).copy() : p);
        }
        return copy;
    }

    /** 运行时加一个简单属性（同名的先去掉）。 */
    public void registerSimpleProperty(IDataEntityProperty property) {
        IDataEntityProperty old = getProperty(property.getName());
        if (old != null) {
            getProperties().remove(old);
        }
        addProperty(property);
    }

    /** 主业务组织字段：元数据 mainorg 里声明的字段标识；没有时为空。 */
    public String getMainOrg() {
        kd.bos.host.Meta meta = kd.bos.host.Meta.form(getName());
        return meta == null ? null : meta.json.getString("mainorg");
    }

    /** 权限控制方式：发布该实体的应用取元数据 publishapps（应用 id）。 */
    public PermissionControlType getPermissionControlType() {
        kd.bos.host.Meta meta = kd.bos.host.Meta.form(getName());
        return new PermissionControlType(meta == null || meta.json.getJSONArray("publishapps") == null ? null
                : meta.json.getJSONArray("publishapps").toJavaList(String.class));
    }

    /** 全部字段（含分录中的），按标识。 */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicObjectType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    fields.put(p.getName(), p);
                }
            }
        }
        return fields;
    }
}
