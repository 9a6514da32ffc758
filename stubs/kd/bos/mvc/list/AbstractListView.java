// Stand-in of the platform type: the host's view of a list; rows come from the store through the plug-ins' filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public abstract class AbstractListView extends FormView implements IListView {
    public static final String BILLLIST = "billlistap";

    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<QFilter> filters = new ArrayList<>();

    protected AbstractListView(Meta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    @Override
    protected void loadData() {
        refresh();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    @Override
    protected Control createControl(String key) {
        Control control = super.createControl(key);
        return control == null && BILLLIST.equals(key) ? new BillList() : control;
    }

    /** 重新取数：各插件的 setFilter 加上打开参数里的过滤条件。 */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        String orderBy = null;
        if (param instanceof ListShowParameter) {
            e.getQFilters().addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) param).getListFilterParameter().getOrderBy();
        }
        e.setOrderBy(orderBy);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(e);
            }
        });
        filters.clear();
        filters.addAll(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        rows = Store.get().query(getEntityId(), filters.toArray(new QFilter[0]), e.getOrderBy(), -1);
    }

    @Override
    public String getBillFormId() {
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null) {
            return ((ListShowParameter) param).getBillFormId();
        }
        String billForm = meta.json.getString("billform");
        return billForm == null ? getEntityId() : billForm;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** 用户勾选行（按主键）。 */
    public void select(List<Object> pks) {
        selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setRowKey(indexOf(pk));
            selected.add(row);
        }
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (Store.compare(rows.get(i).getPkValue(), pk) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1).getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        selected = new ListSelectedRowCollection();
    }

    /** 用户点击第 row 行（从 0 起）的超链接；未被取消时打开该行的单据。 */
    public void link(String field, int row) {
        DynamicObject data = rows.get(row);
        ListSelectedRow current = new ListSelectedRow(data.getPkValue());
        current.setRowKey(row);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(getControl(BILLLIST), field, row, current);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter show = new BillShowParameter();
            show.setFormId(getBillFormId());
            show.setPkId(data.getPkValue());
            show.setStatus(OperationStatus.VIEW);
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(show);
        }
    }
}
