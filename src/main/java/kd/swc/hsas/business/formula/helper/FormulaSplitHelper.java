/*
 * Tokenises formula text in one left-to-right scan into OriginalNode tokens tagged with line
 * numbers; FormulaDataServiceHelper translates these tokens and FormulaFormatHelper lays them out.
 * Full-width parentheses, full-width commas and curly quotes are normalised to ASCII. Keywords
 * come from FormulaOperatorUtils, longest first. Malformed input raises KDBizException naming the
 * line.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.utils.FormulaOperatorUtils;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 把公式原文拆成节点。引用写作 [类别.名称] 或 [业务项目.名称.属性]，文本用双引号，
 * 行注释以 // 开头到行尾，块注释写在 /* 与 *&#47; 之间。
 */
public class FormulaSplitHelper {

    private static final String PROJECT = "swc-hsas-business";

    /** 拆分，注释保留为节点。 */
    public List<OriginalNode> getOriginalNodesWithComment(String exp) {
        return split(exp, true);
    }

    /** 拆分，去掉注释。 */
    public List<OriginalNode> getOriginalNodes(String exp) {
        return split(exp, false);
    }

    private List<OriginalNode> split(String exp, boolean withComment) {
        List<OriginalNode> nodes = new ArrayList<>();
        // A null expression yields an empty list rather than an error.
        if (exp == null) {
            return nodes;
        }
        String[] keywords = FormulaOperatorUtils.getKeywords();
        // One-based line counter used in nodes and in error messages.
        int line = 1;
        int i = 0;
        int n = exp.length();
        while (i < n) {
            char c = exp.charAt(i);
            if (c == '\n') {
                // Newlines become nodes so the formatter keeps line breaks; other whitespace,
                // including a carriage return, is dropped.
                nodes.add(new OriginalNode(OriginalNode.NEWLINE, "\n", line));
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (exp.startsWith("//", i)) {
                // The comment stops before its newline, leaving that newline to produce its own
                // node.
                int end = exp.indexOf('\n', i);
                end = end < 0 ? n : end;
                if (withComment) {
                    nodes.add(new OriginalNode(OriginalNode.COMMENT, exp.substring(i, end).trim(), line));
                }
                i = end;
            } else if (exp.startsWith("/*", i)) {
                int end = exp.indexOf("*/", i + 2);
                if (end < 0) {
                    throw error("第{0}行的块注释没有结束。", line);
                }
                String text = exp.substring(i, end + 2);
                if (withComment) {
                    nodes.add(new OriginalNode(OriginalNode.COMMENT, text, line));
                }
                // Newlines inside a block comment only advance the counter; they emit no NEWLINE
                // nodes.
                line += text.length() - text.replace("\n", "").length();
                i = end + 2;
            } else if (c == '[') {
                int end = exp.indexOf(']', i);
                // A reference must close on its own line.
                if (end < 0 || exp.substring(i, end).indexOf('\n') >= 0) {
                    throw error("第{0}行的引用缺少“]”。", line);
                }
                nodes.add(new OriginalNode(OriginalNode.REF, exp.substring(i, end + 1), line));
                i = end + 1;
            } else if (c == '"' || c == '“' || c == '”') {
                int end = i + 1;
                // Any straight or curly quote ends the text, whichever one opened it, and the
                // token is rewritten with straight quotes.
                while (end < n && "\"“”".indexOf(exp.charAt(end)) < 0 && exp.charAt(end) != '\n') {
                    end++;
                }
                if (end >= n || exp.charAt(end) == '\n') {
                    throw error("第{0}行的文本缺少结束的引号。", line);
                }
                nodes.add(new OriginalNode(OriginalNode.STRING, "\"" + exp.substring(i + 1, end) + "\"", line));
                i = end + 1;
            } else if (c == '(' || c == '（') {
                nodes.add(new OriginalNode(OriginalNode.LPAREN, "(", line));
                i++;
            } else if (c == ')' || c == '）') {
                nodes.add(new OriginalNode(OriginalNode.RPAREN, ")", line));
                i++;
            } else if (c == ',' || c == '，') {
                nodes.add(new OriginalNode(OriginalNode.COMMA, ",", line));
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(exp.charAt(i + 1)))) {
                int end = i;
                while (end < n && (Character.isDigit(exp.charAt(end)) || exp.charAt(end) == '.')) {
                    end++;
                }
                nodes.add(new OriginalNode(OriginalNode.NUMBER, exp.substring(i, end), line));
                i = end;
            } else if ("+-*/<>=!".indexOf(c) >= 0) {
                // Two-character comparisons are tried first so that >= isn't split into > and =; a
                // ! not followed by = is rejected.
                String two = i + 1 < n ? exp.substring(i, i + 2) : "";
                if (">=".equals(two) || "<=".equals(two) || "==".equals(two) || "!=".equals(two)) {
                    nodes.add(new OriginalNode(OriginalNode.OPERATOR, two, line));
                    i += 2;
                } else if (c == '!') {
                    throw error("第{0}行有无法识别的字符“!”。", line);
                } else {
                    nodes.add(new OriginalNode(OriginalNode.OPERATOR, String.valueOf(c), line));
                    i++;
                }
            } else {
                String keyword = null;
                // Keywords are sorted longest first, so 否则如果 wins over 否则.
                for (String k : keywords) {
                    if (exp.startsWith(k, i)) {
                        keyword = k;
                        break;
                    }
                }
                if (keyword != null) {
                    nodes.add(new OriginalNode(OriginalNode.KEYWORD, keyword, line));
                    i += keyword.length();
                    continue;
                }
                int end = i;
                // Word characters include dots and underscores; inside a CJK word the scan stops
                // where a keyword starts.
                while (end < n && isWordChar(exp.charAt(end)) && !startsWithKeyword(exp, end, keywords, end > i)) {
                    end++;
                }
                if (end == i) {
                    throw error("第{0}行有无法识别的字符“{1}”。", line, c);
                }
                String word = exp.substring(i, end);
                int next = end;
                while (next < n && exp.charAt(next) == ' ') {
                    next++;
                }
                // Only spaces are skipped before the parenthesis that marks a function call; a tab
                // or newline in between leaves a WORD.
                boolean isFunc = next < n && (exp.charAt(next) == '(' || exp.charAt(next) == '（');
                nodes.add(new OriginalNode(isFunc ? OriginalNode.FUNC : OriginalNode.WORD, word, line));
                i = end;
            }
        }
        return nodes;
    }

    private static boolean startsWithKeyword(String exp, int pos, String[] keywords, boolean inWord) {
        // 中文单词里出现关键字时在此断开，例如“基本工资并且”拆为“基本工资”与“并且”
        if (!inWord || exp.charAt(pos) < 0x4e00) {
            return false;
        }
        for (String k : keywords) {
            if (exp.startsWith(k, pos)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    private static KDBizException error(String pattern, int line) {
        // The pattern is resolved through ResManager, which fills the line number into {0}.
        return new KDBizException(ResManager.loadKDString(pattern, "FormulaSplitHelper_0", PROJECT, line));
    }

    private static KDBizException error(String pattern, int line, char c) {
        return new KDBizException(ResManager.loadKDString(pattern, "FormulaSplitHelper_0", PROJECT, line, String.valueOf(c)));
    }
}
