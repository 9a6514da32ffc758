// Stand-in of the platform type: the view of a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    BillShowParameter getFormShowParameter();

    /** 单据状态（新增、修改、查看）。 */
    void setBillStatus(BillOperationStatus status);

    BillOperationStatus getBillStatus();
}
