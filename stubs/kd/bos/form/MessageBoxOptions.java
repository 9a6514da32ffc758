// Stand-in of the platform type: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, YesNoCancel, OKCancel, OK, None
}
