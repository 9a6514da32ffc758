// Stand-in of the platform type: a list field to be summed.
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private String listFieldKey;
    private int summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    private String fieldName;
    private kd.bos.dataentity.metadata.dynamicobject.DynamicProperty srcFieldProp;
    private String entityName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String toString() {
        return getListFieldKey();
    }
}
