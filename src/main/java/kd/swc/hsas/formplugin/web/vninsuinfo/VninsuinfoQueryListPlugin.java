/*
 * Adds a filter that drops rows whose hsas_vninsuinfo.datastatus is "-1", on top of the parent
 * list's filters.
 */
package kd.swc.hsas.formplugin.web.vninsuinfo;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class VninsuinfoQueryListPlugin extends SWCDataBaseList{

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("hsas_vninsuinfo.datastatus", "!=", "-1"));
    }
}
