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

    /** 加一列并给出各行的值（第 i 个值属于第 i 行）。 */
    public void addField(String field, Object... values) {
        addField(field);
        int col = fields.size() - 1;
        for (int i = 0; i < values.length; i++) {
            Object[] row = i < rows.size() ? rows.get(i) : new Object[0];
            if (row.length <= col) {
                row = java.util.Arrays.copyOf(row, col + 1);
            }
            row[col] = values[i];
            if (i < rows.size()) {
                rows.set(i, row);
            } else {
                rows.add(row);
            }
        }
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

    /** 给第 row 行的 field 列赋值（列、行不存在时加上）。 */
    public void set(String field, Object value, int row) {
        int col = fields.indexOf(field);
        if (col < 0) {
            fields.add(field);
            col = fields.size() - 1;
        }
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        Object[] values = rows.get(row);
        if (values.length <= col) {
            values = java.util.Arrays.copyOf(values, fields.size());
        }
        values[col] = value;
        rows.set(row, values);
    }
}
