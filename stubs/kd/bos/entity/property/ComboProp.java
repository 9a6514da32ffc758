// Stand-in of the platform type: a Combo field property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        super();
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    protected ComboProp(String name, Class<?> type) {
        super(name, type);
    }
}
