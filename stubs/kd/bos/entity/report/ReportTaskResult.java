// Stand-in of the platform type: what a finished report query left for its list: the columns and the rows of the first batch.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 列：字段名（查询插件返回的行的属性）。 */
    private final List<String> columns = new ArrayList<>();
    private int rowCount;

    public List<String> getColumns() {
        return columns;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
