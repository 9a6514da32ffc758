// Stand-in of the maker's shared library: data access bound to one entity, on the in-memory store.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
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

    /** 按主键读一条完整数据（基础资料为数据包，含分录）；没有时为 null。 */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.get().find(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.get().find(entityName, pk);
    }

    /** 满足条件的第一条完整数据；没有时为 null。 */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 满足条件的完整数据。 */
    /** 按主键删一条。 */
    public void deleteOne(Object pk) {
        Store.get().delete(entityName, pk);
    }

    /** 删去满足条件的数据，返回删除条数。 */
    public int deleteByFilter(QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.get().query(entityName, filters, null, -1)) {
            if (Store.get().delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    /** 平铺为选择字段的查询结果。 */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    /** 平铺查询的第一条；没有时为 null。 */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 按主键平铺查询一条；没有时为 null。 */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** 满足条件的数据条数。 */
    public int count(QFilter[] filters) {
        return Store.get().query(entityName, filters, null, -1).size();
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    /** 该主键的数据是否存在。 */
    public boolean isExists(Object pk) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    /** 按主键读出完整数据（含分录与基础资料）；没有时为 null。 */
    public DynamicObject loadSingle(Object pk) {
        return Store.get().find(entityName, pk);
    }

    /** 满足条件、按 orderBy 排序后的第一条完整数据；没有时为 null。 */
    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, orderBy == null || orderBy.isEmpty() ? null : orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 保存一条数据到存储，返回主键。 */
    public Object saveOne(DynamicObject data) {
        return Store.get().put(entityName, data);
    }

    /** 平铺查询的结果作为数据集。 */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return kd.bos.algo.DataSet.of(queryOriginalCollection(selectFields, filters));
    }

    /** 该实体的空数据包。 */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(kd.bos.host.Meta.entityType(entityName));
    }

    /** 实体的数据条数。 */
    public int count() {
        return Store.get().query(entityName, null, null, -1).size();
    }

    /** 满足条件的数据中该字段不同取值的个数。 */
    public int count(String entity, String field, QFilter[] filters, kd.bos.orm.query.WithDistinctable distinct) {
        java.util.Set<Object> values = new java.util.HashSet<>();
        for (DynamicObject row : Store.get().query(entity, filters, null, -1)) {
            Object v = row.get(field);
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return values.size();
    }
}
