// Stand-in of the maker's shared library: data access bound to one entity, on the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** 满足条件的第一条完整数据；没有时为 null。 */
    public DynamicObject queryOne(String selectFields, QFilter filter) {
        List<DynamicObject> rows = Store.get().query(entityName, filter == null ? null : filter.toArray(), null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
