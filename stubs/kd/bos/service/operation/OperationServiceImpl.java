// Stand-in of the platform type: the operation service that runs an entity's operation on stored data.
package kd.bos.service.operation;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Meta;
import kd.bos.host.Store;

/**
 * 按实体元数据执行操作：optypes 声明为 delete 的操作删除数据；opsets 声明的操作
 * （{"操作": {"when": {"字段": ["允许的值", ...]}, "set": {"字段": 值}}}）
 * 对满足 when 的数据写入 set 的字段值，不满足的数据记为失败；其余操作不改数据。
 */
public class OperationServiceImpl {

    /**
     * Unlike the platform's operation service, this stub runs none of the validators configured
     * for the operation; rows are only deleted, changed through opsets or handed to a registered
     * service plug-in, and any other operation counts every existing row as a success.
     */
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        Meta meta = Meta.formOrBare(entityNumber);
        String type = meta.map("optypes").getOrDefault(operationKey, operationKey);
        String pluginClass = meta.map("opplugins").get(operationKey);
        if (pluginClass != null) {
            return runServicePlugin(pluginClass, operationKey, entityNumber, pks, option);
        }
        JSONObject opsets = meta.json.getJSONObject("opsets");
        JSONObject opset = opsets == null ? null : opsets.getJSONObject(operationKey);
        for (Object pk : pks) {
            DynamicObject data = Store.get().find(entityNumber, pk);
            if (data == null) {
                result.addErrorInfo(new OperateErrorInfo("数据不存在或已被删除。", pk));
                continue;
            }
            if ("delete".equals(type)) {
                Store.get().delete(entityNumber, pk);
                result.getSuccessPkIds().add(pk);
            } else if (opset != null) {
                if (!allowed(data, opset.getJSONObject("when"))) {
                    String message = opset.getString("message");
                    result.addErrorInfo(new OperateErrorInfo(message == null ? "数据状态不满足“" + operationKey + "”条件。" : message, pk));
                    continue;
                }
                JSONObject set = opset.getJSONObject("set");
                if (set != null) {
                    for (Map.Entry<String, Object> field : set.entrySet()) {
                        data.set(field.getKey(), field.getValue());
                    }
                }
                Store.get().put(entityNumber, data);
                result.getSuccessPkIds().add(pk);
            } else {
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setBillCount(pks.length);
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }

    /** 实体元数据 opplugins 登记的操作服务插件处理这些数据；插件未记错误的数据算作成功。 */
    private static OperationResult runServicePlugin(String className, String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        java.util.List<DynamicObject> data = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().find(entityNumber, pk);
            if (obj == null) {
                result.addErrorInfo(new OperateErrorInfo("数据不存在或已被删除。", pk));
            } else {
                data.add(obj);
            }
        }
        for (DynamicObject obj : kd.bos.host.Ops.beginTransaction(className, entityNumber, operationKey, option, result, data.toArray(new DynamicObject[0]))) {
            if (!kd.bos.host.Ops.failed(result, obj)) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        result.setBillCount(pks.length);
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }

    private static boolean allowed(DynamicObject data, JSONObject when) {
        if (when == null) {
            return true;
        }
        for (Map.Entry<String, Object> field : when.entrySet()) {
            Object value = data.get(field.getKey());
            List<Object> values = when.getJSONArray(field.getKey());
            if (values.stream().noneMatch(v -> String.valueOf(v).equals(String.valueOf(value)))) {
                return false;
            }
        }
        return true;
    }
}
