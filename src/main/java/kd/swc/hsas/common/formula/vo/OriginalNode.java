/*
 * Holds one token of formula source text: its kind, taken from the string constants below, the
 * token's exact text and its source line, plus a flag marking a minus sign that acts as unary.
 * Instances are plain mutable beans with a no-argument constructor and setters, and they implement
 * Serializable.
 */
package kd.swc.hsas.common.formula.vo;

import java.io.Serializable;

/**
 * 公式原文拆分出的一个节点：引用、函数、关键字、运算符、数字、文本、括号、逗号、注释或换行。
 */
public class OriginalNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 项目或数据分级的引用：[类别.名称] 或 [类别.名称.属性] */
    public static final String REF = "REF";
    /** 函数名，其后紧跟左括号 */
    public static final String FUNC = "FUNC";
    /** 关键字：如果、那么、否则 等 */
    public static final String KEYWORD = "KEYWORD";
    /** 运算符：+ - * / > < >= <= == != = */
    public static final String OPERATOR = "OPERATOR";
    public static final String NUMBER = "NUMBER";
    /** 双引号括起的文本 */
    public static final String STRING = "STRING";
    public static final String LPAREN = "LPAREN";
    public static final String RPAREN = "RPAREN";
    public static final String COMMA = "COMMA";
    /** 变量名等其他单词 */
    public static final String WORD = "WORD";
    public static final String COMMENT = "COMMENT";
    public static final String NEWLINE = "NEWLINE";

    /**
     * Holds one of the kind constants declared above; nothing in this class checks that the value
     * is one of them.
     */
    private String type;

    private String text;

    /** 在原文中的行号，从 1 开始 */
    private int line;

    /** 一元负号 */
    private transient boolean unary;

    public OriginalNode() {
    }

    public OriginalNode(String type, String text, int line) {
        this.type = type;
        this.text = text;
        this.line = line;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    /**
     * The unary flag is a transient field, so Java serialization does not write it and a
     * deserialized node reads false here, whatever the source node held.
     */
    public boolean isUnary() {
        return unary;
    }

    public void setUnary(boolean unary) {
        this.unary = unary;
    }

    @Override
    public String toString() {
        // Prints the kind and the text joined by a colon; for example, a number token with text 3
        // prints NUMBER:3. The line and the unary flag are left out.
        return type + ":" + text;
    }
}
