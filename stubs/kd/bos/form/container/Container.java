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

    /** 运行时加入控件（界面元数据），记下加入的控件标识。 */
    public void addControls(List<java.util.Map<String, Object>> controls) {
        List<Object> keys = new ArrayList<>();
        for (java.util.Map<String, Object> control : controls) {
            keys.add(control.get("key"));
        }
        state("added", keys);
    }

    /** 运行时删去控件，记下删去的控件标识。 */
    public void deleteControls(String... keys) {
        state("deleted", java.util.Arrays.asList(keys));
    }
}
