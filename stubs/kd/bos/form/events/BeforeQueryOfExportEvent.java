// Stand-in of the platform type: a list export is about to query its rows; plug-ins may widen the select fields.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String selectFields;

    public BeforeQueryOfExportEvent(Object source, String selectFields) {
        super(source);
        this.selectFields = selectFields;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
