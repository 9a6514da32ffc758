// Stand-in of the maker's shared library: one imported row, its values by entity (entity -> field -> value).
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    public ImportBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    /** 表格中的起始行号。 */
    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
