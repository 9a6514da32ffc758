/*
 * Lays out a node list from FormulaSplitHelper as text. Tokens are appended to a line buffer,
 * flush indents the buffer and stores it as a line, and keywords move a nesting depth up or down.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 公式格式化：每个语句一行，条件块按层缩进四个空格，“那么”“否则”后换行，
 * 运算符两边各留一个空格，括号内侧与逗号前不留空格，注释原样保留。
 */
public final class FormulaFormatHelper {

    private static final String INDENT = "    ";

    private FormulaFormatHelper() {
    }

    public static String formatFormula(List<OriginalNode> nodes) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // depth is the nesting for lines still to come, while lineDepth is fixed for the line
        // being built, so a dedent can first flush the old line at its old indent.
        int depth = 0;
        int lineDepth = 0;
        OriginalNode prev = null;
        for (OriginalNode node : nodes) {
            String type = node.getType();
            String text = node.getText();
            if (OriginalNode.NEWLINE.equals(type)) {
                flush(lines, line, lineDepth);
                lineDepth = depth;
                prev = null;
                continue;
            }
            // Closing keywords finish the pending line and dedent before they are written; the
            // depth is clamped at zero so an unmatched 结束如果 can't make it negative.
            if (OriginalNode.KEYWORD.equals(type) && ("否则如果".equals(text) || "否则".equals(text) || "结束如果".equals(text))) {
                flush(lines, line, lineDepth);
                depth = Math.max(0, depth - 1);
                lineDepth = depth;
                prev = null;
            }
            // A minus is unary at line start or after an operator, open paren, comma or keyword,
            // as in x = -1 or f(-a).
            node.setUnary(OriginalNode.OPERATOR.equals(type) && "-".equals(text) && (prev == null
                || OriginalNode.OPERATOR.equals(prev.getType()) || OriginalNode.LPAREN.equals(prev.getType())
                || OriginalNode.COMMA.equals(prev.getType()) || OriginalNode.KEYWORD.equals(prev.getType())));
            if (line.length() == 0) {
                lineDepth = depth;
            } else if (needSpace(prev, node)) {
                line.append(' ');
            }
            line.append(text);
            prev = node;
            if (OriginalNode.KEYWORD.equals(type)) {
                // 否则 dedents above itself and indents the lines after it, so 如果 a 那么, x = 1, 否则, x
                // = 0, 结束如果 land at depths 0, 1, 0, 1 and 0.
                if ("那么".equals(text) || "否则".equals(text)) {
                    flush(lines, line, lineDepth);
                    depth++;
                    lineDepth = depth;
                    prev = null;
                } else if ("结束如果".equals(text)) {
                    flush(lines, line, lineDepth);
                    prev = null;
                }
            } else if (OriginalNode.COMMENT.equals(type) && text.startsWith("//")) {
                flush(lines, line, lineDepth);
                prev = null;
            }
        }
        flush(lines, line, lineDepth);
        return String.join("\n", lines);
    }

    private static void flush(List<String> lines, StringBuilder line, int depth) {
        // Empty buffers are skipped, so consecutive newlines never leave blank lines.
        if (line.length() == 0) {
            return;
        }
        StringBuilder indented = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indented.append(INDENT);
        }
        lines.add(indented.append(line).toString());
        line.setLength(0);
    }

    private static boolean needSpace(OriginalNode prev, OriginalNode node) {
        if (prev == null) {
            return false;
        }
        String type = node.getType();
        String prevType = prev.getType();
        if (OriginalNode.RPAREN.equals(type) || OriginalNode.COMMA.equals(type)) {
            return false;
        }
        if (OriginalNode.LPAREN.equals(prevType)) {
            return false;
        }
        if (OriginalNode.LPAREN.equals(type) && OriginalNode.FUNC.equals(prevType)) {
            return false;
        }
        // 一元负号与其操作数之间不留空格
        return !prev.isUnary();
    }
}
