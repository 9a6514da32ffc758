// Stand-in of the maker's shared library: date parsing and formatting.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SWCDateTimeUtils {

    /** 按 yyyy-MM-dd 解析（更长的文本按 yyyy-MM-dd HH:mm:ss）。 */
    public static Date parseDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(text.trim());
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** yyyy-MM-dd。 */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** 按给定格式解析。 */
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** yyyy-MM-dd HH:mm:ss。 */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** 加减若干天。 */
    public static Date getOffsetDate(Date date, int days) {
        if (date == null) {
            return null;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 当天零点。 */
    public static Date getDateWithoutMinTs(Date date) {
        if (date == null) {
            return null;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 所在月的第一天 0 点。 */
    public static Date firstDayOfMonth(Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 所在月的最后一天 0 点。 */
    public static Date lastDayOfMonth(Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(firstDayOfMonth(date));
        c.add(java.util.Calendar.MONTH, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /** 日期的月份（1-12）。 */
    public static int getMonth(java.util.Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        return c.get(java.util.Calendar.MONTH) + 1;
    }

    /** 日期的年份。 */
    public static int getYear(java.util.Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        return c.get(java.util.Calendar.YEAR);
    }

    /** 加若干月。 */
    public static Date addMonth(Date date, int months) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.add(java.util.Calendar.MONTH, months);
        return c.getTime();
    }

    /** 加若干天。 */
    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 3600L * 1000L);
    }

    /** 加减年数；date 为 null 时为 null。 */
    public static Date addYear(Date date, int years) {
        if (date == null) {
            return null;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.add(java.util.Calendar.YEAR, years);
        return c.getTime();
    }

    /** 从开始时间到现在的耗时：X时X分X秒（不足一分钟时为 X秒）。 */
    public static String getConsumeTime(Date startTime) {
        long seconds = startTime == null ? 0L : Math.max(0L, (System.currentTimeMillis() - startTime.getTime()) / 1000);
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        return (h > 0 ? h + "时" : "") + (h > 0 || m > 0 ? m + "分" : "") + s + "秒";
    }
}
