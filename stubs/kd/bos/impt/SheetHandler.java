// Stand-in of the platform type: receives the rows ExcelReader parses, one at a time.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** 一行：行号（从 0 起）与各列（从 0 起）的文本，空单元格不在其中。 */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
