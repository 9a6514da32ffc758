// Stand-in of the platform type: the event before an operation runs; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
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

    public ListSelectedRowCollection getListSelectedData() {
        return ((FormOperate) getSource()).getListSelectedData();
    }

    /** 改换本次操作的选中行。 */
    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        ((FormOperate) getSource()).setListSelectedData(listSelectedData);
    }
}
