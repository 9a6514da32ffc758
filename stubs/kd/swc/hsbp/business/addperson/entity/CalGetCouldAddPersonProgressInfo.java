// Stand-in of the maker's shared library: the progress of collecting the salary files that can be added to a task (kept in the app cache).
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalGetCouldAddPersonProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 进度百分比 0 - 100 */
    private int percent;
    private Date startDate;
    private Date endDate;
    /** 可添加的薪资档案 */
    private List<Long> fileIds = new ArrayList<>();

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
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

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }
}
