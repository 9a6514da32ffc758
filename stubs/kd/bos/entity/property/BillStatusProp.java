// Stand-in of the platform type: a BillStatus field property.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
        super();
    }

    public BillStatusProp(String name) {
        super(name, String.class);
    }

    protected BillStatusProp(String name, Class<?> type) {
        super(name, type);
    }
}
