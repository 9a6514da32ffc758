// Stand-in of the maker's shared library: the row logs of an HR import; a row with a log is not imported.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {
    private final List<String> logs = new ArrayList<>();
    private final List<Integer> failedRows = new ArrayList<>();

    public synchronized void writeRowLog(String sheetName, int startIndex, int endIndex, int rowIndex, String message) {
        logs.add(sheetName + " row " + rowIndex + ": " + message);
        for (int i = startIndex; i <= endIndex; i++) {
            if (!failedRows.contains(i)) {
                failedRows.add(i);
            }
        }
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        writeRowLog(sheetName, startIndex, endIndex, startIndex, message);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** 该行是否已记错误。 */
    public synchronized boolean isFailed(int rowIndex) {
        return failedRows.contains(rowIndex);
    }
}
