// Stand-in of the platform type: a number cell and the decimals it is written with.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberPrecision {
    private final BigDecimal value;
    private int precision;

    public NumberPrecision(BigDecimal value, int precision) {
        this.value = value;
        this.precision = precision;
    }

    public BigDecimal getValue() {
        return value;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /** 按精度四舍五入后的值。 */
    public BigDecimal getScaledValue() {
        return value == null ? null : value.setScale(precision, RoundingMode.HALF_UP);
    }

    @Override
    public String toString() {
        return value == null ? "" : getScaledValue().toPlainString();
    }
}
