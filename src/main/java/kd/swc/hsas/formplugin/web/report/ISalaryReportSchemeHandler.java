package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/**
 * 一种薪资报表的显示方案规则：可选的列、缺省列、加列与保存的校验。
 */
public interface ISalaryReportSchemeHandler {

    /** 左树：可选的列，按组。 */
    List<RptDisplayColumnEntity> getLeftTreeDataList();

    /** 保存前校验；返回 false 不保存。 */
    boolean beforeDoSaveOperation();

    /** 新方案的缺省列。 */
    List<RptDisplayColumnEntity> getDefaultColumns();

    /** 加列时分录行上其余字段的值。 */
    Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData);

    /** 方案删除之后。 */
    void afterDeleteDisplaySchema(String schemaId);

    /** 加列前校验；返回 false 不加。 */
    boolean beforeAddColumns(List<RptDisplayColumnEntity> entities);

    /** 子页面关闭之后。 */
    void afterClosedCallBack(kd.bos.form.events.ClosedCallBackEvent evt);
}
