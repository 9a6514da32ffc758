// Stand-in of the platform type: the design-time description of a field's edit control.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.describe());
        }
        return map;
    }
}
