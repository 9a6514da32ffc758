// Stand-in of the maker's shared library: the rows and columns an HR export is about to write.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {
    private final List<List<Object>> listDataRows;
    private final List<KeyValue> fieldCaptions;
    private final ConcurrentHashMap<String, Object> customParams;

    public BeforeWriteDataEventArgs(List<List<Object>> listDataRows, List<KeyValue> fieldCaptions, ConcurrentHashMap<String, Object> customParams) {
        this.listDataRows = listDataRows;
        this.fieldCaptions = fieldCaptions;
        this.customParams = customParams;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }
}
