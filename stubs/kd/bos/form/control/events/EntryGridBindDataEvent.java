// Stand-in of the platform type: an entry grid has bound its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
