// Stand-in of the platform type: a multi-select base-data field; its rows hold fbasedataid (the record) and fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, rowType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType rowType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new LongProp("id"));
        type.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        type.addProperty(new LongProp("fbasedataid_id"));
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
