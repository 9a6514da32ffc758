// Stand-in of the platform service: queries on the in-memory store, rows flattened to the select fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[][] columns = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] c : columns) {
            rowType.addProperty(new DynamicProperty(c[1], Object.class));
        }
        MainEntityType type = Meta.entityType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : Store.get().query(entity, filters, orderBy, top)) {
            String entry = null;
            for (String[] c : columns) {
                String head = c[0].split("\\.")[0];
                if (type.getProperty(head) instanceof EntryProp) {
                    entry = head;
                }
            }
            if (entry == null) {
                result.add(flat(rowType, row, columns, null, null));
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    result.add(flat(rowType, row, columns, entry, entryRow));
                }
            }
        }
        return result;
    }

    private static DynamicObject flat(DynamicObjectType rowType, DynamicObject row, String[][] columns, String entry, DynamicObject entryRow) {
        DynamicObject out = new DynamicObject(rowType);
        for (String[] c : columns) {
            Object v;
            if (entry != null && c[0].startsWith(entry + ".")) {
                v = entryRow.get(c[0].substring(entry.length() + 1));
            } else {
                v = row.get(c[0]);
            }
            out.set(c[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    /** 选择字段：{路径, 结果名}，支持 "a.b as c"。 */
    static String[][] columns(String selectFields) {
        List<String[]> list = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            list.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return list.toArray(new String[0][]);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().query(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().find(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Store.get().query(entity, filters, orderBy, top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }
}
