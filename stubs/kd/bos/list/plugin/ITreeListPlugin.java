// Stand-in of the platform type: the events of a tree list's plug-in (the tree beside the list filters its rows).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;

public interface ITreeListPlugin extends IListPlugin {
    ITreeModel getTreeModel();

    default void initializeTree(EventObject e) {
    }

    default void initTreeToolbar(EventObject e) {
    }

    /** 按选中的树节点过滤列表。 */
    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
