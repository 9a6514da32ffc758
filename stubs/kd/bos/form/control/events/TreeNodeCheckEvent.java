// Stand-in of the platform type: a tick or untick of a tree node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public boolean isChecked() {
        return checked;
    }
}
