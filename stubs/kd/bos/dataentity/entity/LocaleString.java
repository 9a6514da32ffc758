// Stand-in of the platform type: a text with values per language; the host runs in zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        return get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
