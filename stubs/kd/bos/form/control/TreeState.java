// Stand-in of the platform type: the client state of a tree control (the ticked nodes).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private final List<Map<String, Object>> selectedNodes;

    public TreeState(List<Map<String, Object>> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    /** 勾选的节点：每个含 id、parentid、text。 */
    public List<Map<String, Object>> getSelectedNodes() {
        return new ArrayList<>(selectedNodes);
    }
}
