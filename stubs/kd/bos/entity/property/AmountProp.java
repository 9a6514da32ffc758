// Stand-in of the platform type: a Amount field property.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp() {
        super();
    }

    public AmountProp(String name) {
        super(name, java.math.BigDecimal.class);
    }

    protected AmountProp(String name, Class<?> type) {
        super(name, type);
    }
}
