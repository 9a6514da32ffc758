// Stand-in of the platform type: a combo field editor whose choices a plug-in can set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    /** 下拉可选项，显示为 值(名称)。 */
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + "(" + (item.getCaption() == null ? "" : item.getCaption().getLocaleValue()) + ")");
        }
        state("items", shown);
    }
}
