// Stand-in of the platform type: a control of a view; its states are recorded on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** 用户点击：先 beforeClick（可取消），再 click；返回是否点下。 */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
        return true;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }

    /** 记下控件的一项状态，运行器打印给用户看。 */
    protected void state(String name, Object value) {
        ((kd.bos.mvc.form.FormView) view).state(key, name, value);
    }
}
