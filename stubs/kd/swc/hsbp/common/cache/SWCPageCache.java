// Stand-in of the maker's shared library: typed access to a view's page cache, values kept as JSON text.
package kd.swc.hsbp.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;
    /** 尚未写入页面缓存的值；put 随即写入，saveChanges 写入其余暂存的值。 */
    private final Map<String, String> changes = new LinkedHashMap<>();

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /** 按页面标识取页面缓存（如后台任务中只知道页面标识时）。 */
    public SWCPageCache(String pageId) {
        this.pageCache = new kd.bos.form.PageCache(pageId);
    }

    public SWCPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void put(String key, Object value) {
        // 集合带上元素类型（如 Long 写作 1001L），读回时类型不变
        changes.put(key, value == null ? null : value instanceof java.util.Collection
                ? JSON.toJSONString(value, com.alibaba.fastjson.serializer.SerializerFeature.WriteClassName) : JSON.toJSONString(value));
        saveChanges();
    }

    public <T> T get(String key, Class<T> type) {
        String text = changes.containsKey(key) ? changes.get(key) : pageCache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public void remove(String key) {
        changes.remove(key);
        pageCache.remove(key);
    }

    /** 把暂存的值写入页面缓存。 */
    public void saveChanges() {
        changes.forEach(pageCache::put);
        changes.clear();
    }
}
