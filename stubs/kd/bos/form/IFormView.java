// Stand-in of the platform type: a view the user works in.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    /** 表单的根容器。 */
    default kd.bos.form.control.Control getRootControl() {
        // On the platform a form view returns its form's root container here; this default gives
        // null unless an implementing view overrides it.
        return null;
    }

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    /** 带明细与自定义值的确认框；自定义值随回答交回 confirmCallBack。 */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue);

    /** 带明细与自定义按钮名的确认框。 */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    /** 带明细的确认框。 */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    /** 在字段处显示提示。 */
    void showFieldTip(FieldTip fieldTip);

    void showOperationResult(OperationResult result);

    void showForm(FormShowParameter parameter);

    /** 声明自定义控件：这些控件由插件在 onGetControl 中给出。 */
    void addCustomControls(String... keys);

    /** 让浏览器下载该地址的文件。 */
    void download(String url);

    /** 隐藏页面上的“加载中”遮罩。 */
    void hideLoading();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    void close();

    void sendFormAction(IFormView view);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void cacheFormShowParameter();
}
