/*
 * Defines the salary detail report's display scheme. Its left tree has two top-level groups, basic
 * information and then salary items, with no report root above them, and a new scheme's default
 * columns are all the basic-information fields.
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
 * 工资明细报表的显示方案：基本信息与薪资项目两组列，缺省为全部基本信息。
 */
public class SalaryDetailReportSchemeHandler extends AbstractSalaryReportSchemeHandler {

    public SalaryDetailReportSchemeHandler(IFormView view, AbstractRptDisplayPlugin plugin, SalaryRptService salaryRptService) {
        super(view, plugin, salaryRptService);
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        List<RptDisplayColumnEntity> tree = new ArrayList<>();
        tree.add(groupNode(SalaryRptService.GROUP_BASIC, ResManager.loadKDString("基本信息", "SalaryDetailReportSchemeHandler_0", "swc-hsas-formplugin")));
        tree.add(salaryItemGroup());
        return tree;
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        // The defaults are exactly the basic group's fields in service order, with no salary item.
        return columnsOf(SalaryRptService.GROUP_BASIC);
    }
}
