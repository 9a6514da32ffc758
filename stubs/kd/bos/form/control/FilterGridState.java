// Stand-in of the platform type: the client state of a filter grid (the condition the user built).
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    private final FilterCondition filterCondition;

    public FilterGridState(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
