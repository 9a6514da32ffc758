/*
 * Pre-processes one batch of staging rows on a worker. For each id it loads the row, resolves the
 * payroll group by name and the salary file by number, then links a calculation task that it finds
 * or creates from a derived number. Each row is saved with its error message and status. Success
 * and failure counts go to ImportTaskUtils.finishBatch, which adds them to the verification record
 * that all batches of the import task share. Task creation is serialized across instances by a
 * class-level lock.
 */
package kd.swc.hsas.business.importtaskguide;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 历史数据预处理（一批中间表数据）：按薪资核算组名称、期间名称找到或新建历史导入的核算任务，按档案编号找到薪资档案。
 * 成功的数据状态改为已预处理（1），失败的保持已导入（0）并记下原因；处理数记入校验记录。
 */
public class DataPreDealTask implements Runnable {

    private static final String PROJECT = "swc-hsas-business";
    private final List<Long> temporaryIds;
    private final Long creatorId;
    private final RequestContext requestContext;
    private final Long importTaskId;
    private final Long verifyRecordId;
    private final String writeTaskType;
    private final String empGroupName;
    private final boolean isMulTimeOnePeriod;

    public DataPreDealTask(List<Long> temporaryIds, Long creatorId, RequestContext requestContext, Long importTaskId,
        Long verifyRecordId, String writeTaskType, String empGroupName, boolean isMulTimeOnePeriod) {
        this.temporaryIds = temporaryIds;
        this.creatorId = creatorId;
        this.requestContext = requestContext;
        this.importTaskId = importTaskId;
        this.verifyRecordId = verifyRecordId;
        this.writeTaskType = writeTaskType;
        this.empGroupName = empGroupName;
        this.isMulTimeOnePeriod = isMulTimeOnePeriod;
    }

    @Override
    public void run() {
        // Binds the caller's request context to the running thread before any data access, so the
        // queries and saves below run under that context.
        RequestContext.set(requestContext);
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_temporarydata");
        int success = 0;
        int fail = 0;
        for (Long id : temporaryIds) {
            DynamicObject data = dataHelper.loadSingle(id);
            // A missing row counts as a failure and is not saved, so this batch still reports one
            // result per id to finishBatch.
            if (data == null) {
                fail++;
                continue;
            }
            String error = preDeal(data);
            // errormsg is written on both paths, so a row that succeeds on a later run has its
            // earlier error cleared to null. A failed row keeps its existing status.
            data.set("errormsg", error);
            if (error == null) {
                data.set("datastatus", "1");
                success++;
            } else {
                fail++;
            }
            dataHelper.saveOne(data);
        }
        ImportTaskUtils.finishBatch(importTaskId, verifyRecordId, success, fail);
    }

    /** 返回失败原因；成功时为 null。 */
    private String preDeal(DynamicObject data) {
        String groupName = data.getString("payrollgroup");
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id,number,name,org",
            new QFilter("name", "=", groupName).toArray());
        if (group == null) {
            return MessageFormat.format(ResManager.loadKDString("薪资核算组“{0}”不存在。", "DataPreDealTask_0", PROJECT), groupName);
        }
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne("id",
            new QFilter("number", "=", data.getString("filenumber")).toArray());
        if (file == null) {
            return MessageFormat.format(ResManager.loadKDString("薪资档案“{0}”不存在。", "DataPreDealTask_1", PROJECT),
                data.getString("filenumber"));
        }
        // The salary file and task are set only after both lookups succeed, so a row that fails
        // gets neither reference.
        data.set("salaryfile", file.getPkValue());
        data.set("caltask", findOrCreateTask(data, group));
        return null;
    }

    /** 同一核算组、期间（一个期间多次时还按薪资场景区分）共用一个历史导入的核算任务。 */
    private Object findOrCreateTask(DynamicObject data, DynamicObject group) {
        String period = data.getString("periodname");
        // Example: group number G01 and period P1 give HIS-G01-P1. When several runs per period
        // are allowed and the row has scene S2, the number becomes HIS-G01-P1-S2, so each scene
        // gets its own task.
        String number = "HIS-" + group.getString("number") + "-" + period
            + (isMulTimeOnePeriod && data.getString("payrollscene") != null ? "-" + data.getString("payrollscene") : "");
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The class-level lock makes lookup and insert one step for all threads in this JVM, so
        // two batches with the same number cannot both create a task.
        synchronized (DataPreDealTask.class) {
            DynamicObject task = taskHelper.queryOne("id", new QFilter("number", "=", number).toArray());
            if (task != null) {
                return task.getPkValue();
            }
            task = taskHelper.generateEmptyDynamicObject();
            task.set("number", number);
            task.set("name", group.getString("name") + " " + period);
            task.set("org", group.getLong("org.id"));
            task.set("payrollgroup", group.getPkValue());
            task.set("tasktype", "2");
            task.set("writetasktype", writeTaskType);
            task.set("empgroupname", empGroupName);
            task.set("creator", creatorId);
            return taskHelper.saveOne(task);
        }
    }
}
