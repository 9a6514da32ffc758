/*
 * Handles the actions on calculation persons after calculation, chosen by operation key inside the
 * operation transaction. Each action walks the given person records: a person in the wrong state
 * is reported as an error entry carrying its salary file number and skipped. Other persons have
 * their linked records in hsas_paydetail deleted or abandoned where the action calls for it, and
 * are then saved with a new calculation or pay state. Creating approval bills first narrows the
 * records to the chosen ids, then groups them by calculation task, saves one bill per task with a
 * number from nextBillNo and merges the numbers into the page's cache.
 */
package kd.swc.hsas.business.cal;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算名单（hsas_calperson）核算后操作的服务端：审批、反审批、生成薪资审批单、删除发放明细。
 * <p>审批：已审核、待审批、已提交审批、审批中的记录置为审批通过。反审批：审批通过且未进入发放的记录回到已审核，
 * 已解薪且已生成代发单的发放明细一并废弃。</p>
 * <p>生成审批单：选项 approveBillTplId、approveBillTplHisId、isAll、isOnHold、calPersons（逗号分隔或 JSON 数组，空为全部）、
 * errorCustomMsg、pageId；每个核算任务生成一张审批单，人员核算状态置为待审批，单据编号记入应用缓存 pageId 的 approveBillNoSet。</p>
 * <p>删除发放明细：删除未发放、未生成代发单的明细，人员发放状态回到未生成明细。</p>
 * <p>反审核：已审核的记录回到已计算，删除未发放的发放明细、废弃已解薪的发放明细。</p>
 */
public class CalPersonPostCalOpPlugin extends AbstractOperationServicePlugIn {
    private static final String PROJECT = "swc-hsas-business";
    private static final String APPROVE_BILL = "hsas_approvebill";
    private static final String PAY_DETAIL = "hsas_paydetail";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        switch (e.getOperationKey()) {
            case "donothing_createapprove":
                // The narrowed array is written back to the args so that the rest of the operation
                // works on the chosen persons only.
                e.setDataEntities(chosen(e.getDataEntities()));
                createApproveBill(e.getDataEntities());
                break;
            case "donothing_deldetail":
                deletePayDetail(e.getDataEntities());
                break;
            case "approve":
                approve(e.getDataEntities());
                break;
            case "disapprove":
                disapprove(e.getDataEntities());
                break;
            case "donothing_unaudit":
                unaudit(e.getDataEntities());
                break;
            default:
                break;
        }
    }

    /** 核对页选中的人员；calPersons 为空或 isAll 时为全部。 */
    private DynamicObject[] chosen(DynamicObject[] persons) {
        String calPersons = getOption().getVariableValue("calPersons", "");
        // isAll must be exactly "true"; an empty calPersons also keeps every person.
        if ("true".equals(getOption().getVariableValue("isAll", "false")) || SWCStringUtils.isEmpty(calPersons)) {
            return persons;
        }
        // A JSON array and a comma list are both accepted, so ["11","12"] and "11, 12" both give
        // {"11","12"}; the ids are matched against each primary key as text.
        Set<String> ids = calPersons.trim().startsWith("[")
                ? JSON.parseArray(calPersons, String.class).stream().collect(Collectors.toSet())
                : Arrays.stream(calPersons.split(",")).map(String::trim).collect(Collectors.toSet());
        return Arrays.stream(persons).filter(p -> ids.contains(String.valueOf(p.getPkValue()))).toArray(DynamicObject[]::new);
    }

    private void createApproveBill(DynamicObject[] persons) {
        boolean withOnHold = "true".equals(getOption().getVariableValue("isOnHold", "false"));
        String customMsg = getOption().getVariableValue("errorCustomMsg", "");
        Map<Long, List<DynamicObject>> byTask = new LinkedHashMap<>(4);
        for (DynamicObject person : persons) {
            String calStatus = person.getString("calstatus");
            String onHold = person.getString("onholdstatus");
            String error = null;
            // The checks run in order, and only the first failure is reported.
            if ("E".equals(person.getString("salaryfile.status"))) {
                error = ResManager.loadKDString("档案编号为{0}的核算记录：薪资档案已废弃。", "CalPersonPostCalOpPlugin_0", PROJECT);
            } else if (!CalStateEnum.AUDIT.getCode().equals(calStatus) && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calStatus)) {
                error = ResManager.loadKDString("档案编号为{0}的核算记录：核算状态不为“已审核”或“审批不通过”。", "CalPersonPostCalOpPlugin_1", PROJECT);
            } else if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHold)) {
                error = ResManager.loadKDString("档案编号为{0}的核算记录：已终止发放。", "CalPersonPostCalOpPlugin_2", PROJECT);
            } else if (String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHold) && !withOnHold) {
                error = ResManager.loadKDString("档案编号为{0}的核算记录：停缓发中，本次不纳入审批。", "CalPersonPostCalOpPlugin_3", PROJECT);
            }
            if (error != null) {
                String message = MessageFormat.format(error, person.getString("salaryfile.number"));
                // A non-empty errorCustomMsg is put in front of each message.
                getOperationResult().addErrorInfo(new OperateErrorInfo(SWCStringUtils.isEmpty(customMsg) ? message : customMsg + message,
                        person.getPkValue()));
                continue;
            }
            // Persons are grouped by task in first-seen order, giving one bill per task.
            byTask.computeIfAbsent(person.getLong("caltask.id"), k -> new ArrayList<>()).add(person);
        }
        // The set holds the numbers made in this run; nextBillNo avoids them, and the cache
        // receives them.
        Set<String> billNos = new HashSet<>(byTask.size());
        for (Map.Entry<Long, List<DynamicObject>> task : byTask.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(APPROVE_BILL);
            String billNo = nextBillNo(billNos);
            bill.set("billno", billNo);
            bill.set("caltask", task.getKey());
            DynamicObject taskRef = bill.getDynamicObjectCollection("caltasks").addNew();
            taskRef.set("fbasedataid", task.getKey());
            taskRef.set("fbasedataid_id", task.getKey());
            // A missing or non-numeric template id is stored as null.
            bill.set("approvebilltpl", parseLong(getOption().getVariableValue("approveBillTplId", null)));
            bill.set("approvebilltplhis", parseLong(getOption().getVariableValue("approveBillTplHisId", null)));
            bill.set("billstatus", "A");
            bill.set("lockstatus", "0");
            for (DynamicObject person : task.getValue()) {
                DynamicObject row = bill.getDynamicObjectCollection("calentryentity").addNew();
                row.set("calpersonid", person.getPkValue());
                row.set("salaryfile", person.getLong("salaryfile.id"));
                // Each person moves to the waiting-for-approval state and is saved on its own
                // before its bill is saved.
                person.set("calstatus", CalStateEnum.WAIT_APPROVALED.getCode());
                SaveServiceHelper.save(new DynamicObject[]{person});
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            billNos.add(billNo);
        }
        String pageId = getOption().getVariableValue("pageId", null);
        // The cache is written only when a page id is given and at least one bill was made;
        // earlier numbers are merged into the new set.
        if (pageId != null && !billNos.isEmpty()) {
            ISWCAppCache appCache = SWCAppCache.get(pageId);
            Set<String> cached = appCache.get("approveBillNoSet", Set.class);
            if (cached != null) {
                cached.forEach(billNos::add);
            }
            appCache.put("approveBillNoSet", billNos);
        }
    }

    private static String nextBillNo(Set<String> taken) {
        // The number is "SPD", today's date as yyyyMMdd and the last four digits of a generated
        // long id, zero-padded, so an id ending in 3456 gives suffix "3456"; the loop retries
        // while the number is used in this run or already exists in hsas_approvebill.
        String prefix = "SPD" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String billNo;
        do {
            billNo = prefix + String.format("%04d", DB.genLongId(APPROVE_BILL) % 10000);
        } while (taken.contains(billNo)
                || QueryServiceHelper.exists(APPROVE_BILL, new QFilter[]{new QFilter("billno", "=", billNo)}));
        return billNo;
    }

    private static Long parseLong(String value) {
        // Only an optional minus sign followed by digits is parsed, so "12a" gives null; a digit
        // string beyond the long range makes Long.valueOf throw.
        return value == null || !value.matches("-?\\d+") ? null : Long.valueOf(value);
    }

    private void approve(DynamicObject[] persons) {
        // These four calculation states can be approved; each one moves to APPROVALED.
        List<String> approvable = Arrays.asList(CalStateEnum.AUDIT.getCode(), CalStateEnum.WAIT_APPROVALED.getCode(),
                CalStateEnum.APPROVAL.getCode(), CalStateEnum.APPROVALING.getCode());
        for (DynamicObject person : persons) {
            if (!approvable.contains(person.getString("calstatus"))) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(MessageFormat.format(ResManager.loadKDString(
                        "档案编号为{0}的核算记录：核算状态不为“已审核”或审批中，不能审批。", "CalPersonPostCalOpPlugin_5", PROJECT),
                        person.getString("salaryfile.number")), person.getPkValue()));
                continue;
            }
            person.set("calstatus", CalStateEnum.APPROVALED.getCode());
            SaveServiceHelper.save(new DynamicObject[]{person});
        }
    }

    private void disapprove(DynamicObject[] persons) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PAY_DETAIL);
        // Persons that are paying or already paid cannot be disapproved.
        List<String> paying = Arrays.asList(PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode());
        for (DynamicObject person : persons) {
            String error = null;
            if (!CalStateEnum.APPROVALED.getCode().equals(person.getString("calstatus"))) {
                error = ResManager.loadKDString("档案编号为{0}的核算记录：核算状态不为“审批通过”，不能反审批。", "CalPersonPostCalOpPlugin_6", PROJECT);
            } else if (paying.contains(person.getString("paystatus"))) {
                error = ResManager.loadKDString("档案编号为{0}的核算记录：已进入发放，不能反审批。", "CalPersonPostCalOpPlugin_7", PROJECT);
            }
            if (error != null) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(MessageFormat.format(error, person.getString("salaryfile.number")),
                        person.getPkValue()));
                continue;
            }
            // Only released details that already sit on an agency pay bill are abandoned, each
            // saved on its own; the person then returns to AUDIT.
            QFilter released = new QFilter("calpersonid", "=", person.getPkValue());
            released.and(new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
            released.and(new QFilter("agencypaybill", "is not null", null));
            for (DynamicObject detail : helper.query("id,isabandon", new QFilter[]{released})) {
                detail.set("isabandon", true);
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
            person.set("calstatus", CalStateEnum.AUDIT.getCode());
            SaveServiceHelper.save(new DynamicObject[]{person});
        }
    }

    /**
     * 反审核：已审核的记录回到已计算；删除其未发放、未生成代发单的发放明细，废弃已解薪且已生成代发单的发放明细，
     * 发放状态回到未生成明细。
     */
    private void unaudit(DynamicObject[] persons) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PAY_DETAIL);
        for (DynamicObject person : persons) {
            if (!CalStateEnum.AUDIT.getCode().equals(person.getString("calstatus"))) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(MessageFormat.format(ResManager.loadKDString(
                        "档案编号为{0}的核算记录：核算状态不为“已审核”，不能反审核。", "CalPersonPostCalOpPlugin_8", PROJECT),
                        person.getString("salaryfile.number")), person.getPkValue()));
                continue;
            }
            // First, unpaid details not on any bill are deleted.
            helper.deleteByFilter(new QFilter[]{new QFilter("calpersonid", "=", person.getPkValue()),
                new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()), new QFilter("agencypaybill", "is null", null)});
            // Next, released details already on a bill are abandoned instead of deleted.
            QFilter released = new QFilter("calpersonid", "=", person.getPkValue())
                    .and("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())).and("agencypaybill", "is not null", null);
            DynamicObject[] details = helper.query("id,isabandon", new QFilter[]{released});
            for (DynamicObject detail : details) {
                detail.set("isabandon", true);
            }
            // The abandoned details are saved as one batch; when none match, the array is empty.
            SaveServiceHelper.save(details);
            // The person returns to the calculated state with pay status UNCREATE.
            person.set("calstatus", CalStateEnum.CALED.getCode());
            person.set("paystatus", PayStateEnum.UNCREATE.getCode());
            SaveServiceHelper.save(new DynamicObject[]{person});
        }
    }

    private void deletePayDetail(DynamicObject[] persons) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PAY_DETAIL);
        for (DynamicObject person : persons) {
            // Only persons whose pay status is UNPAY are processed.
            if (!PayStateEnum.UNPAY.getCode().equals(person.getString("paystatus"))) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(MessageFormat.format(ResManager.loadKDString(
                        "档案编号为{0}的核算记录：没有未发放的发放明细，不能删除。", "CalPersonPostCalOpPlugin_4", PROJECT),
                        person.getString("salaryfile.number")), person.getPkValue()));
                continue;
            }
            QFilter unpaid = new QFilter("calpersonid", "=", person.getPkValue());
            unpaid.and(new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()));
            unpaid.and(new QFilter("agencypaybill", "is null", null));
            // Unpaid details without a bill are deleted one at a time; the person's pay status
            // then becomes UNCREATE.
            for (DynamicObject detail : helper.query("id", new QFilter[]{unpaid})) {
                helper.deleteOne(detail.getPkValue());
            }
            person.set("paystatus", PayStateEnum.UNCREATE.getCode());
            SaveServiceHelper.save(new DynamicObject[]{person});
        }
    }
}
