// Stand-in of the platform type: the object-relational access, counting on the in-memory store.
package kd.bos.orm;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.get().query(entityName, filters, null, -1).size();
    }

    /** 预先生成若干主键。 */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().genId();
        }
        return ids;
    }
}
