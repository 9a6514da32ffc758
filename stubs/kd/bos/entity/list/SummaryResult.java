// Stand-in of the platform type: the total of one list column.
package kd.bos.entity.list;

public class SummaryResult {
    private String fieldName;
    private Object value;

    public SummaryResult() {
    }

    public SummaryResult(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return fieldName + "=" + value;
    }
}
