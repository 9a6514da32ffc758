/*
 * Creates export task ids and keeps each export's progress object in the hsas_export_task
 * application cache under its download task id.
 */
package kd.swc.hsas.common.utils;

import java.util.UUID;

import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 后台任务工具
 */
public final class TaskUtil {
    private TaskUtil() {
    }

    /** 新的导出任务标识：每次导出一个，进度与下载地址都挂在它下面。 */
    public static String getExportTaskID() {
        // This is the UUID text without its four hyphens, so the id is export_ followed by 32 hex
        // characters.
        return "export_" + UUID.randomUUID().toString().replace("-", "");
    }

    /** 导出进度所在的应用缓存区域。 */
    public static final String EXPORT_TASK_CACHE = "hsas_export_task";

    /** 记下导出任务的进度（总数、完成数、百分比），按下载任务标识存入应用缓存。 */
    public static void addTaskInfoToCache(CalTableExportProgressInfo progressInfo, int total, double progress, int complete, String downLoadTaskId) {
        // Locking the progress object keeps the three counts and the cache write together when
        // several threads report for the same export.
        synchronized (progressInfo) {
            progressInfo.setTotal(total);
            progressInfo.setProgress(progress);
            progressInfo.setComplete(complete);
            SWCAppCache.get(EXPORT_TASK_CACHE).put(downLoadTaskId, progressInfo);
        }
    }

    /** 导出任务的进度；没有时为 null。 */
    public static CalTableExportProgressInfo getTaskInfoFromCache(String downLoadTaskId) {
        return SWCAppCache.get(EXPORT_TASK_CACHE).get(downLoadTaskId, CalTableExportProgressInfo.class);
    }
}
