// Stand-in of the platform type: the status of a bill form (new, edit, view, ...).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
