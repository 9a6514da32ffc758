// Stand-in of the platform type: a DateTime field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        super();
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }

    protected DateTimeProp(String name, Class<?> type) {
        super(name, type);
    }
}
