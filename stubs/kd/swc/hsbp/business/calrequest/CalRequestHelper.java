// Stand-in of the maker's shared library: calculation requests (hsas_calrequest) sent to the calculation service.
package kd.swc.hsbp.business.calrequest;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class CalRequestHelper {
    /** 请求状态：处理中。 */
    private static final String STATUS_RUNNING = "1";

    private CalRequestHelper() {
    }

    /** 有处理中计算请求的核算任务。 */
    public static Set<Long> getCalingTask() {
        Set<Long> tasks = new LinkedHashSet<>();
        for (DynamicObject request : Store.get().query("hsas_calrequest", new QFilter("status", "=", STATUS_RUNNING).toArray(), null, -1)) {
            tasks.add(request.getLong("caltask"));
        }
        return tasks;
    }

    /** 计算请求列表。 */
    public static ListShowParameter getCalRequestListForm() {
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("hsas_calrequest");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return show;
    }

    private static final java.util.concurrent.atomic.AtomicLong BATCH_SEQ = new java.util.concurrent.atomic.AtomicLong();

    /** 计算批次号：PC + 时间（到毫秒）+ 流水号。 */
    public static String getBatchNum() {
        return "PC" + new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + BATCH_SEQ.incrementAndGet();
    }

    /**
     * 计算服务替身：真实的计算服务按公式计算薪酬项目，本替身不计算任何项目，只把请求登记为计算请求（hsas_calrequest），
     * 把请求中的核算人员记为已计算、计算记录记为完成，把处理人数计入 SWC_CALCHECK_用户 的 finish_cal_check_缓存号，
     * 按人员重算任务状态并释放任务的计算锁。
     */
    public static void sendCalRequest(Long calTaskId, Long calRecordId, java.util.List<Long> calPersonIds, String cacheUUID) {
        DynamicObject request = new DynamicObject(kd.bos.host.Meta.entityType("hsas_calrequest"));
        request.set("caltask", calTaskId);
        request.set("status", "2");
        Store.get().put("hsas_calrequest", request);
        for (Long personId : calPersonIds) {
            DynamicObject person = Store.get().find("hsas_calperson", personId);
            if (person != null) {
                person.set("calstatus", "3");
                person.set("caltime", new java.util.Date());
                Store.get().put("hsas_calperson", person);
            }
        }
        DynamicObject record = Store.get().find("hsas_calrecord", calRecordId);
        if (record != null) {
            record.set("calstatus", "2");
            record.set("sucesscount", calPersonIds.size());
            record.set("failcount", 0);
            record.set("endtime", new java.util.Date());
            Store.get().put("hsas_calrecord", record);
        }
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get(
                "SWC_CALCHECK_" + kd.bos.context.RequestContext.get().getCurrUserId());
        String key = "finish_cal_check_" + cacheUUID;
        Integer finished = cache.get(key, Integer.class);
        cache.put(key, (finished == null ? 0 : finished) + calPersonIds.size());
        kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                kd.swc.hsbp.common.enums.CalPersonOperationEnum.OP_CAL.getOperationKey());
    }
}
