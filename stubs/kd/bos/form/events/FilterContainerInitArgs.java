// Stand-in of the platform type: the filter panel's columns when it is first built.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    /** 过滤面板初始化事件：即本参数（列集合在此）。 */
    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
