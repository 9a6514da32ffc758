// Stand-in of the platform type: the host's view of a bill or base-data form.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(Meta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    private kd.bos.bill.BillOperationStatus billStatus;

    @Override
    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        this.billStatus = status;
        show("bill status: " + status);
    }

    @Override
    public kd.bos.bill.BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public BillShowParameter getFormShowParameter() {
        return (BillShowParameter) param;
    }

    /** 有主键时从存储读出数据包，否则新建。 */
    @Override
    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        Object copyFrom = param.getCustomParam("copyfrom");
        if ((pk == null || Store.compare(pk, copyFrom) == 0) && copyFrom != null && Store.get().find(getEntityId(), copyFrom) != null) {
            // 复制：源数据去掉主键、分录行换新主键后作为新数据；打开参数的 pkId 为源单据
            DynamicObject copy = Store.get().find(getEntityId(), copyFrom);
            copy.set("id", 0L);
            newEntryIds(copy);
            getFormShowParameter().setPkId(copyFrom);
            // 元数据 nocopy：不复制的字段，取新数据的缺省值（defaults）或清空
            if (meta.json.getJSONArray("nocopy") != null) {
                com.alibaba.fastjson.JSONObject defaults = meta.json.getJSONObject("defaults");
                for (String field : meta.json.getJSONArray("nocopy").toJavaList(String.class)) {
                    Object value = defaults == null ? null : defaults.get(field);
                    copy.set(field, value == null ? null : Store.convert(copy.getDynamicObjectType().getProperty(field), value));
                }
            }
            model.setDataEntity(copy);
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            fire(p -> p.afterCopyData(new EventObject(this)));
            model.setDataChanged(false);
            return;
        }
        if (pk == null) {
            super.loadData();
            newPk();
            return;
        }
        DynamicObject data = Store.get().find(getEntityId(), pk);
        if (data == null) {
            showErrorNotification("数据不存在或已被删除：" + pk);
            super.loadData();
            newPk();
            return;
        }
        model.setDataEntity(data);
        if (getStatus() == OperationStatus.ADDNEW) {
            setStatus(OperationStatus.EDIT);
        }
        fire(p -> p.afterLoadData(new EventObject(this)));
        model.setDataChanged(false);
    }

    /** 刷新：从存储重读当前数据，如打开时触发 afterLoadData 并重新绑定界面，之后数据未改。 */
    public void reload() {
        DynamicObject data = Store.get().find(getEntityId(), model.getDataEntity().getPkValue());
        if (data == null) {
            return;
        }
        model.setDataEntity(data);
        fire(p -> p.afterLoadData(new EventObject(this)));
        bindView();
        model.setDataChanged(false);
    }

    /** 复制的数据的各分录行（含子分录）取新主键；树形分录行的上级行（pid）随之换成新主键。 */
    private static void newEntryIds(DynamicObject data) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : data.getDynamicObjectType().getProperties()) {
            if (prop instanceof kd.bos.entity.property.EntryProp && !(prop instanceof kd.bos.entity.property.MulBasedataProp)) {
                java.util.Map<Object, Long> ids = new java.util.HashMap<>();
                for (DynamicObject row : data.getDynamicObjectCollection(prop.getName())) {
                    ids.put(row.getPkValue(), Store.get().genId());
                    row.set("id", ids.get(row.getPkValue()));
                    newEntryIds(row);
                }
                for (DynamicObject row : data.getDynamicObjectCollection(prop.getName())) {
                    if (row.getDynamicObjectType().getProperty("pid") != null && ids.containsKey(row.get("pid"))) {
                        row.set("pid", ids.get(row.get("pid")));
                    }
                }
            }
        }
    }

    /** 新单据的主键为 0（保存时分配）。 */
    private void newPk() {
        if (model.getDataEntity().getPkValue() == null) {
            model.getDataEntity().set("id", 0L);
        }
    }
}
