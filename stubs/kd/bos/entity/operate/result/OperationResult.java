// Stand-in of the platform type: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();
    private java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();
    private int billCount;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** 成功单据：主键 -> 单据编号。 */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(java.util.Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    /** 参与操作的单据数。 */
    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** 错误与校验提示；校验提示在本宿主中也记在错误里。 */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success" : "failed") + (message == null ? "" : " " + message) + (allErrorInfo.isEmpty() ? "" : " " + allErrorInfo);
    }
}
