// Stand-in of the platform type: one button of an operation column.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {
    private LocaleString operationName;
    private String operationKey;
    private boolean visible = true;

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** 复制一份，供每行格式化时单独设可见性。 */
    public OperationColItem copy() {
        OperationColItem item = new OperationColItem();
        item.setOperationName(operationName);
        item.setOperationKey(operationKey);
        item.setVisible(visible);
        return item;
    }

    @Override
    public String toString() {
        return visible ? (operationName == null ? operationKey : operationName.getLocaleValue()) : "";
    }
}
