// Stand-in of the platform type: listens for clicks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
