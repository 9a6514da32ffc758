/*
 * Per-thread key/value store. Each thread gets its own HashMap on first use, and remove() drops
 * the whole map so that the next call starts empty; on pooled threads, values stay until remove()
 * runs.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次请求内共用的参数（线程内）；页面销毁时清掉。
 */
public final class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void put(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void remove() {
        PARAMS.remove();
    }
}
