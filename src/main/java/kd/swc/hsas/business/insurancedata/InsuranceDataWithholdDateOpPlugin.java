/*
 * Applies the withhold date, withhold type and payroll group passed as operation variables to each
 * selected insurance record whose use status is 0, saving the records one by one. Other records,
 * and dates that fail to parse, are reported as errors.
 */
package kd.swc.hsas.business.insurancedata;

import java.text.ParseException;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 社保数据“修改缴费日期”操作（changgewithholddateop）：把操作变量里的代扣年月（yyyy-MM，取该月 1 日）、
 * 代扣类型和薪资核算组写到所选数据上；只改使用状态为“未使用”（0）的数据，其余记为失败。
 */
public class InsuranceDataWithholdDateOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        String withholdDate = option.getVariableValue("withholddate", null);
        String withholdType = option.getVariableValue("withholdtype", null);
        String payrollGroup = option.getVariableValue("payrollgroup", null);
        for (DynamicObject data : e.getDataEntities()) {
            // Records already in use are skipped whole, so none of the three fields change on
            // them.
            if (!SWCStringUtils.equals("0", data.getString("usestatus"))) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(ResManager.loadKDString(
                        "社保数据已使用，不能修改缴费日期。", "InsuranceDataWithholdDateOpPlugin_0", "swc-hsas-business"), data.getPkValue()));
                continue;
            }
            if (SWCStringUtils.isNotEmpty(withholdDate)) {
                try {
                    // The variable holds a year and month, and appending -01 makes it the first
                    // day of that month. A value that fails to parse skips the record entirely,
                    // including its type and group.
                    data.set("withholddate", SWCDateTimeUtils.parseDate(withholdDate + "-01", "yyyy-MM-dd"));
                } catch (ParseException ex) {
                    getOperationResult().addErrorInfo(new OperateErrorInfo(ex.getMessage(), data.getPkValue()));
                    continue;
                }
            }
            if (SWCStringUtils.isNotEmpty(withholdType)) {
                data.set("withholdtype", withholdType);
            }
            // A group value of 0 is treated as no choice and leaves the current group in place.
            if (SWCStringUtils.isNotEmpty(payrollGroup) && !"0".equals(payrollGroup)) {
                data.set("payrollgroup", Long.valueOf(payrollGroup));
            }
            // Each record is saved as soon as its fields are set, so only records that passed
            // every check above reach this call.
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
    }
}
