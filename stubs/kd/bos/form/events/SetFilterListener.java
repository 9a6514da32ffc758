// Stand-in of the platform type: listens for the filters of an embedded list.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
