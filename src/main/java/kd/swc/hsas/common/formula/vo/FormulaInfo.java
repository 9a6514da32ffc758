/*
 * Holds what a formula parse produced: the source text, two rewritten forms, and one ordered set
 * of unique codes per dependency kind. The sets are LinkedHashSets created empty with no setters,
 * so codes are added through the getters. They keep first-insertion order and drop duplicates.
 * getUniqueCodeSet picks a set by a two-letter category.
 */
package kd.swc.hsas.common.formula.vo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 公式解析结果：原文、以唯一编码表示的表达式、执行表达式，以及公式依赖的各类项目的唯一编码。
 */
public class FormulaInfo implements Serializable {

    /**
     * Fixed serial version for Java serialization of this value object.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Formula text as written; uniqueKeyCode and executeCode hold the other two forms.
     */
    private String originalCode;

    private String uniqueKeyCode;

    private String executeCode;

    /** 函数 */
    private Set<String> fcUniqueCodeSet = new LinkedHashSet<>();
    /** 薪酬项目 */
    private Set<String> slUniqueCodeSet = new LinkedHashSet<>();
    /** 业务项目 */
    private Set<String> bsUniqueCodeSet = new LinkedHashSet<>();
    /** 支持项目 */
    private Set<String> spUniqueCodeSet = new LinkedHashSet<>();
    /** 数据分级 */
    private Set<String> dmUniqueCodeSet = new LinkedHashSet<>();
    /** 累计器 */
    private Set<String> acUniqueCodeSet = new LinkedHashSet<>();
    /** 取数项目 */
    private Set<String> ftUniqueCodeSet = new LinkedHashSet<>();
    /** 业务项目属性 */
    private Set<String> bspUniqueCodeSet = new LinkedHashSet<>();

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    public Set<String> getSpUniqueCodeSet() {
        return spUniqueCodeSet;
    }

    public Set<String> getDmUniqueCodeSet() {
        return dmUniqueCodeSet;
    }

    public Set<String> getAcUniqueCodeSet() {
        return acUniqueCodeSet;
    }

    public Set<String> getFtUniqueCodeSet() {
        return ftUniqueCodeSet;
    }

    public Set<String> getBspUniqueCodeSet() {
        return bspUniqueCodeSet;
    }

    /** 按类别代码（SL、BS、SP、DM、AC、FT、FC）取依赖集合。 */
    public Set<String> getUniqueCodeSet(String category) {
        // Example: AC returns the accumulator set, and any string not listed, including FC, falls
        // to the function set. A null category throws NullPointerException from the String switch.
        switch (category) {
            case "SL":
                return slUniqueCodeSet;
            case "BS":
                return bsUniqueCodeSet;
            case "SP":
                return spUniqueCodeSet;
            case "DM":
                return dmUniqueCodeSet;
            case "AC":
                return acUniqueCodeSet;
            case "FT":
                return ftUniqueCodeSet;
            default:
                return fcUniqueCodeSet;
        }
    }
}
