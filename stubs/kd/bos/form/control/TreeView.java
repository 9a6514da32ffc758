// Stand-in of the platform type: a tree control; its nodes are recorded for the user to see.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        state("nodes", new ArrayList<>(nodes));
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        state("nodes", new ArrayList<>(nodes));
    }

    public void deleteAllNodes() {
        nodes.clear();
        state("nodes", new ArrayList<>(nodes));
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    private final List<kd.bos.form.control.events.TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<java.util.Map<String, Object>> checked = new ArrayList<>();

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** 是否可多选（勾选）。 */
    public void setMulti(boolean multi) {
        state("multi", multi);
    }

    /** 勾选这些节点。 */
    public void checkNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            checked.add(nodeMap(node));
        }
        state("checked", checked.stream().map(m -> m.get("id")).collect(java.util.stream.Collectors.toList()));
    }

    public TreeState getTreeState() {
        return new TreeState(checked);
    }

    private static java.util.Map<String, Object> nodeMap(TreeNode node) {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }

    /** 找节点（含下级）；没有时为 null。 */
    public TreeNode findNode(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** 用户点击节点：多选时为勾选（treeNodeCheck），否则为 treeNodeClick。 */
    public void clickNode(String id) {
        TreeNode node = findNode(id);
        if (node == null) {
            throw new IllegalArgumentException("no node " + id + " in " + key);
        }
        state("focus", id);
        if (Boolean.TRUE.equals(((kd.bos.mvc.form.FormView) view).getState(key, "multi"))) {
            checked.add(nodeMap(node));
            for (kd.bos.form.control.events.TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
                l.treeNodeCheck(new kd.bos.form.control.events.TreeNodeCheckEvent(this, id, true));
            }
            return;
        }
        for (kd.bos.form.control.events.TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(this, node.getParentid(), id));
        }
    }
}
