// Stand-in of the maker's shared library: payroll task locks (in-process) and the task status kept from its persons.
package kd.swc.hsbp.business.cal.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * 核算任务互斥锁：一个任务同一时间只能被一个操作占用（进程内）；核算任务状态按其核算人员的核算状态汇总。
 */
public final class PayrollTaskHelper {
    /** 每次运行（每个存储）一套锁。 */
    private static final Map<Store, Map<String, CalPayRollTaskMutex>> LOCKS = Collections.synchronizedMap(new WeakHashMap<>());

    private PayrollTaskHelper() {
    }

    private static Map<String, CalPayRollTaskMutex> locks() {
        return LOCKS.computeIfAbsent(Store.get(), store -> new ConcurrentHashMap<>());
    }

    /** 加锁；成功返回 null，已被占用时返回占用的锁。 */
    public static CalPayRollTaskMutex tryLock(String entityName, String dataId, String operationKey) {
        CalPayRollTaskMutex mine = new CalPayRollTaskMutex(entityName, dataId, operationKey);
        CalPayRollTaskMutex held = locks().putIfAbsent(entityName + '#' + dataId, mine);
        return held;
    }

    /** 释放该操作持有的锁；被其他操作占用时不动。 */
    public static void release(String entityName, String dataId, String operationKey) {
        String key = entityName + '#' + dataId;
        CalPayRollTaskMutex held = locks().get(key);
        if (held != null && held.getOperationKey().equals(operationKey)) {
            locks().remove(key, held);
        }
    }

    /** 按任务的核算人员（主记录）的核算状态重算任务状态并保存。 */
    public static void updateCalPayRollTaskStatus(Long calPayRollTaskId) {
        DynamicObject task = Store.get().find("hsas_calpayrolltask", calPayRollTaskId);
        if (task == null || CalPayrollTaskStateEnum.DISUSED.getCode().equals(task.getString("taskstatus"))) {
            return;
        }
        QFilter filter = new QFilter("caltask", "=", calPayRollTaskId).and("calmainid", "=", 0L);
        List<String> states = new ArrayList<>();
        for (DynamicObject person : Store.get().query("hsas_calperson", filter.toArray(), null, -1)) {
            states.add(person.getString("calstatus"));
        }
        task.set("calpersoncount", states.size());
        task.set("taskstatus", taskState(states).getCode());
        Store.get().put("hsas_calpayrolltask", task);
    }

    private static CalPayrollTaskStateEnum taskState(List<String> states) {
        if (states.isEmpty()) {
            return CalPayrollTaskStateEnum.CREATE;
        }
        if (states.contains(CalStateEnum.CALING.getCode())) {
            return CalPayrollTaskStateEnum.CALPROCESSING;
        }
        if (states.stream().allMatch(CalStateEnum.UNCAL.getCode()::equals)) {
            return CalPayrollTaskStateEnum.UNCAL;
        }
        if (states.stream().allMatch(CalStateEnum.APPROVALED.getCode()::equals)) {
            return CalPayrollTaskStateEnum.APPROVALED;
        }
        if (states.contains(CalStateEnum.APPROVALING.getCode()) || states.contains(CalStateEnum.WAIT_APPROVALED.getCode())
            || states.contains(CalStateEnum.APPROVAL.getCode())) {
            return CalPayrollTaskStateEnum.APPROVALEDING;
        }
        if (states.contains(CalStateEnum.APPROVALED_NOT_PASS.getCode())) {
            return CalPayrollTaskStateEnum.APPROVALED_NOT_PASS;
        }
        if (states.stream().allMatch(s -> CalStateEnum.AUDIT.getCode().equals(s) || CalStateEnum.APPROVALED.getCode().equals(s))) {
            return CalPayrollTaskStateEnum.AUDIT;
        }
        return CalPayrollTaskStateEnum.CALED;
    }

    /** 权限项名称：perm_permitem 中该权限项的名称，没有时为权限项标识。 */
    public static String getPermItemName(String permItemId) {
        DynamicObject item = permItemId == null ? null : Store.get().find("perm_permitem", permItemId);
        return item == null ? permItemId : item.getString("name");
    }

    /** 计算规则在该日期生效的版本（hsas_calrulev：boid 规则、bsed 生效日期、bsled 失效日期），生效日期近的在前。 */
    public static DynamicObject[] queryCalRuleVersionArr(Long calRuleId, java.util.Date date) {
        QFilter filter = new QFilter("boid", "=", calRuleId).and("bsed", "<=", date)
            .and(new QFilter("bsled", ">=", date).or(new QFilter("bsled", "is null", null)));
        return Store.get().query("hsas_calrulev", filter.toArray(), "bsed desc", -1).toArray(new DynamicObject[0]);
    }
}
