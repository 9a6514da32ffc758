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
}
