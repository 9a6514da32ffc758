/*
 * Reads accumulated results and their calculation-generated details, and saves a manual adjustment
 * to an initial result value. checkDataAndSave reloads the result and checks that its owner still
 * matches the one the dialog was opened for. It then uses getAccDetailMapByAccResultId to reject
 * results that already have details. Only after both checks pass does it rewrite the value, append
 * an adjustment entry and save. The first failed check throws a business exception, so nothing is
 * saved in that case.
 */
package kd.swc.hsas.business.accumulator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加结果的校验与调整
 */
public class AccResultCheckService {

    public static final String ENTITY_ACCRESULT = "hsas_accresult";
    public static final String ENTITY_ACCRESULTDETAIL = "hsas_accresultdetail";

    /**
     * 累加结果 -> 其累加明细（薪资核算生成的）；没有明细的结果不在结果里。
     */
    public Map<Long, List<DynamicObject>> getAccDetailMapByAccResultId(Set<Long> accResultIds) {
        if (accResultIds == null || accResultIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // Queries only the detail entity, filtered by the id of the parent result.
        DynamicObjectCollection details = QueryServiceHelper.query(ENTITY_ACCRESULTDETAIL, "id,accresult.id,caltask,calpersonid,amount",
                new QFilter[]{new QFilter("accresult.id", "in", accResultIds)});
        // groupingBy creates a key only for results that have at least one detail row, which is
        // why ids without details are absent. Example: ids {1, 2} with details only on 1 give
        // {1=[...]}.
        return details.stream().collect(Collectors.groupingBy(obj -> obj.getLong("accresult.id")));
    }

    /** 按主键查累加结果的字段；不存在时为 null。 */
    public DynamicObject getAccResultById(Long accResultId, String fields) {
        // Looks up the result by id through queryOne; fields is passed straight through as the
        // selected field list.
        return QueryServiceHelper.queryOne(ENTITY_ACCRESULT, fields, new QFilter[]{new QFilter("id", "=", accResultId)});
    }

    /**
     * 调整累加结果的初始化数据：结果须仍存在、归属未变、且尚无核算生成的明细；
     * 通过后改写结果值，记一行调整记录，标为已调整并保存。不通过时抛出业务异常。
     *
     * @param accResultId 累加结果id
     * @param newValue 调整后的值
     * @param personIndexId 打开调整时的人员索引id
     * @param personMap 打开调整时的 employee、salaryfile
     */
    public void checkDataAndSave(Long accResultId, BigDecimal newValue, Long personIndexId, Map<String, Long> personMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_ACCRESULT);
        DynamicObject accResult = helper.queryOne(accResultId);
        if (accResult == null) {
            throw new KDBizException(ResManager.loadKDString("当前累加结果数据已被删除，请重新选择。", "AccResultCheckService_0",
                    "swc-hsas-business"));
        }
        // Compares primitive longs. longOf turns a missing map entry or a null personIndexId into
        // 0, so a missing caller value compares as 0.
        if (accResult.getLong("employee.id") != longOf(personMap.get("employee"))
                || accResult.getLong("salaryfile.id") != longOf(personMap.get("salaryfile"))
                || accResult.getLong("personindexid") != longOf(personIndexId)) {
            throw new KDBizException(ResManager.loadKDString("当前累加结果数据的归属人员已变更，请刷新后重试。", "AccResultCheckService_1",
                    "swc-hsas-business"));
        }
        // Any detail row produced by calculation blocks the adjustment, because the initial value
        // is no longer the only input to this result.
        if (!getAccDetailMapByAccResultId(java.util.Collections.singleton(accResultId)).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。", "AccResultCheckService_2", "swc-hsas-business"));
        }
        // Captured before the overwrite so the entry records the change rather than the new value.
        BigDecimal oldValue = accResult.getBigDecimal("resultvalue");
        accResult.set("resultvalue", newValue);
        accResult.set("isadjust", "1");
        DynamicObject row = accResult.getDynamicObjectCollection("adjustentry").addNew();
        // Signed difference. Example: changing 100.00 to 80.00 records -20.00.
        row.set("adjustamount", newValue.subtract(oldValue));
        row.set("adjustdescript", ResManager.loadKDString("调整初始化数据", "AccResultCheckService_3", "swc-hsas-business"));
        row.set("adjusttime", new Date());
        // The adjusting user is read from the current thread's request context.
        row.set("adjustperson", RequestContext.get().getCurrUserId());
        // One save persists the new value, the adjust flag and the appended entry together.
        SaveServiceHelper.save(new DynamicObject[]{accResult});
    }

    /**
     * Maps null to 0 so the comparisons above never unbox null.
     */
    private static long longOf(Long value) {
        return value == null ? 0L : value;
    }
}
