// Stand-in of the platform type: rows of values for a batch of new entry rows, one field a column.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** 一行的值，顺序同 addField。 */
    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        Object[] values = rows.get(row);
        return col >= 0 && col < values.length ? values[col] : null;
    }
}
