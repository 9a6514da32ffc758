// Stand-in of the maker's shared library: calculation requests (hsas_calrequest) sent to the calculation service.
package kd.swc.hsbp.business.calrequest;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class CalRequestHelper {
    /** 请求状态：处理中。 */
    private static final String STATUS_RUNNING = "1";

    private CalRequestHelper() {
    }

    /** 有处理中计算请求的核算任务。 */
    public static Set<Long> getCalingTask() {
        Set<Long> tasks = new LinkedHashSet<>();
        for (DynamicObject request : Store.get().query("hsas_calrequest", new QFilter("status", "=", STATUS_RUNNING).toArray(), null, -1)) {
            tasks.add(request.getLong("caltask"));
        }
        return tasks;
    }

    /** 计算请求列表。 */
    public static ListShowParameter getCalRequestListForm() {
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("hsas_calrequest");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return show;
    }
}
