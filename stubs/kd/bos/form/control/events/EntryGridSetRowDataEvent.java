// Stand-in of the platform type: values written into grid rows in bulk (pasted cells): column -> (row, value) list.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public class EntryGridSetRowDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Tuple<Integer, Object>>> values;

    public EntryGridSetRowDataEvent(Object source, Map<String, List<Tuple<Integer, Object>>> values) {
        super(source);
        this.values = values;
    }

    /** 列标识 -> (行号, 值)；监听者可删改，剩下的随后写入。 */
    public Map<String, List<Tuple<Integer, Object>>> getValues() {
        return values;
    }
}
