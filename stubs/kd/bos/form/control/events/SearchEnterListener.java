// Stand-in of the platform type: listens for searches entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
