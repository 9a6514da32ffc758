// Stand-in of the maker's shared library: whether the personal tax service takes part in a payroll task.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class TaxCalServiceHelper {
    private TaxCalServiceHelper() {
    }

    /** 核算任务是否启用个税服务（hsas_calpayrolltask 的 istaxcal）。 */
    public static Boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        DynamicObject task = calTaskId == null ? null : Store.get().find("hsas_calpayrolltask", calTaskId);
        return task != null && task.getBoolean("istaxcal");
    }
}
