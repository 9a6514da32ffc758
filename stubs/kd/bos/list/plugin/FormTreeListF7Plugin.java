// Stand-in of the platform type: the form picker of the development portal; opened on a cloud node ("nodeid") it lists the forms of that cloud's apps.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class FormTreeListF7Plugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Object nodeId = getView().getFormShowParameter().getCustomParam("nodeid");
        if (nodeId == null) {
            return;
        }
        List<String> appIds = new ArrayList<>();
        for (DynamicObject app : Store.get().query("bos_devportal_bizapp", new QFilter("bizcloud", "=", nodeId.toString()).toArray(), null, -1)) {
            appIds.add(app.getString("id"));
        }
        e.getQFilters().add(new QFilter("bizappid", "in", appIds));
    }
}
