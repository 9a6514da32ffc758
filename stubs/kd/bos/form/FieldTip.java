// Stand-in of the platform type: a tip shown at one field of a form.
package kd.bos.form;

public class FieldTip {
    private final String fieldKey;
    private final String tip;

    public FieldTip(String fieldKey, String tip) {
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }
}
