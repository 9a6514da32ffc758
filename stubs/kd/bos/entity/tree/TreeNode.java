// Stand-in of the platform type: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** 文本，有子节点时带上子节点。 */
    @Override
    public String toString() {
        if (children == null || children.isEmpty()) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text).append('[');
        for (int i = 0; i < children.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(children.get(i));
        }
        return sb.append(']').toString();
    }

    /** 按 id 找本节点或下级节点；没有时为 null。 */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** 按 id 在 depth 层以内找节点；没有时为 null。 */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean isOpened;

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
