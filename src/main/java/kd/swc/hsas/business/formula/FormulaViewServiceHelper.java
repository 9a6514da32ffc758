/*
 * Tells formula screens whether the formula body must be read-only, using the view's open mode
 * first and then the record's status.
 */
package kd.swc.hsas.business.formula;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 公式界面的查看状态判断。
 */
public final class FormulaViewServiceHelper {

    private FormulaViewServiceHelper() {
    }

    /** 查看状态：界面以查看方式打开，或公式已提交（B）、已审核（C），公式体不可再改。 */
    public static boolean isViewStatus(IDataModel model, IFormView view) {
        if (OperationStatus.VIEW.equals(view.getStatus())) {
            return true;
        }
        // Any other status, null included, keeps the body editable.
        String status = model.getDataEntity().getString("status");
        return "B".equals(status) || "C".equals(status);
    }
}
