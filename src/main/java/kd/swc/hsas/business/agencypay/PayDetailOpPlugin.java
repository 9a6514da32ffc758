/*
 * Runs server-side operations on pay details, dispatched by operation key inside the operation's
 * transaction. Generating agency pay bills checks each detail, groups the valid ones, saves one
 * bill per group, links the details back to it and adds the bill ids to the page's app cache under
 * billIdSet. Preparing a recreate checks every non-abandoned detail of the chosen calculation
 * persons and locks the eligible persons through PayDetailLockHelper, using the lock id and
 * operation already stored on the OperateOption. Failures are recorded per detail on the operation
 * result through error, not thrown.
 */
package kd.swc.hsas.business.agencypay;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 发放明细的服务端操作：生成代发单、重新生成明细前的校验与加锁、变更银行卡。
 */
public class PayDetailOpPlugin extends AbstractOperationServicePlugIn {

    private static final String PROJECT = "swc-hsas-business";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Unknown operation keys fall through to default and do nothing.
        switch (e.getOperationKey()) {
            case "donothing_createagency":
                createAgencyPayBill(e.getDataEntities());
                break;
            case "op_recreatedetail":
                prepareRecreate(e.getDataEntities());
                break;
            case "modifybankacct":
                // 是否可变更由列表按明细状态筛选，这里只校验明细未废弃
                for (DynamicObject detail : e.getDataEntities()) {
                    // Each abandoned detail gets its own error entry, which carries its number.
                    if (detail.getBoolean("isabandon")) {
                        error(detail, ResManager.loadKDString("{0}：发放明细已废弃。", "PayDetailOpPlugin_0", PROJECT));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 生成代发单：可代发的明细按组织分组，选了按核算组、按币别拆分时再分；每组一张暂存的代发单，
     * 单号取自代发单的编码规则，明细回写所属代发单。生成的代发单主键记在页面的应用缓存 billIdSet 中。
     */
    private void createAgencyPayBill(DynamicObject[] details) {
        // Both flags are read as text defaulting to "false"; only "true", in any letter case,
        // turns a split on.
        boolean splitGroup = Boolean.parseBoolean(getOption().getVariableValue("issplitpayrollgrp", "false"));
        boolean splitCurrency = Boolean.parseBoolean(getOption().getVariableValue("issplitcur", "false"));
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject detail : details) {
            // The checks run in order, so a detail reports only its first failing reason; an
            // onholdstatus of null or "4" passes the third check.
            if (detail.getLong("agencypaybill.id") != 0L) {
                error(detail, ResManager.loadKDString("{0}：已生成代发单。", "PayDetailOpPlugin_1", PROJECT));
            } else if (detail.getBoolean("isabandon")) {
                error(detail, ResManager.loadKDString("{0}：发放明细已废弃。", "PayDetailOpPlugin_0", PROJECT));
            } else if (detail.getString("onholdstatus") != null && !"4".equals(detail.getString("onholdstatus"))) {
                error(detail, ResManager.loadKDString("{0}：发放明细在停缓发中。", "PayDetailOpPlugin_2", PROJECT));
            } else {
                // Example: org 100, payroll group 7 and currency 1, with only the group split on,
                // give key "100|7|0", so groups 7 and 8 of org 100 get separate bills. With both
                // splits off, all of org 100 shares key "100|0|0".
                String key = detail.getLong("org.id") + "|" + (splitGroup ? detail.getLong("payrollgroup.id") : 0L)
                    + "|" + (splitCurrency ? detail.getLong("paycurrency.id") : 0L);
                // LinkedHashMap keeps the first-seen order, so bills are created in the order of
                // the details.
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
            }
        }
        String pageId = getOption().getVariableValue("pageid");
        IAppCache cache = AppCache.get(pageId);
        @SuppressWarnings("unchecked")
        Set<String> billIdSet = cache.get("billIdSet", Set.class);
        // The cached set is copied into a new LinkedHashSet before new ids are added; a missing
        // entry starts from an empty set.
        billIdSet = billIdSet == null ? new LinkedHashSet<>() : new LinkedHashSet<>(billIdSet);
        long userId = RequestContext.get().getCurrUserId();
        // When every detail fails its checks, no bill is saved, but the cache is still written
        // back with the earlier ids.
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(AgencyPayHelper.ENTITY_AGENCYPAYBILL);
            bill.set("billno", CodeRuleHelper.getNumber(AgencyPayHelper.ENTITY_AGENCYPAYBILL));
            bill.set("billstatus", "A");
            bill.set("auditstatus", "A");
            bill.set("org", group.get(0).getLong("org.id"));
            DynamicObjectCollection groupsOfBill = bill.getDynamicObjectCollection("payrollgrpmul");
            Set<Long> groupIds = new LinkedHashSet<>();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : group) {
                long groupId = detail.getLong("payrollgroup.id");
                // A detail without a payroll group (id 0) adds nothing to the multi-select field;
                // add returns false for repeats, so each group is listed once per bill.
                if (groupId != 0L && groupIds.add(groupId)) {
                    DynamicObject grp = groupsOfBill.addNew();
                    grp.set("fbasedataid", groupId);
                    grp.set("fbasedataid_id", groupId);
                }
                DynamicObject row = rows.addNew();
                row.set("paydetail", detail.getPkValue());
                row.set("salaryfilehis", detail.getLong("salaryfilehis.id"));
                row.set("payrollgroup", groupId);
                row.set("paystate", "0");
                row.set("perbankcardv", detail.getLong("perbankcard.id"));
                row.set("paytype", detail.getLong("paytype.id"));
                row.set("operator", userId);
                row.set("operatedate", new Date());
            }
            // totalcount is the number of rows; the unpaid and paid counts start at 0.
            bill.set("totalcount", rows.size());
            bill.set("unpaycount", 0);
            bill.set("paidcount", 0);
            // The bill is saved first so that its generated primary key can be written into each
            // of its details.
            Object billId = SaveServiceHelper.save(new DynamicObject[] {bill})[0];
            for (DynamicObject detail : group) {
                detail.set("agencypaybill", billId);
            }
            // All details of the group are saved together after they are linked to the bill.
            SaveServiceHelper.save(group.toArray(new DynamicObject[0]));
            billIdSet.add(String.valueOf(billId));
            // The operation result maps each new bill id to its bill number.
            getOperationResult().getBillNos().put(billId, bill.getString("billno"));
        }
        cache.put("billIdSet", billIdSet);
    }

    /**
     * 重新生成明细前：所选明细关联的核算记录（核算人员）下所有未废弃的明细都满足条件，才对该核算人员加锁并记入
     * 页面缓存 calTaskPersonIdMap（核算任务 -> 核算人员），不满足时记 isError；totalCalPersonSet 为涉及的全部核算人员。
     */
    private void prepareRecreate(DynamicObject[] details) {
        // The set drops duplicate persons when several selected details belong to the same
        // calculation person.
        Set<Long> calPersonIds = new LinkedHashSet<>();
        for (DynamicObject detail : details) {
            calPersonIds.add(detail.getLong("calperson.id"));
        }
        // All non-abandoned details of these persons are loaded, not just the selected ones, so a
        // blocking detail anywhere excludes the whole person.
        DynamicObject[] all = new SWCDataServiceHelper(AgencyPayHelper.ENTITY_PAYDETAIL).query(
            "id,calperson,caltask,paystate,onholdstatus,bcmodifystatus,isabandon",
            new QFilter("calperson", "in", calPersonIds).and("isabandon", "!=", Boolean.TRUE).toArray());
        Map<Long, Long> taskOfPerson = new LinkedHashMap<>(16);
        Set<Long> invalid = new LinkedHashSet<>();
        for (DynamicObject detail : all) {
            long calPersonId = detail.getLong("calperson.id");
            // If a person's details span several tasks, the last queried detail decides the task.
            taskOfPerson.put(calPersonId, detail.getLong("caltask.id"));
            String payState = detail.getString("paystate");
            String onHold = detail.getString("onholdstatus");
            String bcModify = detail.getString("bcmodifystatus");
            // A detail passes only with paystate "0" or "-1", onholdstatus null or "4", and
            // bcmodifystatus null or "3"; one detail with paystate "1", for example, marks its
            // person invalid.
            boolean ok = ("0".equals(payState) || "-1".equals(payState))
                && (onHold == null || "4".equals(onHold)) && (bcModify == null || "3".equals(bcModify));
            if (!ok) {
                invalid.add(calPersonId);
            }
        }
        List<Long> candidates = new ArrayList<>();
        for (Long calPersonId : calPersonIds) {
            // A person with no non-abandoned details has no entry in taskOfPerson, so it is
            // neither locked nor counted as an error.
            if (!invalid.contains(calPersonId) && taskOfPerson.containsKey(calPersonId)) {
                candidates.add(calPersonId);
            }
        }
        // The lock id and operation come from the option, where cacheLockUuid and cacheOperate put
        // them.
        List<Long> locked = PayDetailLockHelper.lockDataByPerson(PayDetailLockHelper.getLockUuid(getOption()),
            PayDetailLockHelper.getOperate(getOption()), candidates);
        Map<Long, List<Long>> calTaskPersonIdMap = new LinkedHashMap<>(16);
        for (Long calPersonId : locked) {
            // Locked persons are grouped by task; for example, persons 11 and 12 under task 5
            // become {5: [11, 12]}.
            calTaskPersonIdMap.computeIfAbsent(taskOfPerson.get(calPersonId), k -> new ArrayList<>()).add(calPersonId);
        }
        ISWCAppCache cache = SWCAppCache.get(getOption().getVariableValue("pageId"));
        // 带类型写出：读回时任务与人员 ID 都是 Long（小的 ID 不会读成 Integer）
        cache.put("calTaskPersonIdMap", JSON.toJSONString(calTaskPersonIdMap, SerializerFeature.WriteClassName));
        // isError is true when any person failed the check or was already locked by another
        // operation.
        cache.put("isError", !invalid.isEmpty() || locked.size() < candidates.size());
        // This holds every person involved, including those that were not locked.
        cache.put("totalCalPersonSet", JSON.toJSONString(calPersonIds));
    }

    private void error(DynamicObject detail, String format) {
        // The format's {0} is filled with the detail's number, and the error is tied to the
        // detail's primary key.
        getOperationResult().addErrorInfo(new OperateErrorInfo(MessageFormat.format(format, detail.getString("number")),
            detail.getPkValue()));
    }
}
