/*
 * Supports changing the bank card on pay details. It counts notice templates and supplies a
 * default filter event. It selects pay details whose state still allows a card change, narrowed by
 * any filters the event carries, and lists the change bills linked to given pay details.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放明细变更银行卡的公共方法。
 */
public final class BankAccountModifyHelper {

    private static final String ENTITY_PAYDETAIL = "hsas_paydetail";
    /** 银行卡变更通知模板 */
    private static final String ENTITY_MSGTMPL = "hsas_acctmodifymsg";
    /** 银行卡变更单（发放明细变更） */
    private static final String ENTITY_ACCTMODIFYBILL = "hsas_acctmodifybill";

    private BankAccountModifyHelper() {
    }

    /** 已设置的银行卡变更通知模板数。 */
    public static int queryMsgTmplCount() {
        return new SWCDataServiceHelper(ENTITY_MSGTMPL).count(null);
    }

    /** 筛选事件：默认无追加条件、无自定义提示。 */
    public static BankAccountModifyFilterEvent beforeBankAccountModifyFilterEvent() {
        return new BankAccountModifyFilterEvent();
    }

    /**
     * 可变更银行卡的发放明细：未废弃、需要银行卡、付款状态为暂存或付款失败、停缓发状态为空或已解薪、
     * 银行卡变更状态为空或审批不通过，且满足事件追加的条件。
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> payDetailIds, BankAccountModifyFilterEvent event) {
        // Pay state must be 0 or -1. On-hold status 4 and change status 3 are accepted, and a null
        // on-hold or change status also passes, so details that never entered those flows qualify.
        QFilter filter = new QFilter("id", "in", payDetailIds)
            .and("isabandon", "!=", Boolean.TRUE)
            .and("paytype.needbankcard", "=", Boolean.TRUE)
            .and("paystate", "in", new String[] {"0", "-1"})
            .and(new QFilter("onholdstatus", "is null", null).or("onholdstatus", "=", "4"))
            .and(new QFilter("bcmodifystatus", "is null", null).or("bcmodifystatus", "=", "3"));
        // Event filters are joined with and, so they can only narrow the base condition, never
        // widen it.
        for (QFilter extra : event.getFilters()) {
            filter.and(extra);
        }
        return new SWCDataServiceHelper(ENTITY_PAYDETAIL).query("id", filter.toArray());
    }

    /** 发放明细关联的银行卡变更单主键。 */
    public static DynamicObjectCollection getBankAccountBillPkIdList(Set<Long> payDetailIds) {
        // Queries the change bill entity by its paydetail field and returns only ids, as a
        // read-only collection.
        return QueryServiceHelper.query(ENTITY_ACCTMODIFYBILL, "id", new QFilter("paydetail", "in", payDetailIds).toArray());
    }
}
