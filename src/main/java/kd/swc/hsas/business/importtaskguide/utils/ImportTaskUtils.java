/*
 * Keeps an import task's status in step with its staging rows and gathers per-batch counts into a
 * verification record. When the counts reach the record's total, it closes the record, recomputes
 * the task status and reports full progress to a background task. That background task is found
 * through an app cache entry keyed by the record id.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 历史数据迁移任务的公共方法。任务状态：1 进行中，2 已完成（数据全部写入），3 预处理中，4 校验中，5 写入中，6 反写中，
 * 7、8 已关闭，9 清除中间表数据中。
 */
public final class ImportTaskUtils {

    private static final String ENTITY_IMPORTTASK = "hsas_importtask";
    private static final String ENTITY_TEMPORARYDATA = "hsas_temporarydata";

    private ImportTaskUtils() {
    }

    /** 按中间表数据重算任务状态：有数据且全部已写入（5）为已完成，否则为进行中。 */
    public static void updateImportTaskStatus(Long importTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_TEMPORARYDATA);
        QFilter ofTask = new QFilter("importtask", "=", importTaskId);
        int total = helper.count(ofTask.toArray());
        int written = helper.count(new QFilter("importtask", "=", importTaskId).and("datastatus", "=", "5").toArray());
        // Example: 10 rows with 10 written gives 2. Ten rows with 9 written gives 1, and so does a
        // task with no rows at all.
        updateImportTaskStatus(importTaskId, total > 0 && total == written ? "2" : "1");
    }

    /** 设任务状态。 */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_IMPORTTASK);
        DynamicObject task = helper.loadSingle(importTaskId);
        // A task id that loads nothing is skipped without error.
        if (task == null) {
            return;
        }
        task.set("taskstatus", taskStatus);
        helper.saveOne(task);
    }

    /**
     * 一批数据处理完后记入校验记录；全部处理完时校验记录结束（状态 2），任务状态按数据重算，后台任务进度到 100。
     */
    public static synchronized void finishBatch(Long importTaskId, Long verifyRecordId, int successCount, int failCount) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        DynamicObject record = helper.loadSingle(verifyRecordId);
        if (record == null) {
            return;
        }
        int success = record.getInt("successcount") + successCount;
        int fail = record.getInt("failcount") + failCount;
        record.set("successcount", success);
        record.set("failcount", fail);
        // Example: with a total of 100 and stored counts of 60 success and 30 fail, a batch of 8
        // and 2 brings the sum to 68 plus 32, which is 100 and finishes the record.
        boolean done = success + fail >= record.getInt("totalcount");
        if (done) {
            record.set("status", "2");
            record.set("endtime", new java.util.Date());
        }
        helper.saveOne(record);
        if (!done) {
            return;
        }
        updateImportTaskStatus(importTaskId);
        String bgTaskId = kd.swc.hsbp.common.cache.SWCAppCache.get(String.format(java.util.Locale.ROOT, "bggroud_taskid_%s", verifyRecordId))
            .get("bgTaskId", String.class);
        if (bgTaskId != null) {
            kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, 100,
                success + "/" + (success + fail), null);
        }
    }
}
