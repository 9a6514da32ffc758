// Stand-in of the platform type: database access; ids come from the in-memory store.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long genLongId(String table) {
        return Store.get().genId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().genId();
        }
        return ids;
    }
}
