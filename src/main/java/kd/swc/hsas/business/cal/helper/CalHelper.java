/*
 * Holds shared calculation helpers. initCalFormulaGradeInfo collects the current formula versions
 * for the salary items of the task's rule version and compares them with the version recorded by
 * the task's version number, returning a prompt when they differ. startCal picks the persons whose
 * status group has a non-skip mode and marks them as calculating. It then saves a new calculation
 * record, those persons and the task's version number, in that order, and only then sends the
 * calculation request. The remaining methods cover report numbers, log lines, a per-user progress
 * counter, a license check with its prompt and ranking of prompt levels.
 */
package kd.swc.hsas.business.cal.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 核算的公共工具
 */
public final class CalHelper {
    private static final Log LOGGER = LogFactory.getLog(CalHelper.class);

    private CalHelper() {
    }

    /** 记一行信息日志：说明加上对象的 JSON 文本。 */
    public static void printLog(String message, Object obj) {
        // Strings are logged as they are, and any other object is serialized to JSON first.
        LOGGER.info(message + (obj instanceof String ? obj : JSON.toJSONString(obj)));
    }

    /**
     * The counter is shared by every caller in this process and never resets.
     */
    private static final java.util.concurrent.atomic.AtomicInteger REPORT_SEQ = new java.util.concurrent.atomic.AtomicInteger();

    /** 报告编号：BG + 当前时间（到秒）+ 三位流水号。 */
    public static String getReportNum() {
        // The result is "BG", 14 time digits, then the counter modulo 1000, zero-padded to three
        // digits. The 1st call ends in "001", the 1000th in "000" and the 1001st in "001" again.
        return "BG" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())
            + String.format("%03d", REPORT_SEQ.incrementAndGet() % 1000);
    }

    /** 计算方式：0 表示该核算状态的人员不参与计算 */
    private static final String CAL_MODE_SKIP = "0";

    /**
     * 初始化任务的计算公式版本：计算规则版本中各薪酬项目的公式取当前版本；任务上次计算用过的版本（守薪版本）与之不同时返回提示。
     * versionData 记下 formula_grade_verion（本次使用）、formula_grade_verionold（守薪版本）、formula_grade_cachekey（新版本的数据）。
     */
    public static String initCalFormulaGradeInfo(kd.swc.hsbp.common.vo.CalPayRollTask calPayRollTask, java.util.Map<String, Object> versionData) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper taskHelper = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask");
        // Only the rule version and stored version number are read. A missing task leaves both the
        // item list and the old version empty.
        kd.bos.dataentity.entity.DynamicObject task = taskHelper.queryOne("calrulev,calversionno", calPayRollTask.getCalPayRollTaskId());
        java.util.List<Long> itemIds = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject ruleVersion = task == null ? null : task.getDynamicObject("calrulev");
        if (ruleVersion != null) {
            for (kd.bos.dataentity.entity.DynamicObject item : ruleVersion.getDynamicObjectCollection("calruleitementry")) {
                itemIds.add(item.getLong("salaryitem.id"));
            }
        }
        java.util.Map<String, java.util.List<Long>> latest = new java.util.HashMap<>(2);
        java.util.List<Long> baseIds = new java.util.ArrayList<>();
        java.util.List<Long> vids = new java.util.ArrayList<>();
        if (!itemIds.isEmpty()) {
            // Only formulas marked as current versions of those salary items are read, ordered by
            // boid.
            for (kd.bos.dataentity.entity.DynamicObject formula : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_formula")
                    .queryOriginalCollection("id,boid", new kd.bos.orm.query.QFilter("salaryitem", "in", itemIds)
                            .and("iscurrentversion", "=", "1").toArray(), "boid")) {
                // A formula with boid 0 counts as its own base. Id 501 with boid 0 gives base 501,
                // and id 502 with boid 400 gives base 400.
                baseIds.add(formula.getLong("boid") == 0L ? formula.getLong("id") : formula.getLong("boid"));
                vids.add(formula.getLong("id"));
            }
        }
        latest.put("formulaBaseIdList", baseIds);
        latest.put("formulaVidList", vids);
        java.util.Map<String, Object> cacheKey = new java.util.HashMap<>(4);
        cacheKey.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
        cacheKey.put("formulaBaseIdList", baseIds);
        cacheKey.put("formulaVidList", vids);
        // The cache key with the latest lists is written on every path, before the old version is
        // looked up.
        versionData.put("formula_grade_cachekey", cacheKey);
        String oldVersionNo = task == null ? null : task.getString("calversionno");
        // An old version is looked up only when the task already has a non-empty version number.
        kd.bos.dataentity.entity.DynamicObject oldVersion = oldVersionNo == null || oldVersionNo.isEmpty() ? null
                : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calversion").queryOriginalOne("number,formulabaseids,formulavids",
                        new kd.bos.orm.query.QFilter("number", "=", oldVersionNo).toArray());
        // With no earlier version, the latest lists are used and a new version number is created
        // from the cache key; no prompt is returned.
        if (oldVersion == null) {
            versionData.put("formula_grade_verion", latest);
            versionData.put("calVersionNo", CalTableCalHelper.createCalVersion(cacheKey));
            return null;
        }
        java.util.Map<String, java.util.List<Long>> old = new java.util.HashMap<>(2);
        old.put("formulaBaseIdList", ids(oldVersion.getString("formulabaseids")));
        old.put("formulaVidList", ids(oldVersion.getString("formulavids")));
        // With an earlier version, both the old and the in-use entries hold the old lists, and the
        // stored version number is kept.
        versionData.put("formula_grade_verionold", old);
        versionData.put("formula_grade_verion", old);
        versionData.put("calVersionNo", oldVersionNo);
        // Version ids are compared as sets, ignoring order and duplicates, so old {11,12} and new
        // [12,11] are equal and give null. Any other difference returns the localized prompt.
        if (new java.util.HashSet<>(old.get("formulaVidList")).equals(new java.util.HashSet<>(vids))) {
            return null;
        }
        return kd.bos.dataentity.resource.ResManager.loadKDString("有计算元素产生新版本，是否全部应用新版本参与计算。", "CalHelper_0", "swc-hsas-business");
    }

    /**
     * Splits comma-separated ids, trimming each piece and skipping blank ones: "1, 2,,3" gives
     * [1,2,3]. Null gives an empty list, and a non-numeric piece throws NumberFormatException.
     */
    static java.util.List<Long> ids(String text) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        if (text != null) {
            for (String id : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * 发起任务的计算：按各核算状态的计算方式选出人员，生成计算记录（处理中）、人员置为计算中，再把请求交给计算服务。
     * 返回本次计算的参数：任务、计算记录、批次、人数、计算版本。
     */
    public static java.util.Map<String, Object> startCal(kd.swc.hsbp.common.vo.CalPayRollTask calPayRollTask, java.util.Map<String, java.util.List<Long>> formulaGradeVersion,
            java.util.Map<String, String> calModeMap, boolean resultCheck, String batchNum, String cacheUUID, boolean resetProration) {
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        java.util.Set<String> states = new java.util.HashSet<>();
        // Each status group adds its status codes only when its mode is present and not "0". For
        // example, uncalstate "1" with errorstate "0" selects only UNCAL persons, and errorstate
        // covers five error statuses.
        addStates(states, calModeMap.get("uncalstate"), kd.swc.hsbp.common.enums.CalStateEnum.UNCAL);
        addStates(states, calModeMap.get("partialcaledstate"), kd.swc.hsbp.common.enums.CalStateEnum.PRECAL_CALED);
        addStates(states, calModeMap.get("errorstate"), kd.swc.hsbp.common.enums.CalStateEnum.PRECAL_ERROR,
                kd.swc.hsbp.common.enums.CalStateEnum.CAL_ERROR, kd.swc.hsbp.common.enums.CalStateEnum.PUSHTAX_ERROR,
                kd.swc.hsbp.common.enums.CalStateEnum.TAXCAL_ERROR, kd.swc.hsbp.common.enums.CalStateEnum.PULLTAX_ERROR);
        addStates(states, calModeMap.get("caledstate"), kd.swc.hsbp.common.enums.CalStateEnum.CALED);
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper personHelper = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calperson");
        java.util.List<kd.bos.dataentity.entity.DynamicObject> persons = new java.util.ArrayList<>();
        java.util.List<Long> personIds = new java.util.ArrayList<>();
        // Only persons whose status is in the chosen set are kept. Their status changes to CALING
        // in memory and is saved further down.
        for (kd.bos.dataentity.entity.DynamicObject person : personHelper.query("id,calstatus",
                new kd.bos.orm.query.QFilter("id", "in", calPayRollTask.getCalPersons()).toArray())) {
            if (states.contains(person.getString("calstatus"))) {
                person.set("calstatus", kd.swc.hsbp.common.enums.CalStateEnum.CALING.getCode());
                persons.add(person);
                personIds.add(person.getLong("id"));
            }
        }
        // Without a formula version map, the version number is null, and that null is written to
        // both the record and the task.
        String calVersionNo = formulaGradeVersion == null ? null : CalTableCalHelper.createCalVersion(new java.util.HashMap<>(formulaGradeVersion));
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("hsas_calrecord");
        record.set("number", batchNum + "-" + taskId);
        record.set("caltask", taskId);
        record.set("optype", "1");
        record.set("calstatus", "1");
        record.set("totalcount", personIds.size());
        record.set("calversionno", calVersionNo);
        record.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
        record.set("starttime", new java.util.Date());
        // The record is saved first, and the first element of the save result is used as the
        // record id for the request and the returned parameters.
        Object recordId = kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {record})[0];
        kd.bos.servicehelper.operation.SaveServiceHelper.save(persons.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        // The task is loaded again and its version number overwritten, whether or not the new
        // value is null.
        kd.bos.dataentity.entity.DynamicObject task = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
        task.set("calversionno", calVersionNo);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {task});
        // The request goes out only after the record, persons and task are saved, and it carries
        // only the selected person ids.
        kd.swc.hsbp.business.calrequest.CalRequestHelper.sendCalRequest(taskId, (Long) recordId, personIds, cacheUUID);
        java.util.Map<String, Object> param = new java.util.HashMap<>(8);
        param.put("calTaskId", taskId);
        param.put("calRecordId", recordId);
        param.put("batchNum", batchNum);
        // calCount counts only the selected persons, which can be fewer than the task's persons.
        param.put("calCount", personIds.size());
        param.put("calVersionNo", calVersionNo);
        param.put("resultCheck", resultCheck);
        param.put("resetProration", resetProration);
        return param;
    }

    private static void addStates(java.util.Set<String> states, String mode, kd.swc.hsbp.common.enums.CalStateEnum... codes) {
        if (mode != null && !CAL_MODE_SKIP.equals(mode)) {
            for (kd.swc.hsbp.common.enums.CalStateEnum code : codes) {
                states.add(code.getCode());
            }
        }
    }

    /** 不参与计算的人数计入计算进度（SWC_CALCHECK_用户 的 finish_cal_check_缓存号）。 */
    public static void cacheFinishPerson(String cacheUUID, int count) {
        // A count of zero or less changes nothing.
        if (count <= 0) {
            return;
        }
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get(
                "SWC_CALCHECK_" + kd.bos.context.RequestContext.get().getCurrUserId());
        String key = "finish_cal_check_" + cacheUUID;
        Integer finished = cache.get(key, Integer.class);
        // The counter lives in the current user's cache and has no expiry set here. A missing
        // value counts as 0, so a stored 5 plus count 3 becomes 8.
        cache.put(key, (finished == null ? 0 : finished) + count);
    }

    /**
     * 许可证书校验：本次计算的人员所在档案数须在薪资核算的许可人数之内，由许可服务判定；不通过时不能计算。
     * 返回 success、msg、infoType（error 或空）、messageList。
     */
    public static java.util.Map<String, Object> checkCert(java.util.List<Long> calPersonIds, java.util.List<kd.swc.hsbp.common.vo.CalPayRollTask> calPayRollTasks) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        java.util.List<String> messages = new java.util.ArrayList<>();
        // Persons are counted by distinct salary file, so two persons on the same file count once
        // toward the license limit.
        java.util.Set<Long> files = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject person : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calperson")
                .queryOriginalCollection("salaryfile.id", new kd.bos.orm.query.QFilter("id", "in", calPersonIds).toArray())) {
            files.add(person.getLong("salaryfile.id"));
        }
        String infoType = null;
        if (!kd.bos.license.LicenseServiceHelper.checkLicense("swc_hsas_cal", files.size())) {
            infoType = "error";
            messages.add(kd.bos.dataentity.resource.ResManager.loadKDString("没有有效的薪资核算许可证书，不能计算。", "CalHelper_1", "swc-hsas-business"));
        }
        // success is true unless the license check failed. msg joins the messages with line breaks
        // and is empty when the check passes.
        result.put("success", !"error".equals(infoType));
        result.put("infoType", infoType);
        result.put("messageList", messages);
        result.put("msg", String.join("\n", messages));
        return result;
    }

    /** 证书校验结果的提示：失败提示错误，提醒提示信息。 */
    public static void handlePrompts(java.util.Map<String, Object> result, kd.bos.form.IFormView view) {
        String msg = (String) result.get("msg");
        // An empty or missing msg shows nothing, which covers a passing license check.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        // A successful result that still has a message is shown as a tip; any failure is shown as
        // an error.
        if (Boolean.TRUE.equals(result.get("success"))) {
            view.showTipNotification(msg);
        } else {
            view.showErrorNotification(msg);
        }
    }

    /** 提示级别比较：空 < warning < error。 */
    public static int compareInfoLevel(String infoType, String otherInfoType) {
        // Null and unknown types rank 0, "warning" ranks 1 and "error" ranks 2. The sign follows
        // Integer.compare, so comparing warning with error gives a negative value.
        return Integer.compare(level(infoType), level(otherInfoType));
    }

    private static int level(String infoType) {
        return "error".equals(infoType) ? 2 : "warning".equals(infoType) ? 1 : 0;
    }
}
