// Stand-in of the platform type: a column of the filter panel's common filter, with its combo choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    private String caption;
    private boolean mustInput;

    /** 过滤字段的标题。 */
    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return new kd.bos.dataentity.entity.LocaleString(caption == null ? getFieldName() : caption);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** 是否必录。 */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
