// Stand-in of the platform type: the user's answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK, None
}
