// Stand-in of the platform type: one imported record, the source rows it came from and its field values.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
