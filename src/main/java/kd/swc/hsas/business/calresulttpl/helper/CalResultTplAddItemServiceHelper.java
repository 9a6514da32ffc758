/*
 * Queries the result templates that one payroll group may use, ordered by number.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算结果模板（hsas_calresulttpl）
 */
public class CalResultTplAddItemServiceHelper {

    /** 算薪组可用的结果模板：适用算薪组含该组、已审核、已启用、今天已生效；含 id、name、isdefault。 */
    public DynamicObjectCollection getCalResultTpl(Long payRollGroupId) {
        QFilter filter = new QFilter("payrollgroups.fbasedataid", "=", payRollGroupId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // Compared against today's date from getDateWithoutMinTs, so a template whose bsed lies in
        // the future is left out.
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        // Only id, name and isdefault are read, in flat form.
        return new SWCDataServiceHelper("hsas_calresulttpl").queryOriginalCollection("id,name,isdefault", new QFilter[]{filter}, "number asc");
    }
}
