// Stand-in of the platform type: application cache regions, in-process, values kept as JSON text.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * Regions sit in a static map of this JVM, so values are not shared between processes as the
 * platform's application cache shares them; each value passes through JSON, so get builds a new
 * object of the class given.
 */
public final class AppCache implements IAppCache {
    private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new AppCache());
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, JSON.toJSONString(value));
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String text = values.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
