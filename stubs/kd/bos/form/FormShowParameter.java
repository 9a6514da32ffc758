// Stand-in of the platform type: what a form is opened with.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String caption;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new HashMap<>();

    private boolean showTitle = true;

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** 打开时附加的插件类名，排在元数据的插件之后。 */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    private String permissionItemId;

    /** 打开页面所用的权限项（发起操作的权限项）。 */
    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    private boolean cancelDataRight;

    /** 页面打开后用户的数据权限是否已被取消。 */
    public boolean isCancelDataRight() {
        return cancelDataRight;
    }

    public void setCancelDataRight(boolean cancelDataRight) {
        this.cancelDataRight = cancelDataRight;
    }
}
