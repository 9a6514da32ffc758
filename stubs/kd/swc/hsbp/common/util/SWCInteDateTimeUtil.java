// Stand-in of the maker's shared library: date-time text in the user's time zone (the host's zone).
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class SWCInteDateTimeUtil {
    private SWCInteDateTimeUtil() {
    }

    /** yyyy-MM-dd HH:mm:ss，用户时区；null 为空文本。 */
    public static String formatTimeWithUserZone(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }
}
