// Stand-in of the platform type: names the plug-in and action id that receive a child form's close.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private String controllerClassName;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String controllerClassName, String actionId) {
        this.controllerClassName = controllerClassName;
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }
}
