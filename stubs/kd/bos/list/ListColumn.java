// Stand-in of the platform type: a list column; its caption, key, field, order and whether it is fixed.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private int seq;
    private boolean fixed;
    private boolean columnOrder;
    private boolean columnFilter;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.key = listFieldKey;
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    private String textAlign;
    private kd.bos.form.container.Container parent;
    private String parentViewKey;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** 所在的列组。 */
    public kd.bos.form.container.Container getParent() {
        return parent;
    }

    public void setParent(kd.bos.form.container.Container parent) {
        this.parent = parent;
    }

    public String getParentViewKey() {
        return parentViewKey;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    /** 格式化单元格时的列描述。 */
    public AbstractColumnDesc createColumnDesc() {
        return new kd.bos.entity.list.column.ColumnDesc(key, listFieldKey);
    }

    @Override
    public String toString() {
        return listFieldKey + (fixed ? "(fixed)" : "");
    }

    private String fieldName;
    private int visible = 0b11111;
    private String foreColor;
    private String displayFormatString;
    private kd.bos.entity.Tips ctlTips;

    @Override
    public String getFieldName() {
        return fieldName != null ? fieldName : listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getForeColor() {
        return foreColor;
    }

    @Override
    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public kd.bos.entity.Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(kd.bos.entity.Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
