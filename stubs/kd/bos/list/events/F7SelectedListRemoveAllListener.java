// Stand-in of the platform type: listens for all items removed from the F7 selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveAllListener {
    void f7SelectedListRemoveAll(F7SelectedListRemoveEvent e);
}
