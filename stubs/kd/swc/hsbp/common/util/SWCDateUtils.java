// Stand-in of the maker's shared library: date helpers.
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SWCDateUtils {
    private SWCDateUtils() {
    }

    /** 当月第一天 00:00:00。 */
    public static Date firstDayOfMonth(Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** 当月最后一天 00:00:00。 */
    public static Date lastDayOfMonth(Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
