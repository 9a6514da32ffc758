// Stand-in of the maker's shared library: filters of history-versioned base data.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {
    private BaseDataHisHelper() {
    }

    /** 当前版本：iscurrentversion 为真。 */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** 只取当前版本。 */
    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(getHisCurrFilter());
    }

    /** 只取历史版本数据（各版本行，iscurrentversion 为假），不取主数据行。 */
    public static QFilter addHisVerFilter(QFilter filter) {
        return filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** 历史版本页面：打开参数 hisPage 为真。 */
    public static boolean isHisPage(kd.bos.form.IFormView view) {
        Object hisPage = view.getFormShowParameter().getCustomParam("hisPage");
        return hisPage != null && ("true".equalsIgnoreCase(hisPage.toString()) || "1".equals(hisPage.toString()));
    }

    /** 当前版本页面：不是历史版本页面。 */
    public static boolean isCurrPage(kd.bos.form.IFormView view) {
        return !isHisPage(view);
    }
}
