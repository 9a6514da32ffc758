/*
 * Looks up calculation-list persons for a set of ids, limited to those the current user may
 * operate under a permission item's data rules. It returns each person's id, calculation task,
 * calculation status and business-data generation status.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 生成业务数据：核算名单的业务数据生成状态（bizdatagenstatus：1 未生成，2 已生成）。
 */
public class GenBizDataService {
    private static final String ENTITY_CALPERSON = "hsas_calperson";

    /**
     * 给定核算人员中当前用户按该权限项的数据规则可操作的，带生成业务数据状态；无该权限时为空。
     */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersonIds, String permItemId) {
        List<DynamicObject> result = new ArrayList<>();
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return result;
        }
        // A null rule list ends the lookup with an empty result. A non-null list, even an empty
        // one, lets the query run with the id filter alone.
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", ENTITY_CALPERSON, permItemId);
        if (rules == null) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(rules);
        filters.add(new QFilter("id", "in", calPersonIds));
        DynamicObject[] persons = new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,caltask,calstatus,bizdatagenstatus",
                filters.toArray(new QFilter[0]));
        result.addAll(Arrays.asList(persons));
        return result;
    }
}
