// Stand-in of the platform type: a column of the filter panel's scheme filter, with its combo choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
