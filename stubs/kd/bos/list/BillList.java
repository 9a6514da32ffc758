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
        return view instanceof IListView ? list().getSelectedRows() : embeddedSelected;
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void clearSelection() {
        if (!(view instanceof IListView)) {
            embeddedSelected.clear();
            state("selected", new java.util.ArrayList<>());
            return;
        }
        list().clearSelection();
    }

    /** 嵌在表单里的列表：取到的行、勾选的行、行点击监听。 */
    private java.util.List<kd.bos.dataentity.entity.DynamicObject> embeddedRows = new java.util.ArrayList<>();
    private final ListSelectedRowCollection embeddedSelected = new ListSelectedRowCollection();
    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** 程序勾选这些行（不触发行点击）。 */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        for (kd.bos.entity.datamodel.ListSelectedRow row : rows) {
            if (java.util.Arrays.stream(embeddedSelected.getPrimaryKeyValues()).noneMatch(pk -> java.util.Objects.equals(pk, row.getPrimaryKeyValue()))) {
                embeddedSelected.add(row);
            }
        }
        state("selected", java.util.Arrays.asList(embeddedSelected.getPrimaryKeyValues()));
    }

    /** 用户勾选行：勾选的行换成这些主键（须是列表上的行），随后发行点击事件。 */
    public void selectRows(java.util.List<Object> pks) {
        embeddedSelected.clear();
        for (kd.bos.dataentity.entity.DynamicObject row : embeddedRows) {
            if (pks.stream().anyMatch(pk -> kd.bos.host.Store.compare(pk, row.getPkValue()) == 0)) {
                embeddedSelected.add(new kd.bos.entity.datamodel.ListSelectedRow(row.getPkValue()));
            }
        }
        state("selected", java.util.Arrays.asList(embeddedSelected.getPrimaryKeyValues()));
        fireRowClick();
    }

    /** 取消勾选该行（主键文本）；客户端随后发来行点击事件。 */
    public void restoreSelection(String pk) {
        embeddedSelected.removeIf(row -> String.valueOf(row.getPrimaryKeyValue()).equals(pk));
        state("selected", java.util.Arrays.asList(embeddedSelected.getPrimaryKeyValues()));
        ((kd.bos.mvc.form.FormView) view).post(this::fireRowClick);
    }

    private void fireRowClick() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(embeddedSelected);
        for (kd.bos.list.events.ListRowClickListener l : new java.util.ArrayList<>(rowClickListeners)) {
            l.listRowClick(new kd.bos.list.events.ListRowClickEvent(this, rows));
        }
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
        embeddedRows = kd.bos.host.Store.get().query(getEntityId(), e.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]), e.getOrderBy(), -1);
        int count = embeddedRows.size();
        state("rows", count);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : embeddedRows) {
            shown.add(row.getPkValue() + (row.get("name") == null ? "" : "(" + row.get("name") + ")"));
        }
        state("shown", shown);
    }

    /** 列表取数用的实体类型。 */
    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.host.Meta.entityType(getEntityId());
    }

    /** 单元格样式：显示在控件状态上（行.字段:颜色）。 */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> cellStyles) {
        state("cellstyle", cellStyles.toString());
    }

    /** 宿主一页显示全部行：第 1 页，每页行数为当前行数，不滚动加载。 */
    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        int rows = view instanceof kd.bos.mvc.list.AbstractListView ? ((kd.bos.mvc.list.AbstractListView) view).getRows().size() : 0;
        return new kd.bos.form.control.AbstractGrid.GridState(1, rows, Boolean.FALSE, 0);
    }
}
