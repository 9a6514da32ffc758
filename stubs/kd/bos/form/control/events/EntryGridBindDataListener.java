// Stand-in of the platform type: listens for an entry grid binding its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent event);
}
