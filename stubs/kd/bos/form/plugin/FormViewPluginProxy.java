// Stand-in of the platform type: the view's service that passes events on to its plug-ins.
package kd.bos.form.plugin;

import kd.bos.mvc.form.FormView;

public class FormViewPluginProxy {
    protected final FormView view;

    public FormViewPluginProxy(FormView view) {
        this.view = view;
    }
}
