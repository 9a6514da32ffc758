// Stand-in of the platform type: what the client side of a view holds, such as the rows the user ticked in an entry grid.
package kd.bos.form;

import kd.bos.entity.datamodel.EntryState;

public interface IClientViewProxy {
    /** 分录表格在客户端的状态：勾选的行、焦点行。 */
    EntryState getEntryState(String entryKey);

    /** 调用客户端控件的方法（如分录的 setCellStyle）。 */
    void invokeControlMethod(String key, String methodName, Object... args);
}
