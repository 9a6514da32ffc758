// Stand-in of the platform type: data locks (mutexes) held in-process, by entity, lock group and data id.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    /** 加锁；已被锁住时返回 false。 */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("GLOBALSESSION", RequestContext.get().getGlobalSessionId());
        info.put("USERID", String.valueOf(RequestContext.get().getCurrUserId()));
        info.put("OPKEY", operationKey);
        return LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), info) == null;
    }

    /** 锁的信息：GLOBALSESSION 持有锁的会话、USERID、OPKEY；未锁时为空。 */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(key(dataObjId, groupId, entityKey));
        return info == null ? new LinkedHashMap<>() : new LinkedHashMap<>(info);
    }

    public boolean release(String dataObjId, String groupId, String entityKey) {
        return LOCKS.remove(key(dataObjId, groupId, entityKey)) != null;
    }

    /** 新的一次运行清空所有锁。 */
    public static void reset() {
        LOCKS.clear();
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
