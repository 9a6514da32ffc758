// Stand-in of the maker's shared library: plain SQL reads, run by the host on the in-memory store.
package kd.swc.hsbp.common.util;

import java.sql.ResultSet;

import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.host.Sql;

public final class SWCDbUtil {
    private SWCDbUtil() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (ResultSet rs = Sql.query(sql, params == null ? new Object[0] : params)) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new KDException("sql " + sql + ": " + e.getMessage(), e);
        }
    }
}
