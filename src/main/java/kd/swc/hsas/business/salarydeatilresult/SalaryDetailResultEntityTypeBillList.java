/*
 * List control whose entity type is a field set in the constructor and replaceable through
 * setEntityType, so the list uses whatever type was set last.
 */
package kd.swc.hsas.business.salarydeatilresult;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * 薪资明细结果列表控件：取数用的实体类型由插件给出（核算名单加上结果模板的项目属性），可随切换模板更换。
 */
public class SalaryDetailResultEntityTypeBillList extends BillList {
    private MainEntityType entityType;

    public SalaryDetailResultEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Returns the stored field instead of a type the list would resolve itself.
     */
    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }
}
