// Stand-in of the platform type: base of tree list plug-ins; the tree control "treeview" beside the list, a click on a node refilters the list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements ITreeListPlugin, kd.bos.list.events.ListRowClickListener {
    /** 树控件的标识。 */
    public static final String TREE_VIEW = "treeview";

    private final ITreeModel treeModel = new ITreeModel() {
        private TreeNode root;
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
            TreeView tree = getControl(TREE_VIEW);
            if (tree != null) {
                tree.deleteAllNodes();
                tree.addNode(root);
            }
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId != null ? currentNodeId : root == null ? null : root.getId();
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    };

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(TREE_VIEW);
        if (tree != null) {
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    // 选中节点后按节点重新过滤列表
                    getTreeModel().setCurrentNodeId(evt.getNodeId());
                    ((IListView) getView()).refresh();
                }
            });
        }
    }

    /** 绑定数据前建树、建树的工具栏。 */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initializeTree(e);
        initTreeToolbar(e);
    }
}
