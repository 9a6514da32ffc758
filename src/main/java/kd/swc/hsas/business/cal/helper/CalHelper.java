package kd.swc.hsas.business.cal.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 核算的公共工具
 */
public final class CalHelper {
    private static final Log LOGGER = LogFactory.getLog(CalHelper.class);

    private CalHelper() {
    }

    /** 记一行信息日志：说明加上对象的 JSON 文本。 */
    public static void printLog(String message, Object obj) {
        LOGGER.info(message + (obj instanceof String ? obj : JSON.toJSONString(obj)));
    }

    private static final java.util.concurrent.atomic.AtomicInteger REPORT_SEQ = new java.util.concurrent.atomic.AtomicInteger();

    /** 报告编号：BG + 当前时间（到秒）+ 三位流水号。 */
    public static String getReportNum() {
        return "BG" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())
            + String.format("%03d", REPORT_SEQ.incrementAndGet() % 1000);
    }
}
