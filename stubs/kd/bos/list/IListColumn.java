// Stand-in of the platform type: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String key);

    String getKey();

    int getSeq();

    void setSeq(int seq);

    void setFixed(boolean fixed);

    boolean isFixed();

    /** 列绑定的字段名；缺省同列表字段。 */
    default String getFieldName() {
        return getListFieldKey();
    }

    /** 各场景下是否可见的位标志，0 为隐藏。 */
    default void setVisible(int visible) {
    }

    /** 列的字体颜色。 */
    default void setForeColor(String foreColor) {
    }

    /** 格式化单元格时的列描述。 */
    default kd.bos.entity.list.column.AbstractColumnDesc createColumnDesc() {
        return new kd.bos.entity.list.column.ColumnDesc(getKey(), getListFieldKey());
    }
}
