/*
 * Runs the server side of on-hold bill operations inside the operation transaction, dispatching on
 * the operation key. Submit, stop-pay and undo share one change routine that moves bills between
 * allowed states and reports the rest. Release and abandon first narrow the bills to ids that a
 * list page stored in a shared app cache, under a prefix plus the page id. Resend builds platform
 * messages from each organization's configuration. Every error names the bill's person by name and
 * number through one helper.
 */
package kd.swc.hsas.business.onhold;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 停缓发单据的服务端操作：提交并生效、解薪、终止发放、撤销、废弃、重发消息。
 * 解薪与废弃只处理列表第二次调用前校验通过、按页面缓存的单据。
 */
public class OnHoldBillOpPlugin extends AbstractOperationServicePlugIn {

    private static final String PROJECT = "swc-hsas-business";
    /** 与停缓发列表共用的缓存区域 */
    private static final String HSAS_ONHOLD_CACHE_KEY = "hsas_onhold_cache_key";
    /** 平台消息（收件人为人员） */
    private static final String ENTITY_MESSAGE = "bos_message";
    /** 停缓发消息配置 */
    private static final String ENTITY_MSGCFG = "hsbs_onholdmsgcfg";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        switch (e.getOperationKey()) {
            case "donothing_submit":
                change(e.getDataEntities(), OnHoldStatusEnum.STATUS_SAVE, null, OnHoldStatusEnum.STATUS_ONHOLD,
                    ResManager.loadKDString("{0}（{1}）：只有暂存状态的数据可以提交并生效。", "OnHoldBillOpPlugin_0", PROJECT));
                break;
            case "donothing_release":
                // The filtered array replaces the event's data entities, so the later steps
                // reading e see only the cached bills.
                e.setDataEntities(cached(e.getDataEntities(), "onHoldReleaseIdSet_"));
                release(e.getDataEntities());
                break;
            case "donothing_stoppay":
                change(e.getDataEntities(), OnHoldStatusEnum.STATUS_ONHOLD, OnHoldStatusEnum.STATUS_TOPAY, OnHoldStatusEnum.STATUS_STOPPAY,
                    ResManager.loadKDString("{0}（{1}）：只有停缓发或待发放状态的数据可以终止发放。", "OnHoldBillOpPlugin_1", PROJECT));
                break;
            case "donothing_undo":
                // Undo sends released or stop-pay bills back to on-hold, and change then clears
                // their release date and amount.
                change(e.getDataEntities(), OnHoldStatusEnum.STATUS_RELEASE, OnHoldStatusEnum.STATUS_STOPPAY, OnHoldStatusEnum.STATUS_ONHOLD,
                    ResManager.loadKDString("{0}（{1}）：只有已解薪或已终止发放的数据可以撤销。", "OnHoldBillOpPlugin_2", PROJECT));
                break;
            case "donothing_abandon":
                e.setDataEntities(cached(e.getDataEntities(), "onHoldAbandonIdSet_"));
                // Abandon checks no current status: every cached bill is set to abandoned and
                // saved.
                for (DynamicObject bill : e.getDataEntities()) {
                    bill.set("status", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
                }
                SaveServiceHelper.save(e.getDataEntities());
                break;
            case "donothing_resendmsg":
                resendMessage(e.getDataEntities());
                break;
            default:
                break;
        }
    }

    /** 只留下列表按页面 id 缓存的、校验通过的单据；没有缓存时一条也不处理。 */
    @SuppressWarnings("unchecked")
    private DynamicObject[] cached(DynamicObject[] bills, String prefix) {
        // Without a pageId variable, or without a cache entry for it, ids stays null and the
        // result is empty.
        String pageId = getOption().getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        // 缓存里的 id 读回时可能是 Integer，按文本比较
        Set<Object> ids = pageId == null ? null : appCache.get(prefix + pageId, HashSet.class);
        List<DynamicObject> result = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Example: a cached Integer 15 and a bill id read as the string 15 match, because both
            // sides are compared as text.
            if (ids != null && ids.stream().anyMatch(id -> String.valueOf(id).equals(bill.getString("id")))) {
                result.add(bill);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** 状态为 from 或 orFrom 的改为 to，其余记错误。 */
    private void change(DynamicObject[] bills, OnHoldStatusEnum from, OnHoldStatusEnum orFrom, OnHoldStatusEnum to, String errorFormat) {
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String status = bill.getString("status");
            // orFrom is null for operations with a single source status, and the null check keeps
            // it from being dereferenced.
            if (String.valueOf(from.getCode()).equals(status) || (orFrom != null && String.valueOf(orFrom.getCode()).equals(status))) {
                bill.set("status", String.valueOf(to.getCode()));
                // Returning to on-hold clears the release date and amount, so a bill undone after
                // release does not keep values from that release.
                if (to == OnHoldStatusEnum.STATUS_ONHOLD) {
                    bill.set("actualreleasedate", null);
                    bill.set("releasecalamount", null);
                }
                changed.add(bill);
            } else {
                error(bill, errorFormat);
            }
        }
        // Bills reported as errors are not saved, so their status stays as read.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** 解薪：记实际解薪日期，解薪金额为停缓发金额。 */
    private void release(DynamicObject[] bills) {
        Date releaseDate;
        try {
            // A missing variable or unparsable text fails every bill with the same no-date error,
            // and nothing is saved.
            releaseDate = SWCDateTimeUtils.parseDate(getOption().getVariableValue("actualReleaseDate"));
        } catch (ParseException | NullPointerException ex) {
            for (DynamicObject bill : bills) {
                error(bill, ResManager.loadKDString("{0}（{1}）：未选择实际解薪日期。", "OnHoldBillOpPlugin_3", PROJECT));
            }
            return;
        }
        List<DynamicObject> released = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String status = bill.getString("status");
            if (!String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(status)
                && !String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()).equals(status)) {
                error(bill, ResManager.loadKDString("{0}（{1}）：只有停缓发或待发放状态的数据可以解薪。", "OnHoldBillOpPlugin_4", PROJECT));
                continue;
            }
            // The whole on-hold amount is released at once. There is no partial release amount
            // here.
            BigDecimal amount = bill.getBigDecimal("calamount");
            bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
            bill.set("actualreleasedate", releaseDate);
            bill.set("releasecalamount", amount);
            released.add(bill);
        }
        SaveServiceHelper.save(released.toArray(new DynamicObject[0]));
    }

    /** 按单据组织的停缓发消息配置给人员重发当前状态的通知；组织没有配置时记错误。 */
    private void resendMessage(DynamicObject[] bills) {
        SWCDataServiceHelper cfgHelper = new SWCDataServiceHelper(ENTITY_MSGCFG);
        List<DynamicObject> messages = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Configuration is looked up per bill by its organization, one query each. A bill
            // whose organization has none gets an error and no message.
            DynamicObject cfg = cfgHelper.queryOne("id,name,title", new QFilter("org", "=", bill.getLong("org.id")).toArray());
            if (cfg == null) {
                error(bill, ResManager.loadKDString("{0}（{1}）：所在组织没有停缓发消息配置，无法发送消息。", "OnHoldBillOpPlugin_5", PROJECT));
                continue;
            }
            // A status code that of cannot map gives a null enum, and the message then shows an
            // empty status name.
            OnHoldStatusEnum status = OnHoldStatusEnum.of(bill.getString("status"));
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject(ENTITY_MESSAGE);
            // The receiver is the person reached through the bill's person field, read as
            // person.person.id.
            message.set("receiver", bill.getLong("person.person.id"));
            message.set("title", cfg.getString("title"));
            message.set("content", MessageFormat.format(ResManager.loadKDString("您的薪资（{0}）当前状态：{1}。", "OnHoldBillOpPlugin_6", PROJECT),
                bill.getString("number"), status == null ? "" : status.getName()));
            message.set("sendtime", new Date());
            messages.add(message);
        }
        // All messages built in the loop are saved together as bos_message rows in one call.
        SaveServiceHelper.save(messages.toArray(new DynamicObject[0]));
    }

    private void error(DynamicObject bill, String format) {
        // Placeholders {0} and {1} take the person's name and number, in the order that every
        // error template in this class uses.
        getOperationResult().addErrorInfo(new OperateErrorInfo(MessageFormat.format(format,
            bill.getString("person.person.name"), bill.getString("person.person.number")), bill.getPkValue()));
    }
}
