/*
 * Holds two fixed lookup tables: editor button ids mapped to the text each button inserts, and
 * Chinese keywords mapped to their spelling in execution expressions. The keyword keys also drive
 * FormulaSplitHelper's keyword matching through getKeywords.
 */
package kd.swc.hsas.business.formula.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公式编辑界面的运算符、数据类型和条件按钮对应插入编辑器的文本，以及这些关键字在执行表达式中的写法。
 */
public final class FormulaOperatorUtils {

    /** 按钮标识 -> 插入编辑器的文本 */
    private static final Map<String, String> OPERATORS = new LinkedHashMap<>(32);

    /** 关键字 -> 执行表达式中的写法 */
    private static final Map<String, String> KEYWORDS = new LinkedHashMap<>(16);

    static {
        OPERATORS.put("oper_plus", "+");
        OPERATORS.put("oper_subtract", "-");
        OPERATORS.put("oper_multiply", "*");
        OPERATORS.put("oper_divide", "/");
        OPERATORS.put("oper_gt", ">");
        OPERATORS.put("oper_lt", "<");
        OPERATORS.put("oper_ltorequal", "<=");
        OPERATORS.put("oper_gtorequal", ">=");
        OPERATORS.put("oper_equal", "==");
        OPERATORS.put("oper_unequal", "!=");
        // Paired quotes, parentheses and the block-comment markers are inserted as a pair, leaving
        // the content between them to be typed.
        OPERATORS.put("oper_quot", "\"\"");
        OPERATORS.put("oper_parentheses", "()");
        OPERATORS.put("oper_linecomment", "//");
        OPERATORS.put("oper_blockcomment", "/*  */");
        OPERATORS.put("oper_assignment", "=");
        OPERATORS.put("datatype_num", "数值");
        OPERATORS.put("datatype_date", "日期");
        OPERATORS.put("datatype_text", "文本");
        OPERATORS.put("condition_if", "如果");
        OPERATORS.put("condition_then", "那么");
        OPERATORS.put("condition_elseif", "否则如果");
        OPERATORS.put("condition_else", "否则");
        OPERATORS.put("condition_and", "并且");
        OPERATORS.put("condition_or", "或者");
        OPERATORS.put("condition_like", "包含");
        OPERATORS.put("condition_result", "结果");
        OPERATORS.put("condition_endif", "结束如果");
        OPERATORS.put("condition_null", "空值");
        OPERATORS.put("condition_exit", "退出");

        // These keys are also the keywords the splitter recognises.
        KEYWORDS.put("数值", "num");
        KEYWORDS.put("日期", "date");
        KEYWORDS.put("文本", "text");
        KEYWORDS.put("否则如果", "elseif");
        KEYWORDS.put("结束如果", "endif");
        KEYWORDS.put("如果", "if");
        KEYWORDS.put("那么", "then");
        KEYWORDS.put("否则", "else");
        KEYWORDS.put("并且", "and");
        KEYWORDS.put("或者", "or");
        KEYWORDS.put("包含", "like");
        KEYWORDS.put("结果", "result");
        KEYWORDS.put("空值", "null");
        KEYWORDS.put("退出", "exit");
    }

    private FormulaOperatorUtils() {
    }

    /** 按钮对应的文本；未知按钮为空文本。 */
    public static String getOperatorValue(String key) {
        // Unknown ids give an empty string, so callers can insert the result without a null check.
        String value = OPERATORS.get(key);
        return value == null ? "" : value;
    }

    /** 关键字在执行表达式中的写法；不是关键字时为 null。 */
    public static String getExecuteKeyword(String word) {
        // Only the fourteen keys below map to a value; operators such as + or >= give null.
        return KEYWORDS.get(word);
    }

    /** 关键字，长的在前，拆分时先匹配“否则如果”再匹配“否则”。 */
    public static String[] getKeywords() {
        // Stream sorting is stable, so equal lengths keep insertion order: 否则如果 and 结束如果 come
        // first, then the two-character words. Without longest-first ordering, 否则如果 would split
        // into 否则 and 如果.
        return KEYWORDS.keySet().stream().sorted((a, b) -> b.length() - a.length()).toArray(String[]::new);
    }
}
