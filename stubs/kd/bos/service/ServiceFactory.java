// Stand-in of the platform type: platform services by interface; the locale service reads the user's formats from the store.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IInteService.class) {
            return (T) new InteService();
        }
        if (type == kd.bos.product.ProductSettingService.class) {
            return (T) new kd.bos.product.ProductSettingService();
        }
        // Only IInteService and ProductSettingService are served here and any other interface
        // throws, while the platform factory serves many more services.
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /** 用户格式在 inte_userformat（user、dateformat、cnyshowprefix）；没有设置时用 yyyy-MM-dd 与显示币别符号（"1"）。 */
    private static final class InteService implements IInteService {
        private DynamicObject format(long userId) {
            return Store.get().query("inte_userformat", new QFilter("user", "=", userId).toArray(), null, 1).stream().findFirst().orElse(null);
        }

        @Override
        public String getDateFormat(long userId) {
            DynamicObject format = format(userId);
            return format == null || format.getString("dateformat") == null ? "yyyy-MM-dd" : format.getString("dateformat");
        }

        @Override
        public Map<String, String> getCurrencyFormat(long userId) {
            DynamicObject format = format(userId);
            Map<String, String> map = new HashMap<>(2);
            map.put("cnyShowPrefix", format == null || format.getString("cnyshowprefix") == null ? "1" : format.getString("cnyshowprefix"));
            return map;
        }
    }
}
