/*
 * Shows a release-failure summary built from values the opener passes as custom parameters, and
 * offers a "more" link that opens the platform's operation-result form as a modal.
 * afterCreateNewData fills the info label from releaseInfo and the HTML area from errorMsg.
 * Clicking btnmore copies pkNumbers and operateName onto the new form's parameters.
 * setFailMessageToCache then turns the failList strings into a serialized OperationResult in this
 * view's page cache under "operationresult" before the modal is opened.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 解薪失败错误信息界面
 */
public class OnHoldReleaseFailPlugin extends AbstractFormPlugin {
    
    /**
     * Registering btnmore here is what routes its clicks to the click handler below.
     */
    @Override    
    public void initialize() {
        //"查看更多"链接
        this.addClickListeners(new String[] { "btnmore" });
    }

    @Override
    public void afterCreateNewData(final EventObject eventObject) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String releaseInfo = (String) parameter.getCustomParam("releaseInfo");
        //"解薪提示"区域
        Label label = (Label) this.getControl("releaseinfo");
        label.setText(releaseInfo);
        Html content = (Html) this.getControl("fcontent");
        content.setConent((String) parameter.getCustomParam("errorMsg"));
    }
    
    @Override
    public void click(final EventObject evt) {
        Control source = (Control) evt.getSource();
        // Clicks on any other control are ignored.
        if ("btnmore".equals(source.getKey())) {
            //"查看更多"链接
            FormShowParameter param = this.getView().getFormShowParameter();
            //传递pkNumbers及操作名称
            IFormView view = this.getView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            //显示操作结果界面。
            parameter.setFormId("ide_showoperationresult");
            parameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));
            parameter.setCustomParam("operateName", param.getCustomParam("operateName"));
            //构建完整失败列表消息数据并存至缓存
            setFailMessageToCache();
            view.showForm(parameter);
        }
    }

    /**
     * Builds one error entry per failList string, each at level Error and titled with operateName
     * when that parameter is set. The entries are appended to the list from getAllErrorInfo of a
     * fresh OperationResult, which is then serialized with complex properties included.
     */
    private void setFailMessageToCache() {
        FormShowParameter param = this.getView().getFormShowParameter();
        Object operateName = param.getCustomParam("operateName");
        IPageCache pageCache = getView().getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        OperationResult operationResult = new OperationResult();
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        Object failListObj = param.getCustomParam("failList");
        // With no failList the result has no error entries, but it is still serialized and stored.
        if(failListObj != null) {
            List<String> faiList = (List<String>)failListObj;
            for (String message:faiList) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(message);
                if (operateName != null) {
                    errorInfo.setTitle(operateName.toString());
                }
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                allErrorInfo.add(errorInfo);
            }
        }
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
    }

}
