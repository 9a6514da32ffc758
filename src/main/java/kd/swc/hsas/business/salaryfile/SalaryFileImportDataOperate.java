/*
 * Shared steps for salary file imports. filterImportableData keeps the records that passed
 * validation for the main entity and have no logged error at their start row. log appends an error
 * to a row, creating the row's entry in the logger when it has none. The two work together through
 * the logger's log cache.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;

/**
 * 薪资档案类导入的公共处理
 */
public final class SalaryFileImportDataOperate {

    private SalaryFileImportDataOperate() {
    }

    /**
     * 可导入的记录：已得到该实体的数据包，且所在行没有记过错误。
     */
    public static List<ImportRowEntity> filterImportableData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
            ImportLogger logger) {
        List<ImportRowEntity> result = new ArrayList<>(rowInfos.size());
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        for (ImportRowEntity row : rowInfos) {
            List<ImportLogger.ImportLog> logs = logCache.get(row.getRowIndex());
            // A record needs a package under the main entity name and no log list, or an empty
            // one, at its start row.
            if (row.getEntityDyobj(mainEntityType.getName()) != null && (logs == null || logs.isEmpty())) {
                result.add(row);
            }
        }
        return result;
    }

    /** 给某行记一条错误：该行已有消息时追加，否则新记一条失败。 */
    public static void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // Locking on the logger keeps two threads from both creating a new entry for the same row.
        synchronized (logger) {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            if (logCache.get(rowIndex) != null) {
                // The appended log is marked as failed, like the one logger.log creates.
                logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg).fail());
            } else {
                logger.log(rowIndex, errorMsg).fail();
            }
        }
    }
}
