// Stand-in of the maker's shared library: application cache regions, in-process, values kept as serialized copies (JSON text when not serializable).
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public final class SWCAppCache implements ISWCAppCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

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
            // 存副本：可序列化的值保留类型（如 Long 的集合），其余存 JSON 文本
            values.put(key, value instanceof java.io.Serializable
                    ? kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value) : new JsonText(JSON.toJSONString(value)));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (stored instanceof JsonText) {
            return JSON.parseObject(((JsonText) stored).text, type);
        }
        Object value = kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) stored);
        return type.isInstance(value) ? (T) value : JSON.parseObject(JSON.toJSONString(value), type);
    }

    /** 不可序列化的值的 JSON 文本。 */
    private static final class JsonText {
        private final String text;

        private JsonText(String text) {
            this.text = text;
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
