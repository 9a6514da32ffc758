// Stand-in of the platform type: the event before an F7 picker opens; filters and cancel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final int row;
    private final ListShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, String property, int row, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    /** 选择的字段属性（从发出事件的控件所在表单的模型取）。 */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        if (getSource() instanceof kd.bos.form.control.Control && ((kd.bos.form.control.Control) getSource()).getView() != null) {
            kd.bos.dataentity.metadata.IDataEntityProperty prop =
                    ((kd.bos.form.control.Control) getSource()).getView().getModel().getProperty(property);
            if (prop != null) {
                return prop;
            }
        }
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(property, Object.class);
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters.clear();
        customQFilters.addAll(filters);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
