// Stand-in of the platform type: the event before a form opens; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return getSource() instanceof kd.bos.form.FormShowParameter ? (kd.bos.form.FormShowParameter) getSource()
                : ((kd.bos.form.IFormView) getSource()).getFormShowParameter();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
