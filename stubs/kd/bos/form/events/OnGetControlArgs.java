// Stand-in of the platform type: a plug-in may hand the view its own control for a key.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
