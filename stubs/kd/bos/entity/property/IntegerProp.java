// Stand-in of the platform type: a Integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        super();
    }

    public IntegerProp(String name) {
        super(name, Integer.class);
    }

    protected IntegerProp(String name, Class<?> type) {
        super(name, type);
    }
}
