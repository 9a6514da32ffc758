/*
 * Mutable bean for the progress of one export; TaskUtil sets total, complete and progress on it
 * under a lock on the instance and stores it in the application cache.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 核算结果导出的进度：总数、已完成数、百分比、后台任务与导出文件地址。
 */
public class CalTableExportProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String floatingTaskId;
    private String url;
    private int total;
    private int complete;
    /**
     * Percentage done, stored apart from total and complete; nothing in this class derives it from
     * them.
     */
    private double progress;

    public String getFloatingTaskId() {
        return floatingTaskId;
    }

    public void setFloatingTaskId(String floatingTaskId) {
        this.floatingTaskId = floatingTaskId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
