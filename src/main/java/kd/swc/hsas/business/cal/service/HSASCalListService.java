/*
 * Queries calc persons to decide whether a pay-detail view can be opened, and fetches the fields
 * that view's default conditions need.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 核算名单列表上查看发放明细用到的查询。
 */
public class HSASCalListService {
    /** 已生成发放明细的发放状态 */
    private static final List<String> CREATED_PAY_STATES = Arrays.asList(PayStateEnum.UNPAY.getCode(), PayStateEnum.PREPAREPAY.getCode(),
            PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode(), PayStateEnum.PAYFAIL.getCode());

    /** 所选核算人员中是否有已生成发放明细的。 */
    public boolean isExsitCalTableForShowDetail(List<Long> calPersonIds) {
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("paystatus", "in", CREATED_PAY_STATES));
        // True as soon as one selected person has a pay status in CREATED_PAY_STATES; an empty
        // count means no pay detail exists.
        return new SWCDataServiceHelper("hsas_calperson").count(new QFilter[]{filter}) > 0;
    }

    /** 核算人员的发放状态、停缓发状态、工号与任务编码，供查看发放明细时组默认条件。 */
    public DynamicObject[] queryCalTableForShowDetail(QFilter[] filters) {
        // Caller-supplied filters; the fields include the nested employee number and the task
        // number.
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalArray(
                "id,paystatus,onholdstatus,salaryfile.employee.empnumber,caltask.number", filters);
    }
}
