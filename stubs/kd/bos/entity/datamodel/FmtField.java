// Stand-in of the platform type: a number field a list formats (its property gives the decimals).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField {
    private final IDataEntityProperty property;
    private final String fieldKey;
    private String controlFieldKey;

    public FmtField(IDataEntityProperty property, String fieldKey, String controlFieldKey) {
        this.property = property;
        this.fieldKey = fieldKey;
        this.controlFieldKey = controlFieldKey;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getControlFieldKey() {
        return controlFieldKey;
    }

    public void setControlFieldKey(String controlFieldKey) {
        this.controlFieldKey = controlFieldKey;
    }
}
