/*
 * Supports the adjustment dialog for accumulated results. It resolves the person index ids of
 * employees and builds the modal dialog's show parameter. The dialog's display scale comes from
 * the currency's amount precision, then the accumulator's data precision, and otherwise 2.
 */
package kd.swc.hsas.business.accumulator.accresultdetail;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加结果明细的查询与调整页面
 */
public class AccResultDetailHelper {

    /** 调整累加结果的对话框 */
    public static final String ADJUST_PAGE = "hsas_accresultadjust";

    /**
     * 计薪人员所属人员的索引id（任职记录归属人员）。
     */
    public Set<Long> getPersonIndexIdSet(Set<Long> employeeIdSet) {
        // Returned as is for empty or null input, so callers get a mutable set in every case and
        // never null.
        Set<Long> result = new HashSet<>(16);
        if (employeeIdSet == null || employeeIdSet.isEmpty()) {
            return result;
        }
        for (DynamicObject employee : QueryServiceHelper.query("hsas_employee", "id,personindexid",
                new QFilter[]{new QFilter("id", "in", employeeIdSet)})) {
            long personIndexId = employee.getLong("personindexid");
            // Employees whose person index id reads as 0 are skipped, and repeated ids collapse in
            // the set.
            if (personIndexId != 0L) {
                result.add(personIndexId);
            }
        }
        return result;
    }

    /**
     * 调整对话框的打开参数：原值、显示精度（币种金额精度，否则累加项数据精度，否则 2）和归属。
     *
     * @param accResult 含 resultvalue、acc.dataprecision.id、currency.amtprecision、personindexid、employee.id、salaryfile.id
     */
    public FormShowParameter getAdjustPageParameter(DynamicObject accResult, Long accResultId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ADJUST_PAGE);
        parameter.setCaption(ResManager.loadKDString("调整初始化数据", "AccResultDetailHelper_0", "swc-hsas-business"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BigDecimal resultValue = accResult.getBigDecimal("resultvalue");
        // A missing value is passed as zero rather than null.
        parameter.setCustomParam("resultValue", resultValue == null ? BigDecimal.ZERO : resultValue);
        parameter.setCustomParam("scale", getScale(accResult));
        parameter.setCustomParam("accResultId", accResultId);
        parameter.setCustomParam("employee", accResult.getLong("employee.id"));
        // Passed as text, while employee and personindexid are passed as longs, so these ids reach
        // the dialog with different types.
        parameter.setCustomParam("salaryfile", String.valueOf(accResult.getLong("salaryfile.id")));
        parameter.setCustomParam("personindexid", accResult.getLong("personindexid"));
        return parameter;
    }

    private static Integer getScale(DynamicObject accResult) {
        // Tests the raw value for null first, so any present precision, even 0, wins over the
        // fallbacks.
        Object currencyScale = accResult.get("currency.amtprecision");
        if (currencyScale != null) {
            return accResult.getInt("currency.amtprecision");
        }
        // A zero id skips the precision lookup.
        long precisionId = accResult.getLong("acc.dataprecision.id");
        if (precisionId != 0L) {
            // Costs one extra query. Example: no currency and a precision record with scale 4 give
            // 4; an id with no record, or no id at all, falls to 2.
            DynamicObject precision = new SWCDataServiceHelper("hsbs_dataprecision").queryOne(precisionId);
            if (precision != null) {
                return precision.getInt("scale");
            }
        }
        return 2;
    }
}
