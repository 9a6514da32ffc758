// Stand-in of the platform type: listens to tab page switches.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
