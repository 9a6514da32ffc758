// Stand-in of the platform type: the user's locale formats (date format, currency format).
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    /** 用户的日期格式，如 yyyy-MM-dd。 */
    String getDateFormat(long userId);

    /** 用户的币别格式：cnyShowPrefix 为币别符号显示方式（"3" 不显示）。 */
    Map<String, String> getCurrencyFormat(long userId);
}
