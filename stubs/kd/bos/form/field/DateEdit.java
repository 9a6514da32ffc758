// Stand-in of the platform type: the edit control of a date field, with its allowed range.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date date) {
        state("minDate", date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    public void setMaxDate(Date date) {
        state("maxDate", date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
