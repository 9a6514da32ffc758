// Stand-in of the maker's shared library: the progress of refreshing a task's person list (kept in the app cache).
package kd.swc.hsbp.business.refreshperson.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalPersonRefreshProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 进度百分比 0 - 100 */
    private int progress;
    private Date startDate;
    private Date endDate;
    /** 待新增的薪资档案 */
    private List<Long> addIds = new ArrayList<>();
    /** 档案有变化的核算人员 */
    private List<Long> updateIds = new ArrayList<>();
    /** 档案已不在核算范围的核算人员 */
    private List<Long> delIds = new ArrayList<>();
    /** 是否在进度框中展示 */
    private boolean showInProgress = true;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(List<Long> addIds) {
        this.addIds = addIds;
    }

    public List<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(List<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public List<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(List<Long> delIds) {
        this.delIds = delIds;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }
}
