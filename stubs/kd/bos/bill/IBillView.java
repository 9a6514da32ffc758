// Stand-in of the platform type: the view of a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    BillShowParameter getFormShowParameter();
}
