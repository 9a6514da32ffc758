// Stand-in of the platform type: a custom client control; data sent to it is recorded for the user to see.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    /** 发给前端控件的数据。 */
    public void setData(Object data) {
        this.data = data;
        Object shown = data;
        if (data instanceof java.util.Map) {
            java.util.Map<Object, Object> copy = new java.util.TreeMap<>();
            ((java.util.Map<?, ?>) data).forEach((k, v) -> {
                if (!"date".equals(k)) {
                    copy.put(k, v);
                }
            });
            shown = copy;
        }
        state("data", shown);
    }

    public Object getData() {
        return data;
    }
}
