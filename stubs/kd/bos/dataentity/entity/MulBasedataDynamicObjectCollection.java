// Stand-in of the platform type: the rows of a multi-select base-data field.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
        super();
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }
}
