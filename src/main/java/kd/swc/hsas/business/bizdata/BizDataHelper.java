/*
 * Turns usage-count options into QFilter conditions on a usage-count field. options flattens
 * strings, arrays and collections into option codes, and each known code adds one OR branch. The
 * static builder is also used by the attendance list helper.
 */
package kd.swc.hsas.business.bizdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 薪资业务数据的公共规则
 */
public class BizDataHelper {

    /** 使用次数选项：未使用 */
    public static final String USAGE_NONE = "0";
    /** 使用次数选项：使用一次 */
    public static final String USAGE_ONCE = "1";
    /** 使用次数选项：使用多次 */
    public static final String USAGE_MULTI = "2";

    /**
     * 把使用次数选项（一个或多个，也可为 ",0,2" 这样的多选串）换成 usagecount 上的条件，多个选项之间为或。
     * 没有可识别的选项时条件恒假。
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        return buildUsageCountFilter("usagecount", value);
    }

    /** 同上，条件建在给定的使用次数字段上。 */
    public static QFilter buildUsageCountFilter(String field, Object value) {
        // Example: ",0,2" gives usagecount = 0 OR usagecount > 1.
        QFilter result = null;
        for (String option : options(value)) {
            QFilter one;
            if (USAGE_NONE.equals(option)) {
                one = new QFilter(field, "=", 0);
            } else if (USAGE_ONCE.equals(option)) {
                one = new QFilter(field, "=", 1);
            } else if (USAGE_MULTI.equals(option)) {
                one = new QFilter(field, ">", 1);
            } else {
                // Unknown codes are skipped without an error.
                continue;
            }
            result = result == null ? one : result.or(one);
        }
        // With no known code, 1 != 1 matches nothing, so an empty selection returns no rows rather
        // than all of them.
        return result == null ? new QFilter("1", "!=", 1) : result;
    }

    /**
     * Recurses into nested collections and arrays; null adds nothing, and text is split on commas
     * with blank parts dropped.
     */
    private static List<String> options(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                list.addAll(options(v));
            }
        } else if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                list.addAll(options(v));
            }
        } else if (value != null) {
            for (String part : value.toString().split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }
}
