/*
 * Runs inside the save transaction, so detail updates commit or roll back together with the bill.
 * For each bill it loads the union of the details in its entries and the details already linked to
 * it, then relinks or clears each one.
 */
package kd.swc.hsas.business.agencypay;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 代发单保存的服务端操作：界面添加或删除过分录（选项 iswriteback 为 "true"）时，分录中的发放明细回写所属代发单为本单，
 * 不在分录中却仍属于本单的发放明细清除所属代发单。
 */
public class AgencyPayBillOpPlugin extends AbstractOperationServicePlugIn {

    private static final String KEY_ISWRITEBACK = "iswriteback";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A missing option reads as "false". Any value other than "true", ignoring case, skips the
        // write-back.
        if (!Boolean.parseBoolean(getOption().getVariableValue(KEY_ISWRITEBACK, "false"))) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            Set<Long> detailIds = new HashSet<>(16);
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                detailIds.add(row.getLong("paydetail.id"));
            }
            // Loads the OR of two sets: details now in the entries and details still pointing at
            // this bill, so removed entries are found too.
            QFilter filter = new QFilter("id", "in", detailIds).or("agencypaybill", "=", bill.getPkValue());
            DynamicObject[] details = BusinessDataServiceHelper.load(AgencyPayHelper.ENTITY_PAYDETAIL, "id,agencypaybill",
                filter.toArray());
            for (DynamicObject detail : details) {
                // Example: entries hold details 1 and 2, and detail 3 was linked before. Details 1
                // and 2 get this bill, and detail 3 gets null.
                detail.set("agencypaybill", detailIds.contains(detail.getLong("id")) ? bill.getPkValue() : null);
            }
            // Saves once per bill, inside the loop.
            SaveServiceHelper.save(details);
        }
    }
}
