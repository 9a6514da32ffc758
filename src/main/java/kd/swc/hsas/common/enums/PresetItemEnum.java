/*
 * Lists the fixed template items, each with a stable item id, the import column it matches, a
 * display name, a data type id and a localized hint. All entries but CALCOUNT share one data type
 * id. itemName is a plain string; only the hint goes through MultiLangEnumBridge.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 项目映射模板的预置项目：导入文件中每行定位薪资档案与核算任务所需的列。
 */
public enum PresetItemEnum {
    /** 薪资档案编号 */
    FILENUMBER(1L, "filenumber", "薪资档案编号", 1010L, new MultiLangEnumBridge("必填，人员薪资档案的编号。", "PresetItemEnum_0", "swc-hsas-common")),
    /** 薪资核算组 */
    PAYROLLGROUP(2L, "payrollgroup", "薪资核算组", 1010L, new MultiLangEnumBridge("必填，薪资核算组名称。", "PresetItemEnum_1", "swc-hsas-common")),
    /** 期间类型 */
    PERIODTYPE(3L, "periodtypename", "期间类型", 1010L, new MultiLangEnumBridge("必填，期间类型名称。", "PresetItemEnum_2", "swc-hsas-common")),
    /** 期间 */
    PERIOD(4L, "periodname", "期间", 1010L, new MultiLangEnumBridge("必填，期间名称，如2023-01。", "PresetItemEnum_3", "swc-hsas-common")),
    /** 薪资场景 */
    PAYROLLSCENE(5L, "payrollscene", "薪资场景", 1010L, new MultiLangEnumBridge("必填，薪资核算场景名称。", "PresetItemEnum_4", "swc-hsas-common")),
    /** 期间内次数 */
    CALCOUNT(6L, "calcount", "期间内次数", 1020L, new MultiLangEnumBridge("一个期间多次时必填，从1开始。", "PresetItemEnum_5", "swc-hsas-common"));

    /**
     * Item ids run from 1 to 6 in declaration order.
     */
    private final long itemId;
    /**
     * Column name looked up in each import row; for PERIODTYPE and PERIOD it differs from the enum
     * name.
     */
    private final String matchColumn;
    private final String itemName;
    private final Long dataTypeId;
    private final MultiLangEnumBridge comment;

    PresetItemEnum(long itemId, String matchColumn, String itemName, Long dataTypeId, MultiLangEnumBridge comment) {
        this.itemId = itemId;
        this.matchColumn = matchColumn;
        this.itemName = itemName;
        this.dataTypeId = dataTypeId;
        this.comment = comment;
    }

    public long getItemId() {
        return itemId;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public String getItemName() {
        return itemName;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public MultiLangEnumBridge getComment() {
        return comment;
    }
}
