// Stand-in of the platform type: listens for row clicks on a list.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
