// Stand-in of the platform type: a decimal field at design time.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<java.math.BigDecimal> {
    private int precision;
    private int scale;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String describe() {
        return getClass().getSimpleName() + "(" + precision + "," + scale + ")";
    }
}
