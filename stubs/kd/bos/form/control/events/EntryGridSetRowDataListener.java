// Stand-in of the platform type: listens for values written into grid rows in bulk.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    void entryGridSetRowData(EntryGridSetRowDataEvent event);
}
