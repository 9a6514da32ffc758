package kd.swc.hsas.common.utils;

import java.util.UUID;

/**
 * 后台任务工具
 */
public final class TaskUtil {
    private TaskUtil() {
    }

    /** 新的导出任务标识：每次导出一个，进度与下载地址都挂在它下面。 */
    public static String getExportTaskID() {
        return "export_" + UUID.randomUUID().toString().replace("-", "");
    }
}
