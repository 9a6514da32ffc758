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

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** 用户点开 F7：监听者可加过滤或取消；未取消时打开被引用实体的选择列表。 */
    public void openF7(int row) {
        BasedataProp prop = (BasedataProp) view.getModel().getProperty(key);
        ListShowParameter param = new ListShowParameter();
        param.setFormId(prop.getBaseEntityId());
        param.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, key, row, param);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        param.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        param.setCustomParam(F7_FIELD, key + ":" + row);
        param.setCloseCallBack(new CloseCallBack(BasedataEdit.class.getName(), key));
        view.showForm(param);
    }
}
