// Stand-in of the platform type: an entity type read from the form metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }
}
