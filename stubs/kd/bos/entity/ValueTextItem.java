// Stand-in of the platform type: a value with its display text.
package kd.bos.entity;

public class ValueTextItem implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String value;
    private String text;

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return value + "(" + text + ")";
    }
}
