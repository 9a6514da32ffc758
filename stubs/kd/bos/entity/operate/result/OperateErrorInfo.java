// Stand-in of the platform type: one error of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String title;
    private String message;
    private String errorLevel;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + message;
    }
}
