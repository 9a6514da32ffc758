// Stand-in of the platform type: one row of a filter condition: field, compare operator and values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** 比较符：=、!=、>、>=、<、<=、in、like、is null、is not null。 */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }
}
