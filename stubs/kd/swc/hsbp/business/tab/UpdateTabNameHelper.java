// Stand-in of the maker's shared library: names a bill's tab after one of its fields when the bill is opened to view or edit.
package kd.swc.hsbp.business.tab;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

public final class UpdateTabNameHelper {

    private UpdateTabNameHelper() {
    }

    /** 查看或修改已有单据时，页签名为该字段的值。 */
    public static void updateTabName(IFormView view, String fieldKey) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            return;
        }
        Object value = view.getModel().getValue(fieldKey);
        if (value != null && !value.toString().isEmpty()) {
            view.getFormShowParameter().setCaption(value.toString());
        }
    }

    /** 页签名整体换成给定文字。 */
    public static void updateTabNameByWholeValue(IFormView view, String tabName) {
        view.getFormShowParameter().setCaption(tabName);
    }

    /** 页签名为原名加上“ - 后缀”（原有的后缀被换掉）。 */
    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        String caption = view.getFormShowParameter().getCaption();
        if (caption == null && view instanceof kd.bos.mvc.form.FormView) {
            caption = ((kd.bos.mvc.form.FormView) view).getMeta().caption();
        }
        // 已有后缀时换掉它，不叠加
        int dash = caption == null ? -1 : caption.indexOf(" - ");
        view.getFormShowParameter().setCaption((dash < 0 ? caption : caption.substring(0, dash)) + " - " + suffix);
    }
}
