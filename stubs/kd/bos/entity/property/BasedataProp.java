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
        if (complexType != null) {
            return complexType;
        }
        return kd.bos.host.Meta.entityType(baseEntityId);
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType;
    private LongProp refIdProp;

    /** 被引用数据的类型；设定后 getComplexType 用它。 */
    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** 存被引用数据主键的属性（名为 字段_id）。 */
    public LongProp getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }
}
