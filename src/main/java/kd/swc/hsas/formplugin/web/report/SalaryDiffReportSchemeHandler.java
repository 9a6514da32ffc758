/*
 * Configures the display scheme for the salary difference report. The left tree holds an all-node
 * plus the dimension and salary item groups, and the default columns are the dimension group's.
 * Dimension rows get an extra flag, and a save is refused unless at least one salary item column
 * is chosen.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 工资差异表的显示方案：报表之下分维度与薪资项目两组，维度列标为对比维度；
 * 差异按薪资项目比较，至少要有一个薪资项目列。
 */
public class SalaryDiffReportSchemeHandler extends AbstractSalaryReportSchemeHandler {

    public SalaryDiffReportSchemeHandler(IFormView view, AbstractRptDisplayPlugin plugin, SalaryRptService salaryRptService) {
        super(view, plugin, salaryRptService);
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return dimensionAndItemTree(ResManager.loadKDString("全部", "SalaryDiffReportSchemeHandler_0", "swc-hsas-formplugin"),
                ResManager.loadKDString("维度", "SalaryDiffReportSchemeHandler_1", "swc-hsas-formplugin"));
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        return columnsOf(SalaryRptService.GROUP_DIMENSION);
    }

    /** 维度列为对比维度。 */
    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return dimensionFlag(rowData);
    }

    @Override
    public boolean beforeDoSaveOperation() {
        // The parent's checks run first; when they reject the save, no second notification is
        // shown here.
        if (!super.beforeDoSaveOperation()) {
            return false;
        }
        // Differences are computed per salary item, so a scheme with only dimension columns, e.g.
        // two dimension columns and zero item columns, is blocked before saving.
        if (countColumns(SalaryRptService.GROUP_SALARYITEM) == 0) {
            view.showErrorNotification(ResManager.loadKDString("差异表请至少选择一个薪资项目列。", "SalaryDiffReportSchemeHandler_2", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }
}
