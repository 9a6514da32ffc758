// Stand-in host: the historical data import service of the payroll calculation app, working on the store.
package kd.bos.host.service.hscs;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 历史数据迁移服务：执行校验（已预处理 1、校验失败 2 的数据：有核算任务、薪资档案且金额不为负为校验成功 3，否则 2），
 * 写入（已审核 4 的数据在其核算任务下生成核算人员，状态改为已写入 5），
 * 反写入（按列表缓存的分批参数删除写入生成的核算人员，状态回到已审核 4）。
 * 结束时记校验记录、重算任务状态、后台任务进度到 100。
 */
public class IImportTaskService {
    private static final String TEMP = "hsas_temporarydata";

    public void hisDataCheck(Long verifyRecordId, Long importTaskId, String writeTaskType) {
        int success = 0;
        int fail = 0;
        QFilter filter = new QFilter("importtask", "=", importTaskId).and("datastatus", "in", new String[] {"1", "2"});
        for (DynamicObject data : Store.get().query(TEMP, filter.toArray(), "id", -1)) {
            BigDecimal amount = data.getBigDecimal("amount");
            String error = null;
            if (data.getLong("caltask") == 0L || data.getLong("salaryfile") == 0L) {
                error = "未预处理出核算任务或薪资档案。";
            } else if (amount == null || amount.signum() < 0) {
                error = MessageFormat.format("金额“{0}”不是有效的金额。", amount);
            }
            data.set("datastatus", error == null ? "3" : "2");
            data.set("errormsg", error);
            Store.get().put(TEMP, data);
            if (error == null) {
                success++;
            } else {
                fail++;
            }
        }
        finish(importTaskId, verifyRecordId, success, fail);
    }

    public void writeIn(Long importTaskId, Long verifyRecordId) {
        ISWCAppCache progress = SWCAppCache.get(MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(verifyRecordId)));
        int success = 0;
        QFilter filter = new QFilter("importtask", "=", importTaskId).and("datastatus", "=", "4");
        for (DynamicObject data : Store.get().query(TEMP, filter.toArray(), "id", -1)) {
            DynamicObject person = new DynamicObject(Meta.entityType("hsas_calperson"));
            person.set("caltask", data.getLong("caltask"));
            person.set("salaryfile", data.getLong("salaryfile"));
            person.set("filenumber", data.getString("filenumber"));
            data.set("calperson", Store.get().put("hsas_calperson", person));
            data.set("datastatus", "5");
            Store.get().put(TEMP, data);
            success++;
            progress.put("successCount", success);
        }
        finish(importTaskId, verifyRecordId, success, 0);
    }

    @SuppressWarnings("unchecked")
    public void unWriteIn(Long importTaskId, Long verifyRecordId) {
        String verifyId = String.valueOf(verifyRecordId);
        ISWCAppCache cache = SWCAppCache.get(MessageFormat.format("dataUnWriteIn_progress_{0}", verifyId));
        List<Object> calTaskIds = JSON.parseArray(cache.get(MessageFormat.format("unwrite_param_caltask_{0}", verifyId), String.class), Object.class);
        int success = 0;
        for (Object calTaskId : calTaskIds) {
            String batches = cache.get(MessageFormat.format("unwrite_param_temporary_batch_{0}_{1}", verifyId, String.valueOf(calTaskId)), String.class);
            for (Object batch : JSON.parseArray(batches, Object.class)) {
                String ids = cache.get(MessageFormat.format("unwrite_param_temporaryid_{0}_{1}", verifyId, String.valueOf(batch)), String.class);
                for (Object id : JSON.parseArray(ids, Object.class)) {
                    DynamicObject data = Store.get().find(TEMP, id);
                    if (data == null || !"5".equals(data.getString("datastatus"))) {
                        continue;
                    }
                    if (data.getLong("calperson") != 0L) {
                        Store.get().delete("hsas_calperson", data.getLong("calperson"));
                    }
                    data.set("calperson", null);
                    data.set("datastatus", "4");
                    Store.get().put(TEMP, data);
                    success++;
                    cache.put("successCount", success);
                }
            }
        }
        finish(importTaskId, verifyRecordId, success, 0);
    }

    /** 校验记录结束、任务状态按数据重算（全部已写入为 2，否则 1）、后台任务进度到 100。 */
    private static void finish(Long importTaskId, Long verifyRecordId, int success, int fail) {
        DynamicObject record = Store.get().find("hsas_verifyrecord", verifyRecordId);
        if (record != null) {
            record.set("successcount", success);
            record.set("failcount", fail);
            record.set("status", "2");
            record.set("endtime", new Date());
            Store.get().put("hsas_verifyrecord", record);
        }
        List<DynamicObject> rows = new ArrayList<>(Store.get().query(TEMP, new QFilter("importtask", "=", importTaskId).toArray(), null, -1));
        boolean allWritten = !rows.isEmpty() && rows.stream().allMatch(r -> "5".equals(r.getString("datastatus")));
        DynamicObject task = Store.get().find("hsas_importtask", importTaskId);
        if (task != null) {
            task.set("taskstatus", allWritten ? "2" : "1");
            Store.get().put("hsas_importtask", task);
        }
        String bgTaskId = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId)).get("bgTaskId", String.class);
        if (bgTaskId != null) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, 100, success + "/" + (success + fail), null);
        }
    }
}
