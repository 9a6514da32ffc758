// Stand-in of the platform service: loads whole data packages from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.entityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = Store.get().find(entity, pk);
        if (obj == null) {
            throw new kd.bos.exception.KDBizException("数据不存在或已被删除：" + entity + " " + pk);
        }
        return obj;
    }

    /**
     * The platform loads only the properties named in selectProperties, but this stub ignores them
     * and returns the whole stored object.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entity, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    /**
     * selectProperties is ignored here and in the other load overloads, so each returned object
     * carries all of its stored fields, not only the selected ones as on the platform.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.get().query(entity, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    /** 分页读取：第 pageIndex 页（从 0 起），每页 pageSize 条。 */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> rows = Store.get().query(entity, filters, orderBy, -1);
        int from = Math.min(rows.size(), pageIndex * pageSize);
        int to = Math.min(rows.size(), from + pageSize);
        return rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().find(type.getName(), pk);
            if (obj != null) {
                rows.add(obj);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.get().query(entity, filters, null, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, Meta.entityType(entity))) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
