// Stand-in of the platform type: the user answered a confirm box.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final kd.bos.form.MessageBoxResult result;
    private String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, kd.bos.form.MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public kd.bos.form.MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    public void setCustomVaule(String customVaule) {
        this.customVaule = customVaule;
    }
}
