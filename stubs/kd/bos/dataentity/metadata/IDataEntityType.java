// Stand-in of the platform type: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    /** 该类型的一个新数据包。 */
    default Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) this);
    }
}
