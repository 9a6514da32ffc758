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
}
