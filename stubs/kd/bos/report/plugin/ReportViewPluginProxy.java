// Stand-in of the platform type: a report view's plug-in proxy; passes the list's cell formatting to the report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;

public class ReportViewPluginProxy extends FormViewPluginProxy {
    public ReportViewPluginProxy(FormView view) {
        super(view);
    }

    public void firePackageData(PackageDataEvent e) {
        view.fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).packageData(e);
            }
        });
    }
}
