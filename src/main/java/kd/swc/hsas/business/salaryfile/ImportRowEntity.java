/*
 * Holds one record read from an import file: its start and end rows, the raw JSON values, and the
 * data packages produced per entity by validation. SalaryFileImportDataOperate uses the start row
 * to find logged errors and the entity package to decide whether the record is imported.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入文件中的一条记录：所在行（开始、结束）、原始值，以及校验后得到的各实体数据包。
 */
public class ImportRowEntity {
    private final int rowIndex;
    private final int endRowIndex;
    private final JSONObject data;
    /**
     * Keyed by entity name, with one package per entity.
     */
    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);

    public ImportRowEntity(int rowIndex, int endRowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.endRowIndex = endRowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** 校验后该实体的数据包；未通过校验时为 null。 */
    public DynamicObject getEntityDyobj(String entityName) {
        return entityDyobjs.get(entityName);
    }

    public void setEntityDyobj(String entityName, DynamicObject dyobj) {
        // Setting an entity again replaces its package. A null package reads the same as an unset
        // one.
        entityDyobjs.put(entityName, dyobj);
    }
}
