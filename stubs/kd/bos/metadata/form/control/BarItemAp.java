// Stand-in of the platform type: the design-time description of a toolbar button.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp {
    private String operationKey;
    private boolean commitValidate;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setCommitValidate(boolean commitValidate) {
        this.commitValidate = commitValidate;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("operationKey", operationKey);
        if (commitValidate) {
            map.put("commitValidate", true);
        }
        return map;
    }

    private String visible;

    /** 按钮在哪些状态下可见，如 "init,new,edit"。 */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getVisible() {
        return visible;
    }
}
