// Stand-in of the platform type: the description of a list column when its cells are formatted.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String key;
    private final String fieldKey;

    public AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
