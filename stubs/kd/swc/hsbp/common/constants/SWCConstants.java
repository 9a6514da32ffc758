// Stand-in of the maker's shared library: shared constants of the payroll applications.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public final class SWCConstants {
    /** 薪资数据库路由。 */
    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");

    private SWCConstants() {
    }
}
