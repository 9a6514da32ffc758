// Stand-in of the maker's shared library: numbers from coding rules (counters kept in the store).
package kd.swc.hsbp.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * 编码规则：bos_coderule（entity 实体、prefix 前缀、length 流水号长度、seq 当前流水号）。
 */
public final class CodeRuleHelper {
    /** 编码规则异常 */
    public static class CodeRuleException extends KDBizException {
        private static final long serialVersionUID = 1L;

        public CodeRuleException(String message) {
            super(message);
        }
    }

    private CodeRuleHelper() {
    }

    /** 取该实体的下一个编码；没有编码规则时抛出编码规则异常。 */
    public static synchronized String getNumber(String entityNumber) {
        java.util.List<DynamicObject> rules = Store.get().query("bos_coderule", new QFilter("entity", "=", entityNumber).toArray(), null, 1);
        if (rules.isEmpty()) {
            throw new CodeRuleException("“" + entityNumber + "”没有可用的编码规则，请先设置编码规则。");
        }
        DynamicObject rule = rules.get(0);
        int seq = rule.getInt("seq") + 1;
        rule.set("seq", seq);
        Store.get().put("bos_coderule", rule);
        int length = Math.max(rule.getInt("length"), 1);
        return rule.getString("prefix") + String.format("%0" + length + "d", seq);
    }

    /** 编码规则异常的提示；其他异常为 null。 */
    public static String getCodeRuleExceptionInfo(Exception exception) {
        if (exception instanceof CodeRuleException) {
            return exception.getMessage();
        }
        return null;
    }
}
