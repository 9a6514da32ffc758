// Stand-in of the platform type: takes and releases the data lock of an operation on one record.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.mutex.DataMutex;

public final class MutexHelper {
    private MutexHelper() {
    }

    /** 操作的锁组。 */
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return "modify".equals(operationKey) ? "default_netctrl" : operationKey;
    }

    /** 给数据加锁；已被他人锁住时在 msg 中说明并返回 false。 */
    public static boolean require(String entityKey, Object pkValue, String operationKey, boolean isStrict, StringBuilder msg) {
        DataMutex mutex = DataMutex.create();
        String groupId = getMutexGroupId(entityKey, operationKey);
        if (mutex.require(String.valueOf(pkValue), groupId, entityKey, operationKey)) {
            return true;
        }
        Map<String, String> info = mutex.getLockInfo(String.valueOf(pkValue), groupId, entityKey);
        msg.append("数据已被用户（").append(info.get("USERID")).append("）锁定，正在进行“").append(info.get("OPKEY"))
                .append("”操作，请稍后再试。");
        return false;
    }

    public static boolean release(String entityKey, String operationKey, String pkValue) {
        return DataMutex.create().release(pkValue, getMutexGroupId(entityKey, operationKey), entityKey);
    }
}
