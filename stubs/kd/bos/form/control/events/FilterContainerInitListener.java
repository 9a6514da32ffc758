// Stand-in of the platform type: listens for the filter panel being built.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
