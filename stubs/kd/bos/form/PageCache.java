// Stand-in of the platform type: an in-process page cache, one per view.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    /** 新的一次运行：清掉所有页面的缓存（页面标识可在下一次运行中再用）。 */
    public static void releaseAll() {
        PAGES.clear();
    }

    public static void release(String pageId) {
        PAGES.remove(pageId);
    }
}
