// Stand-in of the platform type: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        state("mustInput", mustInput);
    }
}
