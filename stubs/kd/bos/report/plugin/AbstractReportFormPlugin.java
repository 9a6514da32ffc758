// Stand-in of the platform type: the base class of report form plug-ins (query checks and hooks around a report search).
package kd.bos.report.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /** 查询前校验过滤条件；返回 false 不查询。 */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** 过滤面板字段的 F7 打开前。 */
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
    }

    /** 报表列表格式化一个单元格。 */
    public void packageData(PackageDataEvent event) {
    }
}
