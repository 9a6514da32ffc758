// Stand-in of the platform type: the edit control of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
