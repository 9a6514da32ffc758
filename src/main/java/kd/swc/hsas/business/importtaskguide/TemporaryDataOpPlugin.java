/*
 * Audits or unaudits staging rows inside the operation transaction. The audit key moves status 3
 * to 4, and any other key moves 4 to 3. Rows in any other state get an error carrying their file
 * number instead of a change.
 */
package kd.swc.hsas.business.importtaskguide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 历史数据中间表的审核（校验成功 3 -> 已审核 4）与反审核（4 -> 3）。
 */
public class TemporaryDataOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean audit = "donothing_audit".equals(e.getOperationKey());
        // Any operation key other than donothing_audit is handled as unaudit.
        String from = audit ? "3" : "4";
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject data : e.getDataEntities()) {
            if (from.equals(data.getString("datastatus"))) {
                data.set("datastatus", audit ? "4" : "3");
                changed.add(data);
            } else {
                getOperationResult().addErrorInfo(new OperateErrorInfo(MessageFormat.format(audit
                    ? ResManager.loadKDString("{0}：数据状态不是校验成功，不能审核。", "TemporaryDataOpPlugin_0", "swc-hsas-business")
                    : ResManager.loadKDString("{0}：数据状态不是已审核，不能反审核。", "TemporaryDataOpPlugin_1", "swc-hsas-business"),
                    data.getString("filenumber")), data.getPkValue()));
            }
        }
        // Only rows whose status changed are saved. Rows reported as errors stay as they were
        // read.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
