// Stand-in of the maker's shared library: calls an extension point on the registered extensions, or on the built-in implementation.
package kd.hr.hbp.business.service.diff;

import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> extensions;

    HRPluginProxy(T defaultPlugin, List<T> extensions) {
        this.defaultPlugin = defaultPlugin;
        this.extensions = extensions;
    }

    /** 有替换的扩展时调用扩展（按注册顺序），返回最后一个的结果；没有时什么也不做。 */
    public <R> R callReplaceIfPresent(Function<T, R> call) {
        R result = null;
        for (T extension : extensions) {
            result = call.apply(extension);
        }
        return result;
    }

    /** 有扩展时调用扩展，否则调用内置实现。 */
    public <R> R callReplace(Function<T, R> call) {
        return extensions.isEmpty() ? call.apply(defaultPlugin) : callReplaceIfPresent(call);
    }
}
