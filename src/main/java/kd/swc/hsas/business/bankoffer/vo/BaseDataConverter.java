/*
 * Converts a value of uncertain type to Long, Integer, Boolean, BigDecimal or String, mapping null
 * and blank text to a default.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.math.BigDecimal;

/**
 * 值的类型转换（参数、接口返回值等来源不定的值）
 */
public final class BaseDataConverter {

    private BaseDataConverter() {
    }

    /** 转成目标类型；null 或空文本为 null，不能转换时抛出异常。 */
    public static Object convert(Object value, Class<?> type) {
        return convert(value, type, null);
    }

    /** 转成目标类型；null 或空文本时为默认值。 */
    public static Object convert(Object value, Class<?> type, Object defaultValue) {
        // Only text is treated as blank; a non-text value is never replaced by the default.
        if (value == null || (value instanceof CharSequence && value.toString().trim().isEmpty())) {
            return defaultValue;
        }
        // A value that already has the target type is returned as it is, which skips the text
        // rules below.
        if (type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == Long.class) {
            // Numbers are truncated, so 3.9 becomes 3, while the text "3.9" is parsed strictly and
            // throws NumberFormatException.
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        }
        if (type == Boolean.class) {
            // Only "1" or "true" in any case is true; any other text, "yes" included, gives false
            // rather than an error.
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == String.class) {
            return text;
        }
        // Any target type other than these five throws.
        throw new IllegalArgumentException("cannot convert " + value + " to " + type.getSimpleName());
    }
}
