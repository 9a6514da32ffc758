// Stand-in of the platform type: user permission checks, read from the store (bos_user.issuperuser, perm_userperm).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.get().find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }
}
