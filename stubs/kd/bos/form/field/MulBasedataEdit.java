// Stand-in of the platform type: the editor of a multi-select base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
