/*
 * Configures the department monthly salary summary scheme: a tree of one department group followed
 * by the salary item group, the department group's columns as defaults, and a save check that
 * keeps at least one department column.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 部门月度工资汇总表的显示方案：按部门汇总，部门列不可少。
 */
public class SalaryDptReportSchemeHandler extends AbstractSalaryReportSchemeHandler {

    public SalaryDptReportSchemeHandler(IFormView view, AbstractRptDisplayPlugin plugin, SalaryRptService salaryRptService) {
        super(view, plugin, salaryRptService);
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        // The department group is added first, so it is listed above the salary item group.
        List<RptDisplayColumnEntity> tree = new ArrayList<>();
        tree.add(groupNode(SalaryRptService.GROUP_DIMENSION, ResManager.loadKDString("部门", "SalaryDptReportSchemeHandler_0", "swc-hsas-formplugin")));
        tree.add(salaryItemGroup());
        return tree;
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        return columnsOf(SalaryRptService.GROUP_DIMENSION);
    }

    @Override
    public boolean beforeDoSaveOperation() {
        if (!super.beforeDoSaveOperation()) {
            return false;
        }
        // Runs only after the parent's checks pass; zero department columns blocks the save with
        // an error, because the summary groups by department.
        if (countColumns(SalaryRptService.GROUP_DIMENSION) == 0) {
            view.showErrorNotification(ResManager.loadKDString("部门汇总表必须显示部门列。", "SalaryDptReportSchemeHandler_1", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }
}
