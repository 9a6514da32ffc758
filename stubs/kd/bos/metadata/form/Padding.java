// Stand-in of the platform type: the paddings of a control's style.
package kd.bos.metadata.form;

public class Padding {
    private String top;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
