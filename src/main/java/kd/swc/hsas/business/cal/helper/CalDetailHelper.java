/*
 * Checks whether any of the given calculation persons has a released, non-abandoned payment detail
 * that already has an agency pay bill.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 发放明细相关查询。
 */
public final class CalDetailHelper {

    private CalDetailHelper() {
    }

    /** 核算人员中是否有已解薪、且已生成代发单的发放明细（反审批时这些代发数据会被废弃）。 */
    public static boolean hasOnHoldReleaseAgencyBill(List<Long> calPersonIds) {
        // A null or empty list returns false without running a query.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        // All conditions are joined with AND: person in the list, on-hold status equal to the
        // release code as text, agency pay bill set, and not abandoned. Any matching row makes the
        // result true.
        filter.and(new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        filter.and(new QFilter("agencypaybill", "is not null", null));
        filter.and(new QFilter("isabandon", "!=", true));
        return new SWCDataServiceHelper("hsas_paydetail").count(new QFilter[]{filter}) > 0;
    }
}
