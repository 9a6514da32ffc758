// Stand-in of the maker's shared library: before the base data a field refers to is looked up by number.
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private final String entityId;
    private final String fieldId;
    private final String refEntityId;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String entityId, String fieldId, String refEntityId, QFilter[] filters) {
        this.entityId = entityId;
        this.fieldId = fieldId;
        this.refEntityId = refEntityId;
        this.filters = filters;
    }

    /** 导入的实体。 */
    public String getEntityId() {
        return entityId;
    }

    /** 引用基础资料的字段。 */
    public String getFieldId() {
        return fieldId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
