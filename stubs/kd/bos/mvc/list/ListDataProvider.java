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
        // Each call queries every matching row and then takes the slice from start to start plus
        // limit, and a negative limit takes all rows. The platform's provider asks the database
        // for only that page.
        List<DynamicObject> rows = Store.get().query(entityId, filters, orderBy, -1);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        List<DynamicObject> page = start >= end ? List.of() : rows.subList(start, end);
        for (int i = 0; i < page.size(); i++) {
            // 行在本页的序号（从 1 起）
            page.get(i).set("fseq", i + 1);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null, page);
        lastType = type;
        queryResult = new kd.bos.entity.list.QueryResult();
        queryResult.setCollection(result);
        queryResult.setDataCount(rows.size());
        java.util.List<kd.bos.entity.datamodel.FmtField> fmtFields = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof kd.bos.entity.property.DecimalProp) {
                fmtFields.add(new kd.bos.entity.datamodel.FmtField(prop, prop.getName(), ""));
            }
        }
        queryResult.setNumberFormatProvider(new kd.bos.entity.NumberFormatProvider(fmtFields, result));
        return result;
    }

    private DynamicObjectType lastType;
    private kd.bos.entity.list.QueryResult queryResult;
    private List<kd.bos.entity.datamodel.ListField> listFields = new java.util.ArrayList<>();

    /** 最近一页数据的行类型（未取数时为实体类型）。 */
    public DynamicObjectType getEntityType() {
        return lastType != null ? lastType : Meta.entityType(entityId);
    }

    /** 最近一次取数的结果：数据、条数与数字格式。 */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        if (queryResult == null) {
            getData(0, -1);
        }
        return queryResult;
    }

    /** 满足条件的全部条数。 */
    public int getMaxCount() {
        return Store.get().query(entityId, filters, null, -1).size();
    }

    /** 列表的字段（列）；宿主取数前按列表的列设定。 */
    public List<kd.bos.entity.datamodel.ListField> getListFields() {
        return new java.util.ArrayList<>(listFields);
    }

    public void setListFields(List<kd.bos.entity.datamodel.ListField> listFields) {
        this.listFields = listFields == null ? new java.util.ArrayList<>() : listFields;
    }

    private final kd.bos.entity.list.QueryBuilder queryBuilder = new kd.bos.entity.list.QueryBuilder();

    /** 本次取数的查询（其中有要合计的字段）。 */
    public kd.bos.entity.list.QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** 合计行：对查询的全部数据按合计字段求和。 */
    public List<kd.bos.entity.list.SummaryResult> getSummaryResults() {
        List<kd.bos.entity.list.SummaryResult> results = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListField field : queryBuilder.getSumFields()) {
            java.math.BigDecimal total = java.math.BigDecimal.ZERO;
            for (DynamicObject row : Store.get().query(entityId, filters, null, -1)) {
                Object v = row.get(field.getListFieldKey());
                if (v instanceof Number) {
                    total = total.add(new java.math.BigDecimal(v.toString()));
                }
            }
            results.add(new kd.bos.entity.list.SummaryResult(field.getListFieldKey(), total));
        }
        return results;
    }

    /** 全选时只取主键；宿主不区分，答否。 */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
