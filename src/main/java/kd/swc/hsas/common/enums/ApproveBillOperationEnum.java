/*
 * Maps bill operations to permission item ids with a plain, unlocalized name; QUERY's id equals
 * the one SalaryTaxFileRelViewHelper checks.
 */
package kd.swc.hsas.common.enums;

/**
 * 审批单、代发单等单据操作对应的权限项。
 */
public enum ApproveBillOperationEnum {
    /** 查询 */
    QUERY("47150e89000000ac", "查询");

    private final String permItemId;
    private final String name;

    ApproveBillOperationEnum(String permItemId, String name) {
        this.permItemId = permItemId;
        this.name = name;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getName() {
        return name;
    }
}
