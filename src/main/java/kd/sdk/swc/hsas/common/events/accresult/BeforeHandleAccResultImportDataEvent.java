/*
 * Mutable holder that passes import rows to extension plugins. The list it holds after the
 * callback returns can be read back through the getter.
 */
package kd.sdk.swc.hsas.common.events.accresult;

import java.util.List;
import java.util.Map;

/**
 * 累加结果导入数据处理前的事件：导入的各行（字段 -> 值）。
 */
public class BeforeHandleAccResultImportDataEvent {
    /**
     * Each map is one row keyed by field name. Both the constructor and the setter store the list
     * as given and do not copy it.
     */
    private List<Map<String, Object>> importDataList;

    public BeforeHandleAccResultImportDataEvent(List<Map<String, Object>> importDataList) {
        this.importDataList = importDataList;
    }

    public List<Map<String, Object>> getImportDataList() {
        return importDataList;
    }

    public void setImportDataList(List<Map<String, Object>> importDataList) {
        this.importDataList = importDataList;
    }
}
