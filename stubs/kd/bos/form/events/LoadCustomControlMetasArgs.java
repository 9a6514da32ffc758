// Stand-in of the platform type: plug-ins add client metadata of runtime controls while the form is built.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> items = new ArrayList<>();

    /** source 是表单的打开参数。 */
    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
