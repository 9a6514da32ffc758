// Stand-in of the platform type: what a base-data form is opened with.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
