// Stand-in of the platform type: the description of a list column bound to a field, by its field key.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
