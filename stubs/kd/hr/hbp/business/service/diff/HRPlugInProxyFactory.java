// Stand-in of the maker's shared library: extension plug-ins registered for an extension point (by interface#method name).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRPlugInProxyFactory {
    /** 扩展点名 -> 已注册的扩展实现。 */
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

    private HRPlugInProxyFactory() {
    }

    /** 注册一个扩展实现（二次开发的插件在部署时做的事）。 */
    public static void register(String extPointName, Object plugin) {
        REGISTERED.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
    }

    /** 注销扩展点上的全部扩展。 */
    public static void clear(String extPointName) {
        REGISTERED.remove(extPointName);
    }

    /** 扩展点的代理：内置实现 defaultPlugin 与该扩展点上注册的扩展。 */
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> extensions = new ArrayList<>();
        for (Object plugin : REGISTERED.getOrDefault(extPointName, new ArrayList<>())) {
            extensions.add(type.cast(plugin));
        }
        return new HRPluginProxy<>(defaultPlugin, extensions);
    }
}
