// Stand-in of the maker's shared library: the records an HR export has queried.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryDataEventArgs {
    private final List<DynamicObject> dataList;
    private ConcurrentHashMap<String, Object> customParams;

    public AfterQueryDataEventArgs(List<DynamicObject> dataList, ConcurrentHashMap<String, Object> customParams) {
        this.dataList = dataList;
        this.customParams = customParams;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }
}
