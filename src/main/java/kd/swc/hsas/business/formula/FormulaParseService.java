/*
 * Parses one formula's source text in two passes over the nodes from FormulaSplitHelper. First,
 * checkStructure rejects unbalanced brackets, broken condition blocks and misplaced operators.
 * Then parseFormula rewrites each node into two outputs, a unique-code form and an execute form,
 * while it records every referenced item and function in FormulaInfo. References are looked up in
 * dataMap by category code, then by name, then by attribute, with functions under FC. Any failure
 * throws KDBizException with the line and text of the node concerned, so a result is returned only
 * for a formula that passes every check and assigns 结果.
 */
package kd.swc.hsas.business.formula;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.business.formula.utils.FormulaOperatorUtils;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式解析：检查公式原文的写法，把引用解析为项目的唯一编码，得出唯一编码表达式、执行表达式和依赖的项目。
 * <p>
 * 写法：引用 [类别.名称]，业务项目属性 [业务项目.名称.属性]，数据分级结果列 [数据分级.名称.结果列]；
 * 函数 名称(参数, ...)；条件 如果 … 那么 … 否则如果 … 那么 … 否则 … 结束如果；
 * 局部变量先以 数值/日期/文本 声明；结果 = 表达式 给出公式的结果。
 */
public class FormulaParseService {

    private static final String PROJECT = "swc-hsas-business";

    /** 操作数类节点：其后须接运算符、右括号、逗号、关键字或换行 */
    private static final Set<String> OPERANDS = Set.of(OriginalNode.REF, OriginalNode.NUMBER, OriginalNode.STRING,
        OriginalNode.WORD, OriginalNode.RPAREN);

    public FormulaInfo parseFormula(DynamicObject formulaObj, Map<String, Map<String, Map<String, Object>>> dataMap) {
        String originalExp = formulaObj.getString("originalexp");
        // Text made only of blanks counts as empty.
        if (SWCStringUtils.isEmpty(originalExp) || SWCStringUtils.isEmpty(originalExp.trim())) {
            throw new KDBizException(ResManager.loadKDString("请填写公式内容。", "FormulaParseService_0", PROJECT));
        }
        // Checked before splitting, because every reference and function is resolved through
        // dataMap.
        if (dataMap == null) {
            throw new KDBizException(ResManager.loadKDString("请维护“公式配置”。", "FormulaParseService_1", PROJECT));
        }
        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        // Comments are kept as nodes so that the unique-code form can carry them; they are dropped
        // only from the execute form.
        List<OriginalNode> nodes = splitHelper.getOriginalNodesWithComment(originalExp);
        // Structure is checked before any lookup, so a bracket or block error is reported ahead of
        // an unknown name.
        checkStructure(nodes);

        FormulaInfo info = new FormulaInfo();
        info.setOriginalCode(originalExp);
        StringBuilder uniqueKey = new StringBuilder();
        StringBuilder execute = new StringBuilder();
        // Names declared so far with 数值, 日期 or 文本; a word is accepted only if its declaration
        // comes earlier in the text.
        Set<String> variables = new HashSet<>(8);
        boolean hasResult = false;
        OriginalNode prev = null;
        for (OriginalNode node : nodes) {
            String text = node.getText();
            // By default a node is copied unchanged to both outputs; the cases below replace one
            // or both copies.
            String uniqueText = text;
            String executeText = text;
            switch (node.getType()) {
                case OriginalNode.REF:
                    // Returns the unique-code and execute forms of the reference and records it as
                    // a dependency on info.
                    String[] ref = resolveRef(node, dataMap, info);
                    uniqueText = ref[0];
                    executeText = ref[1];
                    break;
                case OriginalNode.FUNC:
                    // Functions are looked up by their exact text under FC; the unique code
                    // replaces the name in both outputs and is recorded in the function set.
                    Map<String, Object> func = dataMap.get("FC") == null ? null : dataMap.get("FC").get(text);
                    if (func == null) {
                        throw error("第{0}行的函数“{1}”不存在。", node.getLine(), text);
                    }
                    uniqueText = String.valueOf(func.get("uniquecode"));
                    executeText = uniqueText;
                    info.getFcUniqueCodeSet().add(uniqueText);
                    break;
                case OriginalNode.KEYWORD:
                    // Keywords keep their source text in the unique-code form and take the execute
                    // keyword in the other; 结果 appearing anywhere satisfies the result check.
                    executeText = FormulaOperatorUtils.getExecuteKeyword(text);
                    hasResult |= "结果".equals(text);
                    break;
                case OriginalNode.WORD:
                    // A word that directly follows a type keyword is a declaration; for example,
                    // after 数值 a, a later a is accepted, while an undeclared b fails.
                    if (prev != null && OriginalNode.KEYWORD.equals(prev.getType())
                        && ("数值".equals(prev.getText()) || "日期".equals(prev.getText()) || "文本".equals(prev.getText()))) {
                        variables.add(text);
                    } else if (!variables.contains(text)) {
                        throw error("第{0}行的“{1}”无法识别，引用项目请写作[类别.名称]，变量须先声明。", node.getLine(), text);
                    }
                    break;
                case OriginalNode.COMMENT:
                    // A comment goes to the unique-code form only.
                    executeText = null;
                    break;
                default:
                    break;
            }
            append(uniqueKey, uniqueText, node);
            if (executeText != null) {
                append(execute, executeText, node);
            }
            // prev skips comments, so 数值, then a comment, then a still counts as a declaration.
            if (!OriginalNode.COMMENT.equals(node.getType())) {
                prev = node;
            }
        }
        // Checked after the loop, so the error names the missing result rather than a node.
        if (!hasResult) {
            throw new KDBizException(ResManager.loadKDString("公式须以“结果 = 表达式”给出结果。", "FormulaParseService_2", PROJECT));
        }
        info.setUniqueKeyCode(uniqueKey.toString().trim());
        // Blank lines, such as those left where a comment line was dropped, are collapsed to a
        // single newline in the execute form only.
        info.setExecuteCode(execute.toString().replaceAll("\n\\s*\n", "\n").trim());
        return info;
    }

    private static void append(StringBuilder sb, String text, OriginalNode node) {
        // A newline node always writes a line break, whatever its text.
        if (OriginalNode.NEWLINE.equals(node.getType())) {
            sb.append('\n');
            return;
        }
        // Tokens are joined by one space, except at the start of the text or of a line; for
        // example, a, + and 1 become a + 1.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append(' ');
        }
        sb.append(text);
    }

    /**
     * 引用解析为 {唯一编码写法, 执行写法}，并记入依赖。
     */
    private String[] resolveRef(OriginalNode node, Map<String, Map<String, Map<String, Object>>> dataMap, FormulaInfo info) {
        String text = node.getText();
        // The brackets are stripped and the inside is split on dots; for example, [cat.name.prop]
        // gives three parts, and each part is trimmed before lookup.
        String[] parts = text.substring(1, text.length() - 1).split("\\.");
        // getCategory maps the written category to a code, and null means unknown; FC is refused
        // here because functions are not written as references.
        String category = parts.length >= 2 ? FormulaDataServiceHelper.getCategory(parts[0].trim()) : null;
        if (category == null || "FC".equals(category)) {
            throw error("第{0}行的“{1}”不是有效的引用，请写作[类别.名称]。", node.getLine(), text);
        }
        Map<String, Map<String, Object>> items = dataMap.get(category);
        // The item name is matched after trimming, within the resolved category only.
        Map<String, Object> item = items == null ? null : items.get(parts[1].trim());
        if (item == null) {
            throw error("第{0}行引用的“{1}”不存在或不可用。", node.getLine(), text);
        }
        String uniqueCode = String.valueOf(item.get("uniquecode"));
        // Every item found is recorded under its category, whatever its attribute part is.
        info.getUniqueCodeSet(category).add(uniqueCode);
        // A two-part reference whose item has unique code U gives [code.U] in the unique form and
        // plain U for execution.
        if (parts.length == 2) {
            return new String[] {"[" + category + "." + uniqueCode + "]", uniqueCode};
        }
        // Only BS and DM items have a third part, looked up in props and in results; any other
        // category given a third part fails below.
        String subKey = "BS".equals(category) ? "props" : "DM".equals(category) ? "results" : null;
        Map<String, Object> subMap = subKey == null ? null : (Map<String, Object>) item.get(subKey);
        Object subCode = subMap == null ? null : subMap.get(parts[2].trim());
        // More than three parts fails as well, even when the third part is found.
        if (parts.length > 3 || subCode == null) {
            throw error("第{0}行引用的“{1}”不存在或不可用。", node.getLine(), text);
        }
        if ("BS".equals(category)) {
            info.getBspUniqueCodeSet().add(String.valueOf(subCode));
            // A business item U with property P gives [BS.U.P] and U_@_P, and P is also recorded
            // in the property set.
            return new String[] {"[BS." + uniqueCode + "." + subCode + "]", uniqueCode + "_@_" + subCode};
        }
        // A data grading item U with result column R gives [DM.U.R] and U.R.
        return new String[] {"[DM." + uniqueCode + "." + subCode + "]", uniqueCode + "." + subCode};
    }

    /**
     * 结构检查：括号成对，条件块完整，运算符两边都有操作数，相邻的操作数之间有运算符。
     */
    private static void checkStructure(List<OriginalNode> nodes) {
        // Open brackets still waiting to be closed; the top is the most recent one.
        Deque<OriginalNode> parens = new ArrayDeque<>();
        // 条件块：每层记下是否已见“那么”、是否已见“否则”
        Deque<boolean[]> blocks = new ArrayDeque<>();
        OriginalNode prev = null;
        for (OriginalNode node : nodes) {
            String type = node.getType();
            if (OriginalNode.COMMENT.equals(type)) {
                continue;
            }
            if (OriginalNode.LPAREN.equals(type)) {
                parens.push(node);
            } else if (OriginalNode.RPAREN.equals(type)) {
                // A closing bracket with nothing open is reported at once.
                if (parens.isEmpty()) {
                    throw error("第{0}行多了一个“{1}”。", node.getLine(), ")");
                }
                parens.pop();
            } else if (OriginalNode.NEWLINE.equals(type) && !parens.isEmpty()) {
                throw error("第{0}行的括号没有闭合。", parens.peek().getLine(), "");
            }
            if (OriginalNode.KEYWORD.equals(type)) {
                String text = node.getText();
                // Each 如果 pushes its own entry, so a nested condition is checked apart from the
                // one enclosing it.
                if ("如果".equals(text)) {
                    blocks.push(new boolean[] {false, false});
                } else if ("那么".equals(text)) {
                    // 那么 must follow an open condition that has not had one yet.
                    if (blocks.isEmpty() || blocks.peek()[0]) {
                        throw error("第{0}行的“{1}”前缺少“如果”或“否则如果”。", node.getLine(), text);
                    }
                    blocks.peek()[0] = true;
                } else if ("否则如果".equals(text)) {
                    if (blocks.isEmpty() || !blocks.peek()[0]) {
                        throw error("第{0}行的“{1}”前缺少“如果 … 那么”。", node.getLine(), text);
                    }
                    if (blocks.peek()[1]) {
                        throw error("第{0}行的“{1}”不能出现在“否则”之后。", node.getLine(), text);
                    }
                    // 否则如果 starts a new condition, so another 那么 is required after it.
                    blocks.peek()[0] = false;
                } else if ("否则".equals(text) || "结束如果".equals(text)) {
                    // Both 否则 and 结束如果 need the current block to have seen 那么; for example, 如果 x
                    // 结束如果 fails.
                    if (blocks.isEmpty() || !blocks.peek()[0]) {
                        throw error("第{0}行的“{1}”前缺少“如果 … 那么”。", node.getLine(), text);
                    }
                    if ("否则".equals(text)) {
                        if (blocks.peek()[1]) {
                            throw error("第{0}行的“{1}”不能出现在“否则”之后。", node.getLine(), text);
                        }
                        blocks.peek()[1] = true;
                    }
                    if ("结束如果".equals(text)) {
                        // Closing the block makes the enclosing one current again.
                        blocks.pop();
                    }
                }
            }
            // Adjacency rules apply only within a line; nodes on either side of a newline are not
            // compared.
            if (prev != null && !OriginalNode.NEWLINE.equals(type) && !OriginalNode.NEWLINE.equals(prev.getType())) {
                boolean prevOperand = OPERANDS.contains(prev.getType());
                // A node starts an operand if it is a reference, number, string, word, function or
                // opening bracket; for example, ) followed by ( fails, and so does 1 followed by
                // [a.b].
                boolean operandStarts = OPERANDS.contains(type) && !OriginalNode.RPAREN.equals(type)
                    || OriginalNode.FUNC.equals(type) || OriginalNode.LPAREN.equals(type);
                if (prevOperand && operandStarts) {
                    throw error("第{0}行的“{1}”前缺少运算符。", node.getLine(), node.getText());
                }
                // Two operators in a row fail unless the second is -, so 1 * -2 passes and 1 * / 2
                // does not.
                if (OriginalNode.OPERATOR.equals(prev.getType()) && OriginalNode.OPERATOR.equals(type) && !"-".equals(node.getText())) {
                    throw error("第{0}行的运算符“{1}”前缺少操作数。", node.getLine(), node.getText());
                }
            }
            // An operator other than - right after a newline, opening bracket or comma has no left
            // operand; a leading - is allowed as a sign.
            if (OriginalNode.OPERATOR.equals(type) && prev != null && !"-".equals(node.getText())
                && (OriginalNode.NEWLINE.equals(prev.getType()) || OriginalNode.LPAREN.equals(prev.getType())
                    || OriginalNode.COMMA.equals(prev.getType()))) {
                throw error("第{0}行的运算符“{1}”前缺少操作数。", node.getLine(), node.getText());
            }
            // An operator followed by a newline, closing bracket, comma or any keyword except 空值
            // lacks a right operand; 空值 counts as a value.
            if (OriginalNode.OPERATOR.equals(prev == null ? null : prev.getType())
                && (OriginalNode.NEWLINE.equals(type) || OriginalNode.RPAREN.equals(type) || OriginalNode.COMMA.equals(type)
                    || OriginalNode.KEYWORD.equals(type) && !"空值".equals(node.getText()))) {
                throw error("第{0}行的运算符“{1}”后缺少操作数。", prev.getLine(), prev.getText());
            }
            prev = node;
        }
        // Brackets left open at the end are reported at the most recent one.
        if (!parens.isEmpty()) {
            throw error("第{0}行的括号没有闭合。", parens.peek().getLine(), "");
        }
        if (!blocks.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("“如果”缺少对应的“结束如果”。", "FormulaParseService_3", PROJECT));
        }
        // A formula ending on an operator fails too, since no later node triggered the check
        // above.
        if (prev != null && OriginalNode.OPERATOR.equals(prev.getType())) {
            throw error("第{0}行的运算符“{1}”后缺少操作数。", prev.getLine(), prev.getText());
        }
    }

    private static KDBizException error(String pattern, int line, String text) {
        // Math.abs keeps the reported line non-negative; all these messages share one resource key
        // and differ only in their pattern text.
        return new KDBizException(ResManager.loadKDString(pattern, "FormulaParseService_4", PROJECT, Math.abs(line), text));
    }
}
