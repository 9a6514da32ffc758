// Stand-in of the platform type: the list asks its plug-ins for filters before it loads rows.
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();
    private String orderBy;
    private String fieldName;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        customQFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** 列头过滤时：该列的字段。 */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
