// Stand-in of the maker's shared library: one rule of a payroll scene's rule group (a salary calc style, with or without business items).
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SceneRuleVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 薪资核算方式 */
    private Long calcstyle;
    /** 附加条件：1 须有业务项目数据 */
    private String attachcondition;
    /** 业务项目 */
    private List<Long> bizItems = new ArrayList<>();

    public Long getCalcstyle() {
        return calcstyle;
    }

    public void setCalcstyle(Long calcstyle) {
        this.calcstyle = calcstyle;
    }

    public String getAttachcondition() {
        return attachcondition;
    }

    public void setAttachcondition(String attachcondition) {
        this.attachcondition = attachcondition;
    }

    public List<Long> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<Long> bizItems) {
        this.bizItems = bizItems;
    }
}
