// Stand-in of the platform type: the list control; it reads and acts on its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private String entityId;
    private String billFormId;
    private String orderBy;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    private IListView list() {
        return (IListView) view;
    }

    public String getBillFormId() {
        return billFormId != null ? billFormId : list().getBillFormId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId != null ? entityId : view.getEntityId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** 嵌在表单里的列表的过滤参数。 */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        if (!setFilterListeners.contains(listener)) {
            setFilterListeners.add(listener);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    /** 列表视图里刷新视图；嵌在表单里时按过滤参数和监听者的条件取数，行数记在控件状态上。 */
    public void refresh() {
        if (view instanceof IListView) {
            list().refresh();
            return;
        }
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(this);
        e.getQFilters().addAll(filterParameter.getQFilters());
        e.setOrderBy(orderBy);
        for (kd.bos.form.events.SetFilterListener l : new java.util.ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        e.getQFilters().addAll(e.getCustomQFilters());
        int count = kd.bos.host.Store.get().query(getEntityId(), e.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]), e.getOrderBy(), -1).size();
        state("rows", count);
    }

    /** 列表取数用的实体类型。 */
    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.host.Meta.entityType(getEntityId());
    }
}
