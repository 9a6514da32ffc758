/*
 * Deletes calculation people of one task and their result rows, and returns a reason for each id
 * not deleted. People are read by id and split by calculation status. Result rows linked through
 * calpersonid are deleted before the people. Success and fail counts then go to the hsas app cache
 * under the task's delete progress key, and the task's person count and status are recalculated.
 * The task's delete lock is released whether or not a step throws.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 删除核算人员：未计算、计算出错或已计算（未审核、未进入审批）的核算人员连同其核算结果（hsas_caltable）删除，
 * 其余记为失败；进度写入应用缓存 hsas，完成后重算任务的人员数与状态并释放删除锁。
 */
public class DeleteCalPersonTask {
    private static final String ENTITY_CALPERSON = "hsas_calperson";

    /** 删除给定核算人员，返回失败原因（每人一条）。 */
    public List<String> execute(List<Long> calPersonIds, Long calTaskId) {
        List<String> errors = new ArrayList<>();
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        String progressKey = CalPersonHelper.getDelPersonProgresKey(calTaskId);
        CalPersonOPProgressInfo progress = new CalPersonOPProgressInfo();
        // Total is the number of ids passed in, duplicates included.
        progress.setTotal(calPersonIds.size());
        try {
            DynamicObject[] persons = new SWCDataServiceHelper(ENTITY_CALPERSON).query("id,filenumber,calstatus",
                    new QFilter[] {new QFilter("id", "in", calPersonIds)});
            List<Object> deletable = new ArrayList<>(persons.length);
            for (DynamicObject person : persons) {
                String calStatus = person.getString("calstatus");
                // A null status counts as deletable, as do uncalculated, calculated and both error
                // states.
                if (calStatus == null || CalStateEnum.UNCAL.getCode().equals(calStatus) || CalStateEnum.CALED.getCode().equals(calStatus)
                        || CalStateEnum.PRECAL_ERROR.getCode().equals(calStatus) || CalStateEnum.CAL_ERROR.getCode().equals(calStatus)) {
                    deletable.add(person.getLong("id"));
                } else {
                    errors.add(ResManager.loadKDString("档案编号{0}：当前核算状态的核算人员不能删除。", "DeleteCalPersonTask_0", "swc-hsas-business",
                            person.getString("filenumber")));
                }
            }
            // Each id with no matching row gets a "data already deleted" message; a zero or
            // negative difference adds none.
            errors.addAll(missing(calPersonIds.size() - persons.length));
            if (!deletable.isEmpty()) {
                // Result rows are found by calpersonid and removed before the people themselves.
                DynamicObject[] tables = new SWCDataServiceHelper("hsas_caltable").query("id",
                        new QFilter[] {new QFilter("calpersonid", "in", deletable)});
                List<Object> tableIds = new ArrayList<>(tables.length);
                for (DynamicObject table : tables) {
                    tableIds.add(table.getPkValue());
                }
                if (!tableIds.isEmpty()) {
                    DeleteServiceHelper.delete("hsas_caltable", new QFilter[] {new QFilter("id", "in", tableIds)});
                }
                DeleteServiceHelper.delete(ENTITY_CALPERSON, new QFilter[] {new QFilter("id", "in", deletable)});
            }
            progress.setSuccessCount(deletable.size());
            // Fail count covers both refused and missing ids; example: 5 ids with 3 deletable, 1
            // refused and 1 missing give success 3 and fail 2.
            progress.setFailCount(calPersonIds.size() - deletable.size());
            // Progress is stored only when every step before it succeeded; a thrown query or
            // delete leaves no progress entry.
            appCache.put(progressKey, progress);
            kd.swc.hsas.business.cal.helper.CalPersonListHelper.updatePersonCount(calTaskId);
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        } finally {
            // Running in finally means the delete lock does not stay held after an exception.
            CalPersonHelper.releaseLock(calTaskId, CalPersonLockEnum.DELETE.getOperationKey());
        }
        return errors;
    }

    private static List<String> missing(int count) {
        // Math.max keeps the list capacity non-negative when count is below 0.
        List<String> errors = new ArrayList<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            errors.add(ResManager.loadKDString("数据已被删除。", "DeleteCalPersonTask_1", "swc-hsas-business"));
        }
        return errors;
    }
}
