// Stand-in host: evaluates a formula's execute expression for the calculation service's simulation (IHSCSService).
package kd.bos.host.service.hscs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * 执行表达式（公式保存时 FormulaParseService 写入的 executeexp）的求值。
 * <p>
 * 语句：num|date|text 变量 [= 表达式]，变量 = 表达式，result = 表达式，
 * if 条件 then … elseif 条件 then … else … endif，exit（结束公式）。
 * 表达式：or、and，比较 == != &lt; &lt;= &gt; &gt;= 与 like（文本包含），+ - * /，负号，括号，数、"文本"、null、
 * 公式依赖的项目（唯一编码，业务项目属性写作 项目_@_属性）、已声明的变量、函数 MAX（取大值）与 ROUND（四舍五入）。
 * 项目的值取自请求，没有值的项目为空值；空值只能以 == / != 比较，参与运算时报错。
 * 出错时抛出 KDBizException，消息说明原因。
 */
final class FormulaEvaluator {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|\\.?\\d+(?:\\.\\d*)?|[\\p{L}\\p{N}_.@]+|>=|<=|==|!=|[-+*/<>=(),])");
    /** 运算符按优先级从低到高 */
    private static final List<Set<String>> LEVELS = List.of(Set.of("or"), Set.of("and"),
        Set.of("==", "!=", "<", "<=", ">", ">=", "like"), Set.of("+", "-"), Set.of("*", "/"));
    private static final Map<String, Class<?>> KINDS = Map.of("num", BigDecimal.class, "date", Date.class, "text", String.class);
    private static final Map<String, String> KIND_NAMES = Map.of("num", "数值", "date", "日期", "text", "文本");
    private static final Set<String> BLOCK_ENDS = Set.of("elseif", "else", "endif");
    private static final String RESULT = "result";

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    /** 公式依赖的项目 */
    private final Set<String> items = new HashSet<>();
    /** 请求中的项目值 */
    private final Map<String, Object> itemValues;
    /** 已声明的变量 -> 类型 */
    private final Map<String, String> declared = new HashMap<>();
    /** 变量与 result 的当前值 */
    private final Map<String, Object> variables = new HashMap<>();

    /** 表达式：原文（报错时指出）与求值。 */
    private record Node(String text, Supplier<Object> value) {
    }

    FormulaEvaluator(DynamicObject formula, Map<String, Object> itemValues) {
        this.itemValues = itemValues;
        for (String field : new String[] {"dependonsitem", "dependonspitem", "dependonftitem", "dependonacc", "dependonbsitem", "dependondatagrade"}) {
            items.addAll(codes(formula, field));
        }
        for (String bsItem : codes(formula, "dependonbsitem")) {
            codes(formula, "bsitemprop").forEach(prop -> items.add(bsItem + "_@_" + prop));
        }
        String exp = formula.getString("executeexp");
        Matcher matcher = TOKEN.matcher(exp);
        while (pos < exp.length() && !exp.substring(pos).isBlank()) {
            if (!matcher.region(pos, exp.length()).lookingAt()) {
                throw error("公式中有无法识别的“{0}”。", exp.substring(pos).trim());
            }
            tokens.add(matcher.group(1));
            pos = matcher.end();
        }
        pos = 0;
    }

    /** 公式里以逗号分隔的编码。 */
    static List<String> codes(DynamicObject formula, String field) {
        String text = formula.getString(field);
        return text == null || text.isBlank() ? List.of() : List.of(text.split(","));
    }

    /** 执行公式，返回 result 的值（未赋值时为空值）。 */
    Object evaluate() {
        List<BooleanSupplier> steps = block();
        if (pos < tokens.size()) {
            throw error("公式在“{0}”处无法继续，缺少对应的“if”或多写了内容。", tokens.get(pos));
        }
        run(steps);
        return variables.get(RESULT);
    }

    private List<BooleanSupplier> block() {
        List<BooleanSupplier> steps = new ArrayList<>();
        while (pos < tokens.size() && !BLOCK_ENDS.contains(tokens.get(pos))) {
            steps.add(statement());
        }
        return steps;
    }

    /** 依次执行，遇到 exit 时返回 false。 */
    private static boolean run(List<BooleanSupplier> steps) {
        for (BooleanSupplier step : steps) {
            if (!step.getAsBoolean()) {
                return false;
            }
        }
        return true;
    }

    private BooleanSupplier statement() {
        String word = next();
        if ("exit".equals(word)) {
            return () -> false;
        }
        if ("if".equals(word)) {
            return condition();
        }
        if (KINDS.containsKey(word)) {
            String name = next();
            declared.put(name, word);
            if (!"=".equals(peek())) {
                return assign(name, new Node("null", () -> null));
            }
            word = name;
        } else if (!RESULT.equals(word) && !declared.containsKey(word)) {
            throw error("“{0}”不是已声明的变量，不能赋值。", word);
        }
        expect("=");
        return assign(word, level(0));
    }

    private BooleanSupplier assign(String name, Node node) {
        return () -> {
            Object value = node.value().get();
            String kind = declared.get(name);
            if (value != null && kind != null && !KINDS.get(kind).isInstance(value)) {
                throw error("变量“{0}”声明为{1}，不能取“{2}”的值。", name, KIND_NAMES.get(kind), node.text());
            }
            variables.put(name, value);
            return true;
        };
    }

    private BooleanSupplier condition() {
        List<Node> conditions = new ArrayList<>();
        List<List<BooleanSupplier>> branches = new ArrayList<>();
        String word = "if";
        while (!"endif".equals(word)) {
            if ("else".equals(word)) {
                conditions.add(new Node(word, () -> Boolean.TRUE));
            } else {
                conditions.add(level(0));
                expect("then");
            }
            branches.add(block());
            word = next();
        }
        return () -> {
            for (int i = 0; i < conditions.size(); i++) {
                if (truth(conditions.get(i))) {
                    return run(branches.get(i));
                }
            }
            return true;
        };
    }

    /** 第 level 级的二元运算，左结合。 */
    private Node level(int level) {
        if (level == LEVELS.size()) {
            return unary();
        }
        int start = pos;
        Node left = level(level + 1);
        while (LEVELS.get(level).contains(peek())) {
            String operator = next();
            Node first = left;
            Node second = level(level + 1);
            left = new Node(text(start), () -> apply(operator, first, second));
        }
        return left;
    }

    private Node unary() {
        int start = pos;
        if ("-".equals(peek())) {
            next();
            Node operand = unary();
            return new Node(text(start), () -> number(operand).negate());
        }
        String word = next();
        if ("(".equals(word)) {
            Node inner = level(0);
            expect(")");
            return new Node(text(start), inner.value());
        }
        if ("null".equals(word)) {
            return new Node(word, () -> null);
        }
        if (word.startsWith("\"")) {
            String text = word.substring(1, word.length() - 1);
            return new Node(word, () -> text);
        }
        if (Character.isDigit(word.charAt(0)) || word.startsWith(".")) {
            BigDecimal number = new BigDecimal(word);
            return new Node(word, () -> number);
        }
        if ("(".equals(peek())) {
            return function(word, start);
        }
        if (declared.containsKey(word)) {
            return new Node(word, () -> variables.get(word));
        }
        if (items.contains(word)) {
            return new Node(word, () -> itemValues.get(word));
        }
        if (word.startsWith("DM_") && items.contains(word.split("\\.")[0])) {
            // In this stub, a data-grading reference (a DM_ item with a dotted part) parses but
            // always fails with a not-implemented error when it is evaluated, so no grading value
            // can ever be read here.
            return new Node(word, () -> {
                throw error("数据分级“{0}”在模拟计算中尚未实现。", word);
            });
        }
        throw error("“{0}”不是公式依赖的项目，也不是已声明的变量。", word);
    }

    private Node function(String code, int start) {
        expect("(");
        List<Node> args = new ArrayList<>();
        while (!")".equals(peek())) {
            if (!args.isEmpty()) {
                expect(",");
            }
            args.add(level(0));
        }
        next();
        return new Node(text(start), () -> call(code, args));
    }

    private Object call(String code, List<Node> args) {
        boolean max = "MAX".equals(code);
        if (!max && !"ROUND".equals(code)) {
            // In this stub, any function other than MAX and ROUND is looked up in hsbs_function
            // only to name it in the error, and then evaluation fails with a not-implemented
            // message. The payroll engine itself computes the functions registered there.
            DynamicObject function = Store.get().query("hsbs_function", new QFilter("uniquecode", "=", code).toArray(), null, 1)
                .stream().findFirst().orElse(null);
            throw error("函数“{0}”在模拟计算中尚未实现。", function == null ? code : function.getString("name"));
        }
        if (args.isEmpty() || !max && args.size() > 2) {
            throw error("函数“{0}”的参数个数不对。", code);
        }
        List<BigDecimal> numbers = args.stream().map(this::number).toList();
        return max ? Collections.max(numbers)
            : numbers.get(0).setScale(numbers.size() > 1 ? numbers.get(1).intValue() : 0, RoundingMode.HALF_UP);
    }

    private Object apply(String operator, Node first, Node second) {
        if ("or".equals(operator)) {
            return truth(first) || truth(second);
        }
        if ("and".equals(operator)) {
            return truth(first) && truth(second);
        }
        Object a = first.value().get();
        Object b = second.value().get();
        if (a == null || b == null) {
            if ("==".equals(operator) || "!=".equals(operator)) {
                return "==".equals(operator) == (a == b);
            }
            throw error("“{0}”为空值，不能参与“{1}”运算。", (a == null ? first : second).text(), operator);
        }
        switch (operator) {
            case "+":
                return number(first, a).add(number(second, b));
            case "-":
                return number(first, a).subtract(number(second, b));
            case "*":
                return number(first, a).multiply(number(second, b));
            case "/":
                if (number(second, b).signum() == 0) {
                    throw error("除数“{0}”为零。", second.text());
                }
                return number(first, a).divide((BigDecimal) b, 18, RoundingMode.HALF_UP);
            case "like":
                return a.toString().contains(b.toString());
            default:
                return compare(operator, first, a, second, b);
        }
    }

    private static boolean compare(String operator, Node first, Object a, Node second, Object b) {
        boolean sameType = a.getClass() == b.getClass() || a instanceof Date && b instanceof Date;
        if (!sameType || !(a instanceof Comparable)) {
            throw error("“{0}”与“{1}”的类型不同，不能比较。", first.text(), second.text());
        }
        @SuppressWarnings("unchecked")
        int c = ((Comparable<Object>) a).compareTo(b);
        switch (operator) {
            case "==":
                return c == 0;
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private BigDecimal number(Node node) {
        Object value = node.value().get();
        if (value == null) {
            throw error("“{0}”为空值，不能参与运算。", node.text());
        }
        return number(node, value);
    }

    private static BigDecimal number(Node node, Object value) {
        if (!(value instanceof BigDecimal)) {
            throw error("“{0}”不是数值，不能参与算术运算。", node.text());
        }
        return (BigDecimal) value;
    }

    private static boolean truth(Node node) {
        Object value = node.value().get();
        if (!(value instanceof Boolean)) {
            throw error("“{0}”不是条件。", node.text());
        }
        return (Boolean) value;
    }

    private String text(int start) {
        return String.join(" ", tokens.subList(start, pos));
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("公式在“{0}”之后不完整。", tokens.isEmpty() ? "" : tokens.get(tokens.size() - 1));
        }
        return tokens.get(pos++);
    }

    private void expect(String token) {
        String word = next();
        if (!token.equals(word)) {
            throw error("公式在“{0}”处应为“{1}”。", word, token);
        }
    }

    static KDBizException error(String pattern, Object... args) {
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        return new KDBizException(MessageFormat.format(pattern, texts));
    }
}
