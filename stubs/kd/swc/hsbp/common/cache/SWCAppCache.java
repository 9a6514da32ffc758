// Stand-in of the maker's shared library: application cache regions, in-process, values kept as JSON text.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public final class SWCAppCache implements ISWCAppCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private SWCAppCache() {
    }

    /** 按区域名取缓存；区域属于本次运行，初值取自数据文件的 "@appcache": {区域: {键: 值}}。 */
    public static ISWCAppCache get(String region) {
        return kd.bos.host.Store.get().local("SWCAppCache:" + region, () -> {
            SWCAppCache cache = new SWCAppCache();
            com.alibaba.fastjson.JSONObject seed = kd.bos.host.Store.get().setting("appcache").getJSONObject(region);
            if (seed != null) {
                seed.forEach(cache::put);
            }
            return cache;
        });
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
