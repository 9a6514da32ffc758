/*
 * Carries one item result for display and is the shared base of the accumulator, business data,
 * other and salary item result types. The result is kept as text. Where a numeric value is needed,
 * it lives in a subclass such as the salary item result. Every field starts null and is set
 * through plain setters.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.Date;

/**
 * 核算项目结果：项目、数据类型、展示用结果、分段序号与起止日期、计算区块。
 */
public class BaseItemResultDTO {
    /**
     * Id, number and name together identify the item; number and name are carried for display.
     */
    private Long itemId;
    private String itemNumber;
    private String itemName;
    /** 数据类型 hsbs_datatype 的 id */
    private Long dataType;
    /** 按数据类型格式化后的结果 */
    private String itemResult;
    /**
     * Together with startDate and endDate, marks the proration segment this result belongs to.
     */
    private Integer prorationIndex;
    private Date startDate;
    private Date endDate;
    private String calBlock;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public String getItemResult() {
        return itemResult;
    }

    public void setItemResult(String itemResult) {
        this.itemResult = itemResult;
    }

    public Integer getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(Integer prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }
}
