/*
 * Configures the salary summary report scheme: an all-node tree with dimension and salary item
 * groups, only the first dimension column as default, and a flag on dimension rows. A save asks
 * for confirmation when no dimension column is chosen.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 工资汇总表的显示方案：报表之下分维度与薪资项目两组，维度列标为汇总维度；
 * 没有维度列时全部数据汇总为一行，保存前先请用户确认。
 */
public class SalarySummaryReportSchemeHandler extends AbstractSalaryReportSchemeHandler {

    public SalarySummaryReportSchemeHandler(IFormView view, AbstractRptDisplayPlugin plugin, SalaryRptService salaryRptService) {
        super(view, plugin, salaryRptService);
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return dimensionAndItemTree(ResManager.loadKDString("全部", "SalarySummaryReportSchemeHandler_0", "swc-hsas-formplugin"),
                ResManager.loadKDString("维度", "SalarySummaryReportSchemeHandler_1", "swc-hsas-formplugin"));
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        List<RptDisplayColumnEntity> columns = columnsOf(SalaryRptService.GROUP_DIMENSION);
        // subList on an empty list would throw, so an empty result is returned as is; with three
        // dimension columns, e.g., only the first becomes a default.
        return columns.isEmpty() ? columns : columns.subList(0, 1);
    }

    /** 维度列为汇总维度。 */
    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return dimensionFlag(rowData);
    }

    @Override
    public boolean beforeDoSaveOperation() {
        if (!super.beforeDoSaveOperation()) {
            return false;
        }
        OperateOption option = plugin.getCurrentOperateOption();
        // A save rerun whose operate option carries SAVE_AFTERCONFIRM set to "1" counts as already
        // confirmed; a missing option or value counts as not confirmed.
        boolean confirmed = option != null && "1".equals(option.getVariableValue("SAVE_AFTERCONFIRM", null));
        if (!confirmed && countColumns(SalaryRptService.GROUP_DIMENSION) == 0) {
            // The save stops here and the answer goes back to the plugin under the callback key
            // CONFIRM_CALLBACK_SUMRPT_SAVE; with at least one dimension column, no dialog appears.
            view.showConfirm(ResManager.loadKDString("未选择维度列，全部数据将汇总为一行，是否保存？", "SalarySummaryReportSchemeHandler_2", "swc-hsas-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("CONFIRM_CALLBACK_SUMRPT_SAVE", plugin));
            return false;
        }
        return true;
    }
}
