// Stand-in of the platform type: a date field at design time.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<java.util.Date> {
}
