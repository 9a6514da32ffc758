// Stand-in of the platform type: a panel holding other controls; it can be collapsed.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** 面板里的控件。 */
    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        state("collapse", collapse);
    }
}
