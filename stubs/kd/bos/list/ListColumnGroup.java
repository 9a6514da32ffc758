// Stand-in of the platform type: a group of list columns under one header.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {
    private LocaleString name;
    private String parentViewKey;
    private int visible;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentViewKey() {
        return parentViewKey;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    /** 各场景下是否可见的位标志。 */
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
