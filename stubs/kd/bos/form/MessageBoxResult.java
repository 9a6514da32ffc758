// Stand-in of the platform type: the user's answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK, None;

    /** 按钮的值（自定义按钮名称时用作键）。 */
    public int getValue() {
        switch (this) {
            case Yes:
                return 6;
            case No:
                return 7;
            case Cancel:
                return 2;
            case OK:
                return 1;
            default:
                return 0;
        }
    }
}
