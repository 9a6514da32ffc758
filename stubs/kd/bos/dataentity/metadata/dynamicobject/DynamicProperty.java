// Stand-in of the platform type: a named property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private Class<?> propertyType = Object.class;
    private IDataEntityType parent;
    private String alias;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }

    private int ordinal;

    /** 显示名称；字段属性另有设置，其余为属性名。 */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        // In this stub the display name is always the property name under zh_CN, unlike the
        // platform, where it carries the field caption set in the form metadata.
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** 属性在实体类型中的序号。 */
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
