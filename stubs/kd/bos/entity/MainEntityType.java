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
}
