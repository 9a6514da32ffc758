/*
 * Creates pay details for a batch of calculation persons on a pool thread.
 * publishBatchPayDetailMsg hands the parameter map to consume. consume loads the calculation task
 * and its payout items, then creates one pay detail per eligible person with the summed payout
 * amount and marks that person unpaid. It then records the batch counts in DefaultProcessHandler
 * and recomputes the task status. The task's create-pay lock is released in a finally block, so it
 * is freed even when creation throws.
 */
package kd.swc.hsas.business.mq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 生成发放明细的批量消息：消息投递后由消费者在后台按核算人员生成发放明细（hsas_paydetail），
 * 进度按批次（traceId）与核算任务记入 DefaultProcessHandler；一批处理完释放任务上生成发放明细的锁。
 * <p>消息：calPersonList 核算人员（hsas_calperson）、calPayRollTaskId 核算任务、batchId 批次、createPayDetailType 生成方式、
 * entityName 发起的页面实体（核算名单或核算任务）。</p>
 */
public final class BatchPayDetailPublisher {
    private static final Log LOGGER = LogFactory.getLog(BatchPayDetailPublisher.class);
    /** 可生成发放明细的核算状态 */
    private static final List<String> PAYABLE_STATES = Arrays.asList(CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED.getCode());

    private BatchPayDetailPublisher() {
    }

    /** 投递一批消息，消费在后台线程进行。 */
    public static void publishBatchPayDetailMsg(Map<String, Object> param) {
        // Returns right away. The caller sees no result or exception from consume, which runs once
        // on a pool named SWC_BATCH_PAYDETAIL.
        ThreadPools.executeOnce("SWC_BATCH_PAYDETAIL", () -> consume(param));
    }

    @SuppressWarnings("unchecked")
    private static void consume(Map<String, Object> param) {
        List<Long> calPersonIds = new ArrayList<>((List<Long>) param.get("calPersonList"));
        Long calTaskId = (Long) param.get("calPayRollTaskId");
        String batchId = (String) param.get("batchId");
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        try {
            // A missing task leaves task null. Details are then created without group, org or
            // currency, and with no payout items, so every amount is zero.
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,org,payrollgroup,payrollgroup.currency,calrulev", calTaskId);
            Set<Long> payOutItems = payOutItems(task);
            int success = 0;
            int fail = 0;
            for (DynamicObject person : personHelper.query("id,calstatus,paystatus,onholdstatus,salaryfile,calresultid", new QFilter[]{new QFilter("id", "in", calPersonIds)})) {
                String onHold = person.getString("onholdstatus");
                // A person is skipped unless three things hold: calculation status is audit or
                // approved, pay status is uncreated (a null pay status counts as uncreated), and
                // on-hold status is not stop-pay.
                if (!PAYABLE_STATES.contains(person.getString("calstatus"))
                        || !PayStateEnum.UNCREATE.getCode().equals(person.getString("paystatus") == null ? PayStateEnum.UNCREATE.getCode() : person.getString("paystatus"))
                        || String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHold)) {
                    fail++;
                    continue;
                }
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("hsas_paydetail");
                // The detail number is PD followed by the person id, for example PD1001 for person
                // 1001.
                detail.set("number", "PD" + person.getPkValue());
                detail.set("caltask", calTaskId);
                detail.set("calperson", person.getPkValue());
                detail.set("calpersonid", person.getPkValue());
                detail.set("salaryfile", person.getLong("salaryfile.id"));
                detail.set("payrollgroup", task == null ? null : task.getLong("payrollgroup.id"));
                detail.set("org", task == null ? null : task.getLong("org.id"));
                detail.set("paycurrency", task == null ? null : task.getLong("payrollgroup.currency.id"));
                detail.set("payamount", payAmount(person.getLong("calresultid"), payOutItems));
                detail.set("paystate", PayStateEnum.UNPAY.getCode());
                detail.set("onholdstatus", onHold);
                SaveServiceHelper.save(new DynamicObject[]{detail});
                // Marking the person unpaid after the detail is saved means a later batch's check
                // rejects the person, so no second detail is created.
                person.set("paystatus", PayStateEnum.UNPAY.getCode());
                SaveServiceHelper.save(new DynamicObject[]{person});
                success++;
            }
            // Ids the query did not return also count as failures. Example: 10 ids, 7 found, 5
            // created and 2 skipped gives 10 - 5 - 2 = 3 more, so fail ends at 5.
            fail += calPersonIds.size() - success - fail;
            LOGGER.info("batch pay detail {} from {} task {} ({}): success {}, fail {}", batchId, param.get("entityName"), calTaskId,
                    param.get("createPayDetailType"), success, fail);
            new DefaultProcessHandler().update(success, fail, batchId, calTaskId);
            // 这一批处理完，任务上生成发放明细的锁随之释放，任务状态按人员重算
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        } finally {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CREATEPAY.getOperationKey());
        }
    }

    /** 计算规则中的实发项目。 */
    private static Set<Long> payOutItems(DynamicObject task) {
        Set<Long> items = new HashSet<>(4);
        // Without a task or calculation rule, the set is empty and payAmount returns zero.
        if (task == null || task.getDynamicObject("calrulev") == null) {
            return items;
        }
        for (DynamicObject entry : task.getDynamicObject("calrulev").getDynamicObjectCollection("calruleitementry")) {
            if (entry.getBoolean("ispayoutitem")) {
                items.add(entry.getLong("salaryitem.id"));
            }
        }
        return items;
    }

    /** 核算表中实发项目的金额之和。 */
    private static BigDecimal payAmount(long calTableId, Set<Long> payOutItems) {
        BigDecimal amount = BigDecimal.ZERO;
        // The person's calresultid is used as the calculation table id, and only the entry
        // collection is loaded.
        DynamicObject calTable = new SWCDataServiceHelper("hsas_caltable").queryOne("hsas_caltableentry", calTableId);
        if (calTable == null) {
            return amount;
        }
        for (DynamicObject row : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
            // Only rows with proration index 0 and a payout salary item are added. Example: payout
            // rows of 3000 and 500 give 3500, and a row for a non-payout item is ignored.
            if (row.getInt("slprorationindex") == 0 && payOutItems.contains(row.getLong("salaryitem.id"))) {
                amount = amount.add(row.getBigDecimal("calamountvalue"));
            }
        }
        return amount;
    }
}
