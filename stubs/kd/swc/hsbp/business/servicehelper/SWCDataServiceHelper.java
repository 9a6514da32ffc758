// Stand-in of the maker's shared library: data access bound to one entity, on the in-memory store.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter("id", "=", pk).toArray());
    }
}
