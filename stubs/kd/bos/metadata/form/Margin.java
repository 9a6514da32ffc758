// Stand-in of the platform type: the margins of a control's style.
package kd.bos.metadata.form;

public class Margin {
    private String top;
    private String left;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    @Override
    public String toString() {
        return (top == null ? "" : "top " + top) + (top != null && left != null ? " " : "") + (left == null ? "" : "left " + left);
    }

    private String bottom;
    private String right;

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
