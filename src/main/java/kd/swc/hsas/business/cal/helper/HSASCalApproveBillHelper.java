/*
 * Holds shared operations on payroll approval bills. It locks bills by number, checks for each
 * bill whether the current user may act on all of its payroll groups, and lists the payroll groups
 * behind a set of calculation tasks. Each method queries its entity through SWCDataServiceHelper
 * on its own, and the methods share no state.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪资审批单（hsas_approvebill）的公共方法。
 */
public final class HSASCalApproveBillHelper {
    /** 审批单锁定：单据已生成，单据中的核算记录不能再计算 */
    public static final String LOCK_STATUS_LOCKED = "1";

    private HSASCalApproveBillHelper() {
    }

    /** 把这些编号的审批单标为锁定。 */
    public static void updateBillLockStatus(List<String> approveBillNos) {
        if (approveBillNos == null || approveBillNos.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        // Bills are saved one at a time. Numbers that match no bill are ignored, and bills that
        // are already locked are saved again unchanged.
        for (DynamicObject bill : helper.query("id,lockstatus", new QFilter[]{new QFilter("billno", "in", approveBillNos)})) {
            bill.set("lockstatus", LOCK_STATUS_LOCKED);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * 审批单的核算组权限：用户在该权限项上有全部组织权限时为 null（不限制）；否则每张审批单一项，
     * 其全部薪资核算组（payrollgroupmul）都属于有权组织时为真。
     */
    public static java.util.Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> approveBillIds) {
        kd.bos.permission.api.HasPermOrgResult permOrgs = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getPermOrgs(
                kd.bos.context.RequestContext.get().getCurrUserId(), "29", "/UHMBBGZQ65X", "hsas_approvebill", permItemId);
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        Set<Long> orgs = new LinkedHashSet<>(permOrgs.getHasPermOrgs());
        java.util.Map<Long, Boolean> result = new java.util.HashMap<>(16);
        for (DynamicObject bill : new SWCDataServiceHelper("hsas_approvebill").query("id,payrollgroupmul",
                new QFilter[]{new QFilter("id", "in", approveBillIds)})) {
            // A bill starts as permitted and turns false at any group that is empty or whose org
            // is outside the permitted set. A bill with no groups stays true, and ids that match
            // no bill get no entry in the map.
            boolean permitted = true;
            for (DynamicObject grp : bill.getDynamicObjectCollection("payrollgroupmul")) {
                DynamicObject group = grp.getDynamicObject("fbasedataid");
                if (group == null || !orgs.contains(group.getLong("org.id"))) {
                    permitted = false;
                }
            }
            result.put(bill.getLong("id"), permitted);
        }
        return result;
    }

    /** 核算任务的薪资核算组，逗号分隔、去重。 */
    public static String getPayRollGroupStr(List<CalPayRollTask> calPayRollTasks) {
        // Task ids are de-duplicated before the query, and group ids keep the order in which the
        // query returns them. For example, two tasks that are both in group 7 give "7".
        Set<Long> taskIds = new LinkedHashSet<>(calPayRollTasks.size());
        calPayRollTasks.forEach(task -> taskIds.add(task.getCalPayRollTaskId()));
        Set<String> groupIds = new LinkedHashSet<>(taskIds.size());
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalCollection("id,payrollgroup.id",
                new QFilter[]{new QFilter("id", "in", taskIds)})) {
            groupIds.add(task.getString("payrollgroup.id"));
        }
        return String.join(",", groupIds);
    }
}
