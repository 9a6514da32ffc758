// Stand-in of the platform type: a Date field property.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp() {
        super();
    }

    public DateProp(String name) {
        super(name, java.util.Date.class);
    }

    protected DateProp(String name, Class<?> type) {
        super(name, type);
    }
}
