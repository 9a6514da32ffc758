// Stand-in of the platform type: listens for an item removed from the F7 selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void f7SelectedListRemove(F7SelectedListRemoveEvent e);
}
