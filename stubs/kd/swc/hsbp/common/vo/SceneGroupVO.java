// Stand-in of the maker's shared library: a named, indexed rule group of a payroll scene.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class SceneGroupVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int index;
    private LocaleString name;
    private Long calListRuleId;
    private List<SceneRuleVO> rules = new ArrayList<>();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** 核算结果配置器 */
    public Long getCalListRuleId() {
        return calListRuleId;
    }

    public void setCalListRuleId(Long calListRuleId) {
        this.calListRuleId = calListRuleId;
    }

    public List<SceneRuleVO> getRules() {
        return rules;
    }

    public void setRules(List<SceneRuleVO> rules) {
        this.rules = rules;
    }
}
