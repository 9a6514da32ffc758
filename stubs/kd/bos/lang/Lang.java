// Stand-in of the platform type: the language of the current request.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /** 当前请求的语言：运行器固定为简体中文。 */
    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return name();
    }
}
