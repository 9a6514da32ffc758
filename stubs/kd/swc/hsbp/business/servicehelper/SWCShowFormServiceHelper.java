// Stand-in of the maker's shared library: show parameters of the shared dialogs.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SWCShowFormServiceHelper {
    /** 批量操作结果弹框。 */
    public static final String OPERATION_RESULT_FORM = "hsbp_operationresult";

    private SWCShowFormServiceHelper() {
    }

    /** 操作结果弹框：标题、汇总信息和逐条失败原因。 */
    public static FormShowParameter getOperationResultParameter(String title, String message, List<String> errorMsgList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_RESULT_FORM);
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("errorMsgList", errorMsgList);
        return parameter;
    }
}
