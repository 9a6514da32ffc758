/*
 * Records one import run of calculation results. create writes a new record in the in-progress
 * state, with success and fail counts at zero and the current user and time, and returns the first
 * entry of the save result. finish later loads that record by id and stores the final counts, the
 * error-file reference and the status, so it needs the value create returned.
 */
package kd.swc.hsas.business.cal.impt;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算结果导入记录（hsas_caltableimportlog）：导入标识、表单名称、核算任务、覆盖类型、行数，
 * 导入后记下成功、失败行数与失败详情文件；status 0 导入中，1 已完成，2 模板有误。
 */
public final class HSASCalTableImportLogHelper {
    public static final String ENTITY = "hsas_caltableimportlog";

    private HSASCalTableImportLogHelper() {
    }

    /** 新建一条导入中的记录，返回其主键。 */
    public static Object create(String billNo, String billFormName, Long taskId, String coverType, int count) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("billno", billNo);
        log.set("billformname", billFormName);
        log.set("caltask", taskId);
        log.set("covertype", coverType);
        log.set("count", count);
        log.set("successcount", 0);
        log.set("failcount", 0);
        // "0" marks the run as in progress until finish overwrites it with whatever status string
        // the caller passes.
        log.set("status", "0");
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        // Exactly one object is saved, so element 0 of the save result belongs to this record.
        return SaveServiceHelper.save(new DynamicObject[] {log})[0];
    }

    /** 导入结束：成功、失败行数，失败详情文件（没有时为 null），状态。 */
    public static void finish(Object logId, int successCount, int failCount, String errFile, String status) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        // An id with no matching record makes finish a no-op instead of creating a record.
        if (log == null) {
            return;
        }
        log.set("successcount", successCount);
        log.set("failcount", failCount);
        log.set("errfile", errFile);
        log.set("status", status);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
