// Stand-in of the maker's shared library: date helpers of proration.
package kd.swc.hsbp.business.proration;

import java.util.Calendar;
import java.util.Date;

public final class HandleProrationHelper {
    private HandleProrationHelper() {
    }

    /** 日期不变，时刻换成 time（HH:mm:ss）；date 为 null 时为 null。 */
    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        String[] parts = time.split(":");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        c.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
