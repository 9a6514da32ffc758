// Stand-in of the platform type: a Boolean field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        super();
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }

    protected BooleanProp(String name, Class<?> type) {
        super(name, type);
    }
}
