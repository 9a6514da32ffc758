// Stand-in of the platform type: the messages of an import, by source row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    /** 给某行记一条消息。 */
    public ImportLog log(int rowIndex, String message) {
        ImportLog log = new ImportLog(message);
        logCache.computeIfAbsent(rowIndex, r -> new ArrayList<>()).add(log);
        return log;
    }

    private int total;
    private int failed;
    private List<int[]> delRows = new ArrayList<>();

    /** 处理了一行。 */
    public ImportLogger tick() {
        total++;
        return this;
    }

    /** 一行失败。 */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getTotal() {
        return total;
    }

    public int getFailed() {
        return failed;
    }

    /** 已导入、可从导入文件中删去的行：每项 {开始行, 结束行}。 */
    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows == null ? new ArrayList<>() : delRows;
    }

    /** 有失败消息的行数。 */
    public int getFailCount() {
        int count = 0;
        for (List<ImportLog> logs : logCache.values()) {
            if (logs.stream().anyMatch(l -> !l.isSuccess())) {
                count++;
            }
        }
        return count;
    }

    public static class ImportLog {
        private final String message;
        private boolean success = true;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }

        /** 标为失败。 */
        public ImportLog fail() {
            success = false;
            return this;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
