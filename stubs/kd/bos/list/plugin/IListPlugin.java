// Stand-in of the platform type: the events a list plug-in receives beside the form events.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
