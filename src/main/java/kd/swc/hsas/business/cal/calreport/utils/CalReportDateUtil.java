/*
 * Turns the time between two dates into a localized hours, minutes and seconds text for
 * calculation reports.
 */
package kd.swc.hsas.business.cal.calreport.utils;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计算报告的时间显示
 */
public final class CalReportDateUtil {
    private CalReportDateUtil() {
    }

    /** 开始到结束的用时，如“1小时2分3秒”；缺少任一时间时为空文本。 */
    public static String getTimeStr(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        // Milliseconds are dropped by integer division, and an end before the start is clamped to
        // 0 seconds. Example: 3723 s gives 1 hour, 2 minutes and 3 seconds.
        long seconds = Math.max(0L, (end.getTime() - start.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        long secs = seconds % 60L;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(ResManager.loadKDString("小时", "CalReportDateUtil_0", "swc-hsas-business", new Object[0]));
        }
        // Minutes appear whenever hours do, even at zero: 3603 s gives "1小时0分3秒". Seconds always
        // appear, so 45 s gives just "45秒".
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append(ResManager.loadKDString("分", "CalReportDateUtil_1", "swc-hsas-business", new Object[0]));
        }
        sb.append(secs).append(ResManager.loadKDString("秒", "CalReportDateUtil_2", "swc-hsas-business", new Object[0]));
        return sb.toString();
    }
}
