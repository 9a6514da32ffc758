// Stand-in of the platform service: runs an entity's operation on stored data through the operation service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operationKey, entityNumber, pks, option == null ? OperateOption.create() : option);
    }
}
