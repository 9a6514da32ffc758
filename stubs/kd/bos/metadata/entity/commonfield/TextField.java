// Stand-in of the platform type: a text field at design time.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {
    private int maxLength = 255;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public String describe() {
        return "TextField(" + maxLength + ")";
    }
}
