// Stand-in of the maker's shared library: the display scheme and wording chosen when payslips are released.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

public class CalSalarySlipViewDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long salaryViewId;
    private String caption;
    private String remark;
    private boolean showPayFlow;

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public void setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isShowPayFlow() {
        return showPayFlow;
    }

    public void setShowPayFlow(boolean showPayFlow) {
        this.showPayFlow = showPayFlow;
    }
}
