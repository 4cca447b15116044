// Stand-in for the platform's OperationStatus: how a record's form is open.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
