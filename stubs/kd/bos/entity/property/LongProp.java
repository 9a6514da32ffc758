// Stand-in of the platform type: a Long field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super();
    }

    public LongProp(String name) {
        super(name, Long.class);
    }

    protected LongProp(String name, Class<?> type) {
        super(name, type);
    }
}
