// Stand-in of the platform type: an entity type, its properties declared in the form metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        return pk != null ? pk : new DynamicProperty("id", Long.class);
    }

    @Override
    public String toString() {
        return name;
    }
}
