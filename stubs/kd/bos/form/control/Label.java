// Stand-in of the platform type: a label control.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String value) {
        state("text", value);
    }

    /** 不显示标签的提示。 */
    public void hideTips() {
        state("tips", false);
    }
}
