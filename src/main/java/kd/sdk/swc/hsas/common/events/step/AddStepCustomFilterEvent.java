/*
 * Lets a filter plugin add conditions to the step list query of one calculation task.
 */
package kd.sdk.swc.hsas.common.events.step;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 算发薪向导步骤的自定义过滤事件：携带核算任务和步骤列表的过滤条件，插件加入的条件直接作用于该列表。
 */
public class AddStepCustomFilterEvent {
    private final Long calTaskId;
    /**
     * Holds the caller's own list and exposes no getter, so addFilter is the only way to change
     * it, and additions land in the caller's list.
     */
    private final List<QFilter> filters;

    public AddStepCustomFilterEvent(Long calTaskId, List<QFilter> filters) {
        this.calTaskId = calTaskId;
        this.filters = filters;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    /** 加入一个过滤条件到步骤列表。 */
    public void addFilter(QFilter filter) {
        filters.add(filter);
    }
}
