/*
 * Gives implementing form plugins one default way to open a form, either as a modal dialog or as a
 * new main tab. It passes custom parameters and routes the close callback back to the calling
 * plugin.
 */
package kd.swc.hsas.business.modifybankaccount.view;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 银行卡变更相关页面的公共打开方式。
 */
public interface SetCommonViewProperties {

    /**
     * 打开动态 F7 弹框：关闭回调的标识即该表单标识。
     *
     * @param formId 表单标识
     * @param plugin 接收关闭回调的插件
     * @param customParams 自定义参数
     * @param modal 是否模态
     */
    default void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams, boolean modal) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        // A null parameter map is allowed and simply adds no custom parameters.
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        // The callback action id is the form id, so the plugin's close handler can tell which form
        // closed by comparing against formId.
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        plugin.getView().showForm(parameter);
    }
}
