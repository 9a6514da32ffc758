// Stand-in of the platform type: the view of a report form (kind "report"): the filter fields are its model; a search
// (operation "query" or "refresh") runs the report form plug-ins' checks and the list's query; "exportexcel" exports the list.
package kd.bos.mvc.report;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Meta;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;

public class ReportView extends FormView implements IReportView {
    private static final String LIST_KEY = "reportlistap";
    private static final int PAGE_SIZE = 50;
    private final ReportViewPluginProxy proxy = new ReportViewPluginProxy(this);

    public ReportView(Meta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class || type == ReportViewPluginProxy.class) {
            return (T) proxy;
        }
        return super.getService(type);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        if ("query".equals(operateKey) || "refresh".equals(operateKey)) {
            search();
            return null;
        }
        if (!"exportexcel".equals(operateKey)) {
            return super.invokeOperation(operateKey, option);
        }
        FormOperate op = new FormOperate(operateKey, "donothing", this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        ReportList list = getControl(LIST_KEY);
        download(list.exportExcel());
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    /** 用户点查询：过滤字段的值成为查询参数，插件校验、查询前处理，列表执行查询并显示第一页。 */
    public void search() {
        ReportQueryParam queryParam = new ReportQueryParam();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty prop : data.getDynamicObjectType().getProperties()) {
            Object value = data.get(prop.getName());
            queryParam.getFilter().addFilterItem(prop.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                return;
            }
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
            }
        });
        ReportCacheManager.getInstance().getCache().setReportQueryParam(getPageId(), queryParam);
        ReportList list = getControl(LIST_KEY);
        list.submitTask(queryParam);
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(queryParam);
            }
        });
        list.getVirtualData(0, PAGE_SIZE);
    }

    /** 用户点开过滤字段的 F7。 */
    public void filterF7(String field) {
        openFilterF7(field, e -> fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeF7Select(e);
            }
        }));
    }
}
