// Stand-in of the platform type: an F7 picker of the filter panel is about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    private String refEntityId;

    /** F7 所选的基础资料实体。 */
    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qfilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
