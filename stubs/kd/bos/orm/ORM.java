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
}
