// Stand-in of the platform service: writes data packages to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.get().put(objs[i].getDynamicObjectType().getName(), objs[i]);
        }
        return pks;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }
}
