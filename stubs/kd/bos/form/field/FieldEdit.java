// Stand-in of the platform type: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : key;
    }

    public void setMustInput(boolean mustInput) {
        state("mustInput", mustInput);
    }

    private String fieldKey;
    private kd.bos.entity.datamodel.IDataModel model;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFlatField(boolean flatField) {
        state("flatField", flatField);
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.model = model;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return model != null ? model : view.getModel();
    }

    /** 光标移到（或移出）该字段。 */
    public void setFocus(boolean focus) {
        state("focus", focus);
    }
}
