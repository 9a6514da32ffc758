// Stand-in of the platform type: a reference to a record of another entity (base data).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return kd.bos.host.Meta.entityType(baseEntityId);
    }
}
