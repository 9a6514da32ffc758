// Stand-in of the platform type: reads one page of list rows from the store with the list's filters.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** 列表视图取数前设定查询。 */
    public void setQuery(String entityId, QFilter[] filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        // 每页一个新的行类型：插件往里加的动态属性不影响缓存的实体类型
        DynamicObjectType base = Meta.entityType(entityId);
        DynamicObjectType type = new DynamicObjectType(base.getName());
        type.getProperties().addAll(base.getProperties());
        List<DynamicObject> rows = Store.get().query(entityId, filters, orderBy, -1);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        return new DynamicObjectCollection(type, null, start >= end ? List.of() : rows.subList(start, end));
    }
}
