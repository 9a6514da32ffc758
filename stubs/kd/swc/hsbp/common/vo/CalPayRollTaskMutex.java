// Stand-in of the maker's shared library: the lock an operation holds on one payroll task.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskMutex implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final String dataId;
    private final String operationKey;

    public CalPayRollTaskMutex(String entityName, String dataId, String operationKey) {
        this.entityName = entityName;
        this.dataId = dataId;
        this.operationKey = operationKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getDataId() {
        return dataId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /** 持锁的操作；未知操作标识时为 null。 */
    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return CalPersonOperationEnum.getCalOperationEnum(operationKey);
    }
}
