// Stand-in of the platform type: localized texts; the host runs in zh_CN, so the given text is used.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        // 文本用 %s 占位（没有 {0} 这样的占位）时按 %s 填入参数
        if (text.contains("%s") && !text.matches("(?s).*\\{\\d+}.*")) {
            return String.format(java.util.Locale.ROOT, text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    /** 多语言文本：宿主只有中文。 */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
