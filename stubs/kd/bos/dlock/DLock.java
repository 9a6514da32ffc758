// Stand-in of the platform type: distributed locks, in-process per run; locks held elsewhere come from the data file's "@dlock": {键: 持有者}.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Store;

public final class DLock implements AutoCloseable {
    private final String key;
    private final String owner;
    private boolean locked;

    private DLock() {
        this(null);
    }

    private DLock(String key) {
        this.key = key;
        this.owner = "lock-" + System.identityHashCode(this);
    }

    /** 该键的锁；tryLock 取得，close 放开。 */
    public static DLock create(String key) {
        return new DLock(key);
    }

    /** 取锁：别人持有时等到超时为止（毫秒），返回是否取得。 */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            if (held().putIfAbsent(key, owner) == null || owner.equals(held().get(key))) {
                locked = true;
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(Math.min(50L, Math.max(1L, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** 取锁：别人持有时一直等（线程被中断时放弃）。 */
    public void lock() {
        tryLock(Long.MAX_VALUE / 2);
    }

    public void unlock() {
        if (locked) {
            held().remove(key, owner);
            locked = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /**
     * Held locks live in one map per in-memory store, seeded from the store's dlock setting, so
     * only holders in this process or listed there are seen; the platform's lock is shared across
     * nodes.
     */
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
