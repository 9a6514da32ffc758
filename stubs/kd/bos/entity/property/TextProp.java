// Stand-in of the platform type: a Text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super();
    }

    public TextProp(String name) {
        super(name, String.class);
    }

    protected TextProp(String name, Class<?> type) {
        super(name, type);
    }

    private int maxLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
