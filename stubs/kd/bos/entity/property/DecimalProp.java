// Stand-in of the platform type: a Decimal field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        super();
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }

    protected DecimalProp(String name, Class<?> type) {
        super(name, type);
    }

    private int scale;
    private boolean enableNull;
    private boolean zeroShow;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    private int precision;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    private kd.bos.entity.SummaryToField summaryToField;

    /** 列表合计方式。 */
    public kd.bos.entity.SummaryToField getSummaryToField() {
        return summaryToField;
    }

    public void setSummaryToField(kd.bos.entity.SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }
}
