/*
 * Adds to the base item result the entity name of the business item it came from.
 */
package kd.swc.hsas.common.dto.calitem;

/**
 * 业务数据核算结果：bizItemType 为业务项目所属实体（hsbs_bizitem 为薪酬业务项目，其余为考勤项目）。
 */
public class BsItemResultDTO extends BaseItemResultDTO {
    private String bizItemType;

    public String getBizItemType() {
        return bizItemType;
    }

    public void setBizItemType(String bizItemType) {
        this.bizItemType = bizItemType;
    }
}
