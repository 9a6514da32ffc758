// Stand-in of the platform type: localized texts; the host runs in zh_CN, so the given text is used.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }
}
