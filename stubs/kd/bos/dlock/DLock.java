// Stand-in of the platform type: distributed locks, in-process per run; locks held elsewhere come from the data file's "@dlock": {键: 持有者}.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Store;

public final class DLock {

    private DLock() {
    }

    private static Map<String, String> held() {
        return Store.get().local("DLock", () -> {
            Map<String, String> locks = new ConcurrentHashMap<>();
            Store.get().setting("dlock").forEach((key, owner) -> locks.put(key, String.valueOf(owner)));
            return locks;
        });
    }

    /** 该锁的持有信息；没有被持有时为 null。 */
    public static DLockInfo getLockInfo(String key) {
        String owner = held().get(key);
        return owner == null ? null : new DLockInfo(key, owner);
    }
}
