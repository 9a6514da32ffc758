// Stand-in of the platform type: a filter grid on a form; the user's condition is kept with the view.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private static final String CACHE_PREFIX = "FilterGrid_";

    /** 条件可用的字段取自该实体。 */
    public void setEntityNumber(String entityNumber) {
        state("entity", entityNumber);
    }

    /** 把条件显示在表格里。 */
    public void SetValue(FilterCondition condition) {
        String json = JSON.toJSONString(condition == null ? new FilterCondition() : condition);
        view.getPageCache().put(CACHE_PREFIX + key, json);
        state("condition", json);
    }

    /** 用户在表格里写的条件（运行器：set 不适用，条件随 SetValue 或 userInput 写入）。 */
    public FilterGridState getFilterGridState() {
        String json = view.getPageCache().get(CACHE_PREFIX + key);
        return new FilterGridState(json == null ? new FilterCondition() : JSON.parseObject(json, FilterCondition.class));
    }

    /** 用户在表格里改写条件（JSON）。 */
    public void userInput(String json) {
        SetValue(JSON.parseObject(json, FilterCondition.class));
    }
}
