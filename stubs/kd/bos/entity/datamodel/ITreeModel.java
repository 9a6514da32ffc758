// Stand-in of the platform type: the model of a tree list's tree (its root and the chosen node).
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    /** 选中的节点；没有选时为根节点。 */
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
