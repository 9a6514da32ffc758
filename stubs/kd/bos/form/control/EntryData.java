// Stand-in of the platform type: the rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    /** 表格各行的数据包。 */
    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
