/*
 * Tracks progress of batch operations on payroll tasks through the shared app cache. Workers call
 * update to add a batch's success and fail counts for one task under one traceId; the static get
 * later sums those counts over the context's valid and invalid tasks and turns them into totals
 * and a percentage. Both build the key "process" + traceId + task id, so the traceId passed to
 * update must equal the context's traceId for the counts to be seen. open shows the modal progress
 * form and hands it the context and close callback.
 */
package kd.swc.hsas.business.cal.service.calperson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 默认进度处理：每个任务的成功/失败数记在应用缓存 SWC_PAYROLL_TASK 的 "process" + traceId + 任务ID 下，
 * 进度看板与结果页从这里读取。
 */
public class DefaultProcessHandler implements ProcessHandler {

    /** 进度看板表单 */
    public static final String FORM_PROCESS = "hsas_payrolltaskprocess";

    /**
     * Region shared by update and get; both must use it to see the same counts.
     */
    private static final String CACHE_REGION = "SWC_PAYROLL_TASK";

    /**
     * Key names inside each cached count map, read back by get.
     */
    private static final String SUCCESS_COUNT = "successCount";

    private static final String FAIL_COUNT = "failCount";

    @Override
    public void open(IFormView view, String caption, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_PROCESS);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The value is cast to CloseCallBack, so an entry of another type fails with
        // ClassCastException.
        parameter.setCloseCallBack((CloseCallBack) params.get("closeCallBack"));
        parameter.setCustomParam("calPayRollTaskContext", params.get("calPayRollTaskContext"));
        view.showForm(parameter);
    }

    @Override
    public void update(int successCount, int failCount, String traceId, Long calPayRollTaskId) {
        // Locking on the class keeps concurrent update calls in this JVM from losing increments
        // between the read and the put.
        synchronized (DefaultProcessHandler.class) {
            ISWCAppCache appCache = SWCAppCache.get(CACHE_REGION);
            String key = "process" + traceId + calPayRollTaskId;
            HashMap<String, Integer> counts = getCounts(appCache, key);
            // The first report for a key starts both counters at zero.
            if (counts == null) {
                counts = new HashMap<>(2);
                counts.put(SUCCESS_COUNT, 0);
                counts.put(FAIL_COUNT, 0);
            }
            // Example: a stored 3 success and 1 fail plus update(2, 0) becomes 5 and 1.
            counts.put(SUCCESS_COUNT, counts.get(SUCCESS_COUNT) + successCount);
            counts.put(FAIL_COUNT, counts.get(FAIL_COUNT) + failCount);
            appCache.put(key, counts);
        }
    }

    /**
     * 本次操作的进度：sumCount 总数、sumSuccessCount 成功数、sumFailCount 失败数（Integer），progress 百分比（BigDecimal）。
     * 删除、废弃按任务计数；其余操作按核算人员计数，未通过校验的任务的人员计为失败。
     */
    public static Map<String, Object> get(CalPayRollTaskContext context) {
        ISWCAppCache appCache = SWCAppCache.get(CACHE_REGION);
        CalPersonOperationEnum operation = context.getCalPersonOperationEnum();
        // Delete and abandon count one unit per task; every other operation counts calculation
        // persons.
        boolean byTask = operation == CalPersonOperationEnum.OP_DELETE || operation == CalPersonOperationEnum.OP_ABANDON;
        int sumCount = 0;
        int sumSuccessCount = 0;
        int sumFailCount = 0;
        boolean allReported = true;
        // A valid task with no cache entry yet adds to the total but not to the processed counts
        // and marks the run as not fully reported.
        for (CalPayRollTask task : context.getValidDatas()) {
            sumCount += byTask ? 1 : task.getCountCalPersons();
            HashMap<String, Integer> counts = getCounts(appCache, "process" + context.getTraceId() + task.getCalPayRollTaskId());
            if (counts == null) {
                allReported = false;
                continue;
            }
            sumSuccessCount += counts.get(SUCCESS_COUNT);
            sumFailCount += counts.get(FAIL_COUNT);
        }
        // Invalid tasks are read from the cache only in per-task mode; otherwise all their persons
        // count as failures at once.
        for (CalPayRollTask task : context.getInvalidDatas()) {
            if (byTask) {
                sumCount++;
                HashMap<String, Integer> counts = getCounts(appCache, "process" + context.getTraceId() + task.getCalPayRollTaskId());
                if (counts == null) {
                    allReported = false;
                } else {
                    sumSuccessCount += counts.get(SUCCESS_COUNT);
                    sumFailCount += counts.get(FAIL_COUNT);
                }
            } else {
                sumCount += task.getCountCalPersons();
                sumFailCount += task.getCountCalPersons();
            }
        }
        BigDecimal progress;
        // With a zero total, progress is 100 when every task has reported (including when there
        // are no tasks) and 0 otherwise.
        if (sumCount == 0) {
            progress = allReported ? BigDecimal.valueOf(100) : BigDecimal.ZERO;
        } else {
            // Example: 7 processed out of 9 gives 700 / 9, truncated to 77.77.
            progress = BigDecimal.valueOf(100L * (sumSuccessCount + sumFailCount)).divide(BigDecimal.valueOf(sumCount), 2, RoundingMode.DOWN);
            // && binds tighter than ||: progress is capped at 100, and also set to exactly 100
            // when every task has reported and processed reaches the total.
            if (progress.compareTo(BigDecimal.valueOf(100)) > 0 || allReported && sumSuccessCount + sumFailCount >= sumCount) {
                progress = BigDecimal.valueOf(100);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("sumCount", sumCount);
        result.put("sumSuccessCount", sumSuccessCount);
        result.put("sumFailCount", sumFailCount);
        result.put("progress", progress);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Integer> getCounts(ISWCAppCache appCache, String key) {
        // Cached values are read as Numbers and converted with intValue, so values that come back
        // as another numeric type still sum as ints.
        Map<String, Object> raw = appCache.get(key, HashMap.class);
        if (raw == null) {
            return null;
        }
        HashMap<String, Integer> counts = new HashMap<>(2);
        raw.forEach((k, v) -> counts.put(k, ((Number) v).intValue()));
        return counts;
    }
}
