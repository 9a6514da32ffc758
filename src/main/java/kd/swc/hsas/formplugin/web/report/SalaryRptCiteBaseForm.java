/*
 * Base plugin for person-based salary reports, hooked into the report form lifecycle. When the
 * form builds its report list control, a subclass may substitute its own. Before a query, the
 * person and salary file filters are checked, then the subclass adds display settings that reach
 * the query through its custom parameters. F7 filters on the filter panel can be narrowed to the
 * organizations the user may query.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 按人员查询的薪资报表的基类：可换用自己的报表列表控件，查询前校验人员条件，把显示设置放入查询参数，
 * 过滤面板的 F7 按报表的有权组织过滤。
 */
public abstract class SalaryRptCiteBaseForm extends AbstractReportFormPlugin {

    private static final String REPORT_LIST = "reportlistap";

    /** 查询权限项。 */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    private static final String APP_ID = "/UHMBBGZQ65X";

    /** 报表类型：报表标识与控制权限的实体。 */
    public static class RptTypeVo {
        private final String rptFormId;
        private final String permEntityNum;

        public RptTypeVo(String rptFormId, String permEntityNum) {
            this.rptFormId = rptFormId;
            this.permEntityNum = permEntityNum;
        }

        public String getRptFormId() {
            return rptFormId;
        }

        public String getPermEntityNum() {
            return permEntityNum;
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only the report list key is intercepted; a null from the subclass keeps the control
        // defined on the form.
        if (REPORT_LIST.equals(e.getKey())) {
            ReportList reportList = buildCustomerReport();
            if (reportList != null) {
                e.setControl(reportList);
            }
        }
    }

    /** 子类给出自己的报表列表控件；为 null 时用表单上的。 */
    protected ReportList buildCustomerReport() {
        return null;
    }

    /** 本报表的类型：权限控制在报表本身上。 */
    protected RptTypeVo getRptTypeVo() {
        // Both fields take the opened form's id; a subclass whose permissions live on another
        // entity overrides this.
        String formId = getView().getFormShowParameter().getFormId();
        return new RptTypeVo(formId, formId);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return originalVerifyQuery(queryParam, getView().getFormShowParameter());
    }

    /** 人员与薪资档案至少填一项。 */
    protected boolean originalVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam) {
        String person = queryParam.getFilter().getString("personfield");
        Object salaryFile = queryParam.getFilter().getValue("salaryfile");
        // A person text made only of separators and spaces, e.g. " ; ; ", becomes empty after the
        // semicolons are removed and the text is trimmed, so it counts as missing. The query fails
        // only when the salary file is also null.
        if ((person == null || person.replace(";", "").trim().isEmpty()) && salaryFile == null) {
            getView().showErrorNotification(ResManager.loadKDString("请填写人员或选择薪资档案。", "SalaryRptCiteBaseForm_0", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The parent's preparation runs first; the map is then filled by the subclass hook and
        // stored under the displayset key, replacing any earlier value there.
        super.beforeQuery(queryParam);
        Map<String, Object> displaySetMap = new HashMap<>(8);
        addDisplaySet(queryParam, displaySetMap);
        queryParam.getCustomParam().put("displayset", displaySetMap);
    }

    /** 子类加入自己的显示设置。 */
    protected void addDisplaySet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
    }

    /** 小计设置：过滤面板的“按人小计”。 */
    protected void addSubTotalSet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // Boolean.TRUE.equals turns a null or unset checkbox value into false.
        displaySetMap.put("subtotal", Boolean.TRUE.equals(getModel().getValue("issubtotal")));
    }

    /** F7 只列出用户在该权限实体上有查询权的组织的数据。 */
    protected void addOrgQFilter(String permEntity, BeforeFilterF7SelectEvent event) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(APP_ID, permEntity, PERM_ITEM_QUERY);
        // Users with rights on every organization get no filter; others see only rows whose org is
        // in their permitted set.
        if (!permOrgs.hasAllOrgPerm()) {
            event.addCustomQFilter(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
    }
}
