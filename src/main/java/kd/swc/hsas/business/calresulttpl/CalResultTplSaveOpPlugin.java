/*
 * Runs inside the save or submit transaction of result templates. Only when the operation carries
 * the confirm variable does it clear the default flag on other templates that share a payroll
 * group with each saved one. The variable name is built from the operation key, so one class
 * serves both save and submit.
 */
package kd.swc.hsas.business.calresulttpl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;

/**
 * 核算结果模板的保存、提交：用户确认“全部替换成当前模板”后（选项 cal_result_after_confirm_save / submit），
 * 所选薪资核算组中原来的默认模板不再是默认模板。
 */
public class CalResultTplSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // For example, operation key save checks cal_result_after_confirm_save; without that
        // variable all default flags are left as they are.
        if (!getOption().containsVariable("cal_result_after_confirm_" + e.getOperationKey())) {
            return;
        }
        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
        for (DynamicObject tpl : e.getDataEntities()) {
            List<Long> payRollGroupIds = tpl.getDynamicObjectCollection("payrollgroups").stream()
                    .map(payRollGroup -> payRollGroup.getLong("fbasedataid_id")).collect(Collectors.toList());
            // The template's own id is excluded, so the template being saved keeps its own flag.
            DynamicObject[] defaultTpls = helper.getCalResultTplIsDefaultInfo(payRollGroupIds, tpl.getLong("id"));
            for (DynamicObject defaultTpl : defaultTpls) {
                defaultTpl.set("isdefault", "0");
            }
            // Saved once per template within the operation's transaction hook, so these updates
            // run in the same transaction as the template save.
            SaveServiceHelper.save(defaultTpls);
        }
    }
}
