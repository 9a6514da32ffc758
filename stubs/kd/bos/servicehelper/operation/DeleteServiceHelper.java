// Stand-in of the platform service: deletes rows of the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.get().query(entity, filters, null, -1)) {
            if (Store.get().delete(entity, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
    }
}
