// Stand-in of the platform type: what a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private BillOperationStatus billStatus;

    /** 打开后单据的状态（暂存可改、已提交、已审核）。 */
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        // 未设置时随打开状态：新增、修改、查看
        return getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW
                : getStatus() == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
