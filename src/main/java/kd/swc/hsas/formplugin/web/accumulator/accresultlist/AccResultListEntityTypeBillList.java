/*
 * List control that keeps a caller-supplied entity type, fixed at construction, and returns it
 * from getEntityType.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * 累加结果列表控件：用带扩展列属性的实体类型建列表
 */
public class AccResultListEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public AccResultListEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
