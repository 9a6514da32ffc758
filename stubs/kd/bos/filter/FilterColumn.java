// Stand-in of the platform type: a field of a list's filter panel and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn extends kd.bos.form.control.Control {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    /** 默认值；null 为清除默认值。 */
    public void setDefaultValue(String value) {
        this.defaultValues = value == null ? new ArrayList<>() : new ArrayList<>(List.of(value));
    }
}
