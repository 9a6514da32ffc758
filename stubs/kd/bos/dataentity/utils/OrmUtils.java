// Stand-in of the platform type: copies of data packages.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class OrmUtils {
    private OrmUtils() {
    }

    /** 深拷贝；clearPrimaryKeyValue 为真时去掉主键。 */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy(source, false);
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
