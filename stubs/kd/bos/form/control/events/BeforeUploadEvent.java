// Stand-in of the platform type: files are about to be uploaded; each attachment is a map (name, size, url ...).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> attachInfos;
    private boolean cancel;

    public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
        super(source);
        this.attachInfos = attachInfos;
    }

    public List<Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
