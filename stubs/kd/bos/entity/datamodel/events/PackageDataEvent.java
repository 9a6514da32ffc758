// Stand-in of the platform type: one list cell being formatted; the source is its column description.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
