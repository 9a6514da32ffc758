/*
 * Serializable progress holder for a batch operation on calculation persons, holding total,
 * success and failure counts and deriving a percentage from them.
 */
package kd.swc.hsas.business.progress;

import java.io.Serializable;

/**
 * 核算名单批量操作（如删除核算人员）的进度：总数、成功数、失败数。
 */
public class CalPersonOPProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int total;
    private int successCount;
    private int failCount;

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

    /** 已处理的百分比。 */
    public int getPercent() {
        // Integer division truncates, so 7 of 9 processed gives 700 / 9 = 77. A total of 0 or less
        // reports 100, so an empty batch reads as finished.
        return total <= 0 ? 100 : (successCount + failCount) * 100 / total;
    }
}
