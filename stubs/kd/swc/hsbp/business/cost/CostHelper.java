// Stand-in of the maker's shared library: whether cost allocation is switched on (app parameter in the store).
package kd.swc.hsbp.business.cost;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class CostHelper {
    private CostHelper() {
    }

    /** 应用参数 hsas_appparam 中 number 为 enablecost 的 value 为 true 时启用成本分摊。 */
    public static boolean isEnableCost() {
        return !Store.get().query("hsas_appparam", new QFilter("number", "=", "enablecost").and("value", "=", "true").toArray(), null, 1).isEmpty();
    }
}
