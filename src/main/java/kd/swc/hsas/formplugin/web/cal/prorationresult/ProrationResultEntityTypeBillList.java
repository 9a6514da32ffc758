/*
 * List control that overrides getEntityType to return the entity type given to its constructor, so
 * loading and display use that type.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * 分段结果列表控件：用加了动态字段的实体类型取数和显示。
 */
public class ProrationResultEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public ProrationResultEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
