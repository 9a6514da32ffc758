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
    /** 列表的列：元数据 columns，经插件 beforeCreateListColumns 调整。 */
    private List<kd.bos.list.IListColumn> columns;
    /** 插件换上的取数器；没有时直接查存储。 */
    private kd.bos.mvc.list.ListDataProvider provider;
    private boolean providerAsked;
    /** 过滤面板上各字段的条件：字段 -> 值。 */
    private final java.util.Map<String, List<Object>> panel = new java.util.LinkedHashMap<>();
    private ListSelectedRow currentRow;
    /** 取数器给出的数字格式；格式字段的属性带小数位数（大于 0）时按它显示。 */
    private kd.bos.entity.NumberFormatProvider numberFormat;

    protected AbstractListView(Meta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    @Override
    protected void loadData() {
    }

    /** 建列：元数据 columns 交各插件 beforeCreateListColumns 调整；每次取数前都建（插件可按界面上的值改列）。 */
    private void createColumns() {
        List<kd.bos.list.IListColumn> cols = new ArrayList<>();
        if (meta.json.getJSONArray("columns") != null) {
            for (String key : meta.json.getJSONArray("columns").toJavaList(String.class)) {
                cols.add(new kd.bos.list.ListColumn(key));
            }
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs colArgs = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, cols);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListColumns(colArgs);
            }
        });
        columns = colArgs.getListColumns();
    }

    /** 列表在界面绑定之后建过滤面板、取数（插件在 beforeBindData 中放到打开参数里的值此时可用）。 */
    @Override
    protected void bindData() {
        initFilterPanel();
        refresh();
    }

    /** 过滤面板：元数据 filters {"common": [...], "fast": [...]}；插件给的默认值成为初始条件。 */
    private void initFilterPanel() {
        com.alibaba.fastjson.JSONObject spec = meta.json.getJSONObject("filters");
        if (spec == null) {
            return;
        }
        List<kd.bos.filter.FilterColumn> common = new ArrayList<>();
        List<kd.bos.filter.FilterColumn> fast = new ArrayList<>();
        // 常用过滤列：下拉字段带 combos 里的选项，基础资料属性（带点的字段）为基础资料过滤列
        com.alibaba.fastjson.JSONObject combos = spec.getJSONObject("combos");
        for (String f : spec.getJSONArray("common") == null ? List.<String>of() : spec.getJSONArray("common").toJavaList(String.class)) {
            kd.bos.filter.CommonFilterColumn column = f.contains(".") ? new kd.bos.filter.CommonBaseDataFilterColumn(f)
                    : new kd.bos.filter.CommonFilterColumn(f);
            column.setComboItems(comboItems(combos, f));
            common.add(column);
        }
        List<kd.bos.filter.FilterColumn> scheme = new ArrayList<>();
        for (String f : spec.getJSONArray("scheme") == null ? List.<String>of() : spec.getJSONArray("scheme").toJavaList(String.class)) {
            kd.bos.filter.SchemeFilterColumn column = new kd.bos.filter.SchemeFilterColumn(f);
            column.setComboItems(comboItems(combos, f));
            scheme.add(column);
        }
        for (String f : spec.getJSONArray("fast") == null ? List.<String>of() : spec.getJSONArray("fast").toJavaList(String.class)) {
            fast.add(new kd.bos.filter.FilterColumn(f));
        }
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(this, common, fast);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterContainerInit(args);
            }
        });
        if (getControl(FILTER_CONTAINER) instanceof kd.bos.filter.FilterContainer) {
            ((kd.bos.filter.FilterContainer) getControl(FILTER_CONTAINER)).fireInit(
                    new kd.bos.form.control.events.FilterContainerInitEvent(getControl(FILTER_CONTAINER), common, scheme));
        }
        List<kd.bos.filter.FilterColumn> all = new ArrayList<>(common);
        all.addAll(fast);
        for (kd.bos.filter.FilterColumn c : all) {
            List<Object> values = new ArrayList<>(c.getDefaultValues());
            // 空的默认值即不预设条件
            values.removeIf(v -> v == null || "".equals(v.toString()));
            if (!values.isEmpty()) {
                panel.put(c.getFieldName(), values);
            }
        }
        state(FILTER_CONTAINER, "common", describe(common));
        if (!scheme.isEmpty()) {
            state(FILTER_CONTAINER, "scheme", describe(scheme));
        }
    }

    private static final String FILTER_CONTAINER = "filtercontainerap";

    private static List<kd.bos.form.field.ComboItem> comboItems(com.alibaba.fastjson.JSONObject combos, String field) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        if (combos != null && combos.getJSONArray(field) != null) {
            for (String v : combos.getJSONArray(field).toJavaList(String.class)) {
                items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(v), v));
            }
        }
        return items;
    }

    /** 过滤列的显示：字段[选项]=默认值。 */
    private static List<String> describe(List<kd.bos.filter.FilterColumn> columns) {
        List<String> out = new ArrayList<>();
        for (kd.bos.filter.FilterColumn c : columns) {
            List<kd.bos.form.field.ComboItem> items = c instanceof kd.bos.filter.CommonFilterColumn ? ((kd.bos.filter.CommonFilterColumn) c).getComboItems()
                    : c instanceof kd.bos.filter.SchemeFilterColumn ? ((kd.bos.filter.SchemeFilterColumn) c).getComboItems() : List.of();
            out.add(c.getFieldName() + (items.isEmpty() ? "" : items.toString()) + (c.getDefaultValues().isEmpty() ? "" : "=" + c.getDefaultValues()));
        }
        return out;
    }

    /** 用户在过滤面板给字段填值（无值为清除）并搜索；插件可在 filterContainerSearchClick 中拒绝。 */
    public void search(String field, List<Object> values) {
        java.util.Map<String, List<Object>> current = new java.util.LinkedHashMap<>();
        current.put("FieldName", new ArrayList<>(List.of(field)));
        current.put("Value", new ArrayList<>(values));
        java.util.Map<String, List<Object>> next = new java.util.LinkedHashMap<>(panel);
        if (values.isEmpty()) {
            next.remove(field);
        } else {
            next.put(field, new ArrayList<>(values));
        }
        List<java.util.Map<String, List<Object>>> custom = new ArrayList<>();
        next.forEach((f, v) -> {
            java.util.Map<String, List<Object>> one = new java.util.LinkedHashMap<>();
            one.put("FieldName", new ArrayList<>(List.of(f)));
            one.put("Value", new ArrayList<>(v));
            custom.add(one);
        });
        java.util.Map<String, Object> filterValues = new java.util.LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(this, current, filterValues);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterContainerSearchClick(args);
            }
        });
        panel.clear();
        panel.putAll(next);
        refresh();
    }

    /** 用户点开过滤面板字段的 F7。 */
    public void filterF7(String field) {
        openFilterF7(field, e -> fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }));
    }

    /** 用户点开列头过滤：插件在 filterColumnSetFilter 中限定可选值，显示该列所引用实体的可选数据。 */
    public void columnFilter(String field) {
        String[] path = field.split("\\.");
        String entity = getListEntityId();
        for (int i = 0; i < path.length - 1; i++) {
            Object prop = kd.bos.host.Meta.entityType(entity).getProperty(path[i]);
            if (prop instanceof kd.bos.entity.property.MulBasedataProp) {
                // 多选基础资料：列为 字段.fbasedataid.属性
                entity = ((kd.bos.entity.property.MulBasedataProp) prop).getBaseEntityId();
                i += "fbasedataid".equals(path[Math.min(i + 1, path.length - 1)]) && i + 1 < path.length - 1 ? 1 : 0;
                continue;
            }
            if (!(prop instanceof kd.bos.entity.property.BasedataProp)) {
                throw new IllegalArgumentException("column " + field + " of " + meta.id + " is not a base data column");
            }
            entity = ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId();
        }
        SetFilterEvent e = new SetFilterEvent(this);
        e.setFieldName(field);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterColumnSetFilter(e);
            }
        });
        List<String> choices = new ArrayList<>();
        for (DynamicObject row : Store.get().query(entity, e.getQFilters().toArray(new QFilter[0]), null, -1)) {
            choices.add(String.valueOf(row.get(path[path.length - 1])));
        }
        show("column filter " + field + ": " + choices);
    }

    public List<kd.bos.list.IListColumn> getColumns() {
        return columns == null ? new ArrayList<>() : columns;
    }

    /** 一行按列格式化后的值（各插件 packageData 可改写）。 */
    public String cells(DynamicObject row) {
        StringBuilder sb = new StringBuilder("{");
        List<Object> values = cellValues(row);
        for (int i = 0; i < values.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(getColumns().get(i).getListFieldKey()).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }

    /** 一行各列显示的值（引出时写入文件的也是它们）。 */
    public List<Object> cellValues(DynamicObject row) {
        if (packaged.containsKey(row)) {
            return packaged.get(row);
        }
        List<Object> values = new ArrayList<>();
        for (kd.bos.list.IListColumn col : getColumns()) {
            String fieldKey = col.getListFieldKey();
            Object v = row.get(fieldKey);
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.get("name") != null ? ref.get("name") : ref.getPkValue();
            } else if (v instanceof java.util.Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd").format(v);
            }
            if (numberFormat != null && (v == null || v instanceof java.math.BigDecimal)) {
                for (kd.bos.entity.datamodel.FmtField fmt : numberFormat.getFmtFields()) {
                    if (fmt.getFieldKey().equals(fieldKey) && fmt.getProperty() instanceof kd.bos.entity.property.DecimalProp
                            && ((kd.bos.entity.property.DecimalProp) fmt.getProperty()).getScale() > 0) {
                        v = numberFormat.format(fieldKey, v);
                        break;
                    }
                }
            }
            kd.bos.entity.list.column.AbstractColumnDesc desc = col.createColumnDesc();
            if (desc instanceof kd.bos.list.column.ListOperationColumnDesc) {
                // 操作列的值是本行的按钮（插件可逐行设可见性），显示可见按钮的名称
                v = ((kd.bos.list.column.ListOperationColumnDesc) desc).newRowItems();
            }
            kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(desc, row, v);
            fire(p -> {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).packageData(e);
                }
            });
            Object shown = e.getFormatValue();
            if (desc instanceof kd.bos.list.column.ListOperationColumnDesc && shown instanceof List) {
                StringBuilder buttons = new StringBuilder("[");
                for (Object item : (List<?>) shown) {
                    if (item instanceof kd.bos.form.operatecol.OperationColItem && ((kd.bos.form.operatecol.OperationColItem) item).isVisible()) {
                        buttons.append(buttons.length() > 1 ? "|" : "").append(item);
                    }
                }
                shown = buttons.append(']');
            }
            values.add(shown);
        }
        return values;
    }

    /** 列表取数的实体：元数据 listentity，否则表单实体。 */
    public String getListEntityId() {
        String entity = meta.json.getString("listentity");
        return entity == null ? getEntityId() : entity;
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
        // 列表主工具栏的按钮事件发给各列表插件
        if (control instanceof kd.bos.form.control.Toolbar && "toolbarap".equals(key)) {
            for (kd.bos.form.plugin.IFormPlugin p : plugins) {
                if (p instanceof kd.bos.form.control.events.ItemClickListener) {
                    ((kd.bos.form.control.Toolbar) control).addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
                }
            }
        }
        if (control == null && FILTER_CONTAINER.equals(key)) {
            return new kd.bos.filter.FilterContainer();
        }
        return control == null && BILLLIST.equals(key) ? new BillList() : control;
    }

    /** 重新取数：各插件的 setFilter 加上打开参数里的过滤条件。 */
    @Override
    public void refresh() {
        createColumns();
        SetFilterEvent e = new SetFilterEvent(this);
        panel.forEach((field, values) -> e.getQFilters().add(new QFilter(field, values.size() > 1 ? "in" : "=",
                values.size() > 1 ? new ArrayList<>(values) : values.get(0))));
        String orderBy = null;
        if (param instanceof ListShowParameter) {
            e.getQFilters().addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) param).getListFilterParameter().getOrderBy();
        }
        e.setOrderBy(orderBy);
        // 树形列表：选中的树节点给出的过滤
        fire(p -> {
            if (p instanceof kd.bos.list.plugin.ITreeListPlugin) {
                kd.bos.list.events.BuildTreeListFilterEvent tree = new kd.bos.list.events.BuildTreeListFilterEvent(this,
                        ((kd.bos.list.plugin.ITreeListPlugin) p).getTreeModel().getCurrentNodeId());
                ((kd.bos.list.plugin.ITreeListPlugin) p).buildTreeListFilter(tree);
                if (!tree.isCancel()) {
                    e.getQFilters().addAll(tree.getQFilters());
                }
            }
        });
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(e);
            }
        });
        filters.clear();
        filters.addAll(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (!providerAsked) {
            providerAsked = true;
            kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
            fire(p -> {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).beforeCreateListDataProvider(args);
                }
            });
            provider = args.getListDataProvider();
        }
        if (e.getOrderBy() == null && getControl(BILLLIST) instanceof BillList) {
            // 插件在列表控件上设的排序
            e.setOrderBy(((BillList) getControl(BILLLIST)).getOrderBy());
        }
        // 重新取数：表格换成新的各行，上次的合计行与单元格样式随之不再显示
        getStates().getOrDefault(BILLLIST, new java.util.HashMap<>()).keySet().removeAll(java.util.Arrays.asList("summary", "cellstyle"));
        if (provider != null) {
            provider.setQuery(getListEntityId(), filters.toArray(new QFilter[0]), e.getOrderBy());
            List<kd.bos.entity.datamodel.ListField> fields = new ArrayList<>();
            for (kd.bos.list.IListColumn col : getColumns()) {
                kd.bos.entity.datamodel.ListField field = new kd.bos.entity.datamodel.ListField();
                field.setKey(col.getKey());
                field.setListFieldKey(col.getListFieldKey());
                fields.add(field);
            }
            provider.setListFields(fields);
            // 一页取完（平台按页取数，页大小为正数）
            rows = new ArrayList<>(provider.getData(0, 10000));
            numberFormat = provider.getQueryResult() == null ? null : provider.getQueryResult().getNumberFormatProvider();
            if (!provider.getQueryBuilder().getSumFields().isEmpty() && getControl(BILLLIST) != null) {
                // 取数器给了合计字段：列表显示合计行
                state(BILLLIST, "summary", provider.getSummaryResults().toString());
            }
        } else {
            rows = Store.get().query(getListEntityId(), filters.toArray(new QFilter[0]), e.getOrderBy(), -1);
        }
        if (!getColumns().isEmpty()) {
            kd.bos.entity.datamodel.events.BeforePackageDataEvent pack = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this,
                    new kd.bos.dataentity.entity.DynamicObjectCollection(kd.bos.host.Meta.entityType(getListEntityId()), null, rows));
            fire(p -> {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).beforePackageData(pack);
                }
            });
        }
        // 取数时打包各行（packageData），界面显示打包后的值直到下次取数
        packaged.clear();
        rows.forEach(row -> packaged.put(row, cellValues(row)));
    }

    /** 上次取数时打包好的各行显示值。 */
    private final java.util.Map<DynamicObject, List<Object>> packaged = new java.util.IdentityHashMap<>();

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
        currentRow = null;
        selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setRowKey(indexOf(pk));
            // 所选行的编码与名称（列表行上有时）
            if (row.getRowKey() >= 0) {
                DynamicObject data = rows.get(row.getRowKey());
                if (data.getDynamicObjectType().getProperty("number") != null) {
                    row.setNumber(data.getString("number"));
                    row.setBillNo(data.getString("number"));
                }
                if (data.getDynamicObjectType().getProperty("name") != null) {
                    row.setName(data.getString("name"));
                }
            }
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

    /** 用户当前点中的行（超链接所在行）。 */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow != null ? currentRow : selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    @Override
    public Object getFocusRowPkId() {
        if (currentRow != null) {
            return currentRow.getPrimaryKeyValue();
        }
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
        currentRow = current;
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
            kd.bos.list.events.BeforeShowBillFormEvent before = new kd.bos.list.events.BeforeShowBillFormEvent(this, show);
            fire(p -> {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).beforeShowBill(before);
                }
            });
            if (before.isCancel()) {
                return;
            }
            showForm(show);
        }
    }

    /** 过滤面板上用户所填的条件：字段 -> 值。 */
    public java.util.Map<String, List<Object>> getFilterPanel() {
        return new java.util.LinkedHashMap<>(panel);
    }

    /** 列表表格的状态：第 1 页，每页为当前行数，勾选行的行号。 */
    public kd.bos.form.control.AbstractGrid.GridState getGridState() {
        int[] selectedIndexes = getSelectedRows().stream().mapToInt(r -> indexOf(r.getPrimaryKeyValue())).filter(i -> i >= 0).toArray();
        // The page is always 1 and the page size is the current row count, with a minimum of 1,
        // because this stub loads all rows as one page. The platform's grid reports the page the
        // user is on and its configured page size.
        return new kd.bos.form.control.AbstractGrid.GridState(1, Math.max(1, getRows().size()), Boolean.FALSE, 0, selectedIndexes);
    }
}
