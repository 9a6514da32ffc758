// Stand-in of the platform type: asks a tree list's plug-ins for the list filter of the chosen tree node.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final List<QFilter> filters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void addQFilter(QFilter filter) {
        filters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    /** 取消时不按节点过滤。 */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
