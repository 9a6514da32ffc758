// Stand-in of the platform type: listens for ticks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent e) {
    }
}
