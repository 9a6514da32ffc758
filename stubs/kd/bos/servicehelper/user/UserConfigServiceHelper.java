// Stand-in of the platform service: per-user settings, kept in the store (entity bos_userconfig: user, key, setting).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {
    private static final String ENTITY = "bos_userconfig";

    private static DynamicObject find(long userId, String key) {
        QFilter filter = new QFilter("user", "=", userId).and("key", "=", key);
        return Store.get().query(ENTITY, filter.toArray(), null, 1).stream().findFirst().orElse(null);
    }

    /** 该用户该键的设置；没有时为 null。 */
    public static String getSetting(long userId, String key) {
        DynamicObject row = find(userId, key);
        return row == null ? null : row.getString("setting");
    }

    public static void setSetting(long userId, String key, String setting) {
        DynamicObject row = find(userId, key);
        if (row == null) {
            row = new DynamicObject(Meta.entityType(ENTITY));
            row.set("user", userId);
            row.set("key", key);
        }
        row.set("setting", setting);
        Store.get().put(ENTITY, row);
    }

    /** 清除该用户该键的设置。 */
    public static void clearSetting(long userId, String key) {
        DynamicObject row = find(userId, key);
        if (row != null) {
            Store.get().delete(ENTITY, row.getPkValue());
        }
    }
}
