// Stand-in of the platform type: the edit control of a base-data field, opening an F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    /** 选择结果回填的字段，放在 F7 列表打开参数里。 */
    public static final String F7_FIELD = "host.f7field";

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    /** 字段上固定的 F7 过滤条件。 */
    private List<kd.bos.orm.query.QFilter> qFilters = new ArrayList<>();

    public void setQFilters(List<kd.bos.orm.query.QFilter> filters) {
        this.qFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    public List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }
    private final List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener) {
        if (!viewDetailListeners.contains(listener)) {
            viewDetailListeners.add(listener);
        }
    }

    /** 用户点开字段所引用数据的详情：监听者可取消并自己打开；未取消时以查看状态打开该数据。 */
    public void viewDetail(int row) {
        Object value = view.getModel().getValue(key, row);
        Object pk = value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
        if (pk == null) {
            return;
        }
        kd.bos.form.field.events.BeforeF7ViewDetailEvent event = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this, pk);
        for (java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> l : new ArrayList<>(viewDetailListeners)) {
            l.accept(event);
        }
        if (event.isCancel()) {
            return;
        }
        kd.bos.bill.BillShowParameter show = new kd.bos.bill.BillShowParameter();
        show.setFormId(((BasedataProp) view.getModel().getProperty(key)).getBaseEntityId());
        show.setPkId(pk);
        show.setStatus(kd.bos.bill.OperationStatus.VIEW);
        view.showForm(show);
    }

    /** 选择列表的固定过滤：每次打开 F7 都带上。 */
    private kd.bos.orm.query.QFilter qFilter;

    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** 用户点开 F7：监听者可加过滤或取消；未取消时打开被引用实体的选择列表。 */
    public void openF7(int row) {
        Object prop = view.getModel().getProperty(key);
        if (row >= 0 && prop instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) prop).getParent() instanceof kd.bos.entity.EntryType) {
            // 点开分录某行的 F7：该行成为当前行
            view.getModel().setEntryCurrentRowIndex(((kd.bos.entity.EntryType) ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) prop).getParent()).getName(), row);
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId(prop instanceof kd.bos.entity.property.MulBasedataProp
                ? ((kd.bos.entity.property.MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId());
        param.setLookUp(true);
        // 字段另指定的 F7 列表表单（元数据 f7forms：字段 -> 表单）
        String f7Form = view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).getMeta().map("f7forms").get(key) : null;
        if (f7Form != null) {
            param.setFormId(f7Form);
        }
        if (qFilter != null) {
            param.getListFilterParameter().getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, key, row, param);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        param.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        param.getListFilterParameter().getQFilters().addAll(qFilters);
        param.setCustomParam(F7_FIELD, key + ":" + row);
        param.setCloseCallBack(new CloseCallBack(BasedataEdit.class.getName(), key));
        view.showForm(param);
    }
}
