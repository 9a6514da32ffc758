// Stand-in of the platform type: the base class of operation service plug-ins, the server side of an operation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 操作服务插件：实体元数据 opplugins（操作 -> 类名）登记；宿主在表单插件的 beforeDoOperation 之后、
 * afterDoOperation 之前调用它。插件把出错的数据记入操作结果（addErrorInfo），其余数据算作成功。
 */
public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    /** 宿主在调用前设定本次操作的选项与结果。 */
    public void setContext(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** 操作事务开始：处理 e.getDataEntities()。 */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
