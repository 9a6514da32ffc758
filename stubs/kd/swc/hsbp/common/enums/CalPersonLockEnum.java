// Stand-in of the maker's shared library: the locks taken on a payroll task's person list.
package kd.swc.hsbp.common.enums;

/**
 * 核算名单锁：锁名即占用核算任务的操作标识。
 */
public enum CalPersonLockEnum {
    DELETE("donothing_delcalperson", "删除核算人员"),
    ADD("donothing_addcalperson", "添加核算人员"),
    REFRESH("donothing_refreshcalperson", "刷新核算人员");

    private final String operationKey;
    private final String operationName;

    CalPersonLockEnum(String operationKey, String operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }
}
