// Stand-in of the maker's shared library: the progress of adding calculation persons to a task (kept in the app cache).
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;

public class CalPersonAddProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 状态：1 添加中，2 已完成 */
    private int status;
    private int total;
    private int successCount;
    private int failCount;
    /** 添加失败的记录 id -> 失败原因 */
    private java.util.Map<Long, String> failMap = new java.util.LinkedHashMap<>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public java.util.Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(java.util.Map<Long, String> failMap) {
        this.failMap = failMap;
    }
}
