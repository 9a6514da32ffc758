/*
 * Regenerates pay details for the calculation records linked to the selected rows, in two steps.
 * The visible recreatedetail button is cancelled and replaced by a confirm box. On Yes, the page's
 * cache entries are cleared and op_recreatedetail is invoked. Before that operation runs, the lock
 * UUID and operation key are stored on its OperateOption; after it runs, a task-to-person map read
 * from the page app cache drives one synchronous hscs IPayDetailService call per calculation task,
 * unlocking each task's persons afterwards. The combined results appear in an operation-result
 * form, the list refreshes, and the cache entries are removed.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PayDetailResult;

/**
 * 重新生成发放明细列表表单插件
 */
public class SWCPayDetailResendList extends AbstractListPlugin {

    private static final String RESEND_PAYDETAIL = "recreatedetail";

    /**
     * The operation that actually regenerates the details; it is only invoked from the confirm
     * callback.
     */
    private static final String OP_RESEND_PAYDETAIL = "op_recreatedetail";

    /**
     * Links the confirm box opened in openCheckForm to the branch in confirmCallBack.
     */
    private static final String CALLBACKID_RESENDPAYDETAIL = "callbackid_resendpaydetail";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_RESEND_PAYDETAIL:
                //缓存加锁标识及操作,用于重新生成明细操作完成后解锁
                OperateOption option = formOperate.getOption();
                option.setVariableValue("pageId", getView().getPageId());
                PayDetailLockHelper.cacheLockUuid(option);
                PayDetailLockHelper.cacheOperate(option, operateKey);
                break;
            case "recreatedetail":
                // The button's own operation is always cancelled; the work continues only if the
                // user confirms.
                openCheckForm();
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        switch (operateKey) {
            case OP_RESEND_PAYDETAIL:
                OperationResult operationResult = args.getOperationResult();
                // The cache is scoped to this page's ID, so calTaskPersonIdMap, isError and
                // totalCalPersonSet must be present under that ID by the time the operation
                // finishes.
                ISWCAppCache cache = SWCAppCache.get(this.getView().getPageId());
                String calTaskPersonIdMap = cache.get("calTaskPersonIdMap", String.class);
                PayDetailResult result;
                try {
                    result = resendPayDetail(calTaskPersonIdMap,
                            PayDetailLockHelper.getLockUuid(option),
                            PayDetailLockHelper.getOperate(option));
                } catch (RuntimeException ex) {
                    clear(cache);
                    throw ex;
                }
                //不展示系统自带的操作结果消息
                operationResult.setShowMessage(false);
                List<String> failList = new ArrayList<>(10);
                Boolean isError = cache.get("isError", Boolean.class);
                // A missing isError entry is treated as no error.
                isError = isError == null ? Boolean.FALSE : isError;
                String errorMsg = ResManager.loadKDString("重新生成明细失败。选中明细关联的核算记录生成的所有未废弃的明细满足以下所有条件，才可重新生成明细："
                                + "①付款状态为“暂存”，且不在审批流程中的发放明细；或付款状态为“待付款”，且未在付款流程中；或付款状态为“付款失败”；或未进行其他操作；"
                                + "②停缓发状态为空或“解”；"
                                + "③银行卡变更状态为空或“审批不通过”。",
                        "SWCPayDetailResendList_1", "swc-hsas-formplugin", new Object[0]);
                // A null result means the map was absent or empty, so nothing was regenerated. The
                // user then sees either the general rule message, when isError is set, or the
                // platform's own result. The cache is cleared on this path too.
                if (result == null) {
                    if (isError) {
                        getView().showErrorNotification(errorMsg);
                    } else {
                        getView().showOperationResult(operationResult);
                    }
                    clear(cache);
                    return;
                }
                // When some records were rejected but others were processed, the general rule
                // message is listed first among the failures.
                if (isError) {
                    failList.add(errorMsg);
                }
                String totalCalPersonSet = cache.get("totalCalPersonSet", String.class);
                // The total is the size of the cached JSON set; for example, "[11,12,13]" gives 3.
                Integer totalNum = JSON.parseObject(totalCalPersonSet, Set.class).size();
                String operateName = formOperate.getOperateName().getLocaleValue();
                this.showResendPayDetailResult(operateName, result, failList, totalNum);
                clear(cache);
                break;
            default:

                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_RESENDPAYDETAIL:
                // Only a Yes answer starts the regeneration; any other answer leaves the list as
                // it is.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    ISWCAppCache cache = SWCAppCache.get(this.getView().getPageId());
                    // Entries left over from an earlier run are removed before the operation
                    // starts.
                    clear(cache);
                    this.getView().invokeOperation(OP_RESEND_PAYDETAIL);
                }
                break;
            default:

                break;
        }
    }

    /**
     * 按核算任务重新生成发放明细，并在处理后解锁对应的核算人员
     *
     * @param calTaskPersonIdMap 核算任务与核算人员的映射（JSON）
     * @param lockUuid           加锁标识
     * @param operate            加锁的操作
     * @return 生成结果，无可处理数据时为null
     */

    private PayDetailResult resendPayDetail(String calTaskPersonIdMap, String lockUuid, String operate) {
        // An absent, empty or "{}" map returns null, which afterDoOperation treats as "nothing
        // processed".
        if (SWCStringUtils.isEmpty(calTaskPersonIdMap)) {
            return null;
        }
        Map<Long, List<Long>> calTaskMap = (Map<Long, List<Long>>) JSON.parseObject(calTaskPersonIdMap, Map.class);
        if (calTaskMap.isEmpty()) {
            return null;
        }
        PayDetailResult result = PayDetailResult.getInstance();
        List<RuntimeException> failures = new ArrayList<>(1);
        calTaskMap.forEach((calTaskId, calPersonIdList) -> {
            List<Long> idList = null;
            try {
                // Duplicate person IDs are dropped before the call; for example, [5,5,6] becomes
                // [5,6].
                idList = calPersonIdList.stream().distinct().collect(Collectors.toList());
                PayDetailResult resendResult = (PayDetailResult) SWCMServiceUtils.invokeSWCService("hscs",
                        "IPayDetailService", "synCreatePayDetail", new Object[]{idList, CreatePayDetailType.RESEND, calTaskId});
                result.addResult(resendResult);
            } catch (RuntimeException ex) {
                failures.add(ex);
            } finally {
                // The finally block releases this task's persons even when the service call
                // throws.
                PayDetailLockHelper.unlockDataByPersonWithoutInst(lockUuid, operate, idList);
            }
        });
        if (!failures.isEmpty()) {
            throw failures.get(0);
        }
        return result;
    }


    private void showResendPayDetailResult(String operateName, PayDetailResult operationResult, List<String> failList, Integer totalNum) {
        failList.addAll(operationResult.getErrorList());
        int successCount = operationResult.getSuccessNum();
        // Failures are derived rather than counted: 10 total records with 7 successes gives 3
        // failed. The fail list combines the general rule message, if any, with the service's own
        // errors.
        int failCount = totalNum - successCount;
        String format = ResManager.loadKDString("选中明细关联核算记录共{0}条，{1}条成功，{2}条失败。",
                "HSASCalTableListPayPlugin_4", "swc-hsas-formplugin", new Object[0]);
        String title = MessageFormat.format(format, totalNum, successCount, failCount);

        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        getView().showForm(parameters);
        // The refresh shows the details that were regenerated and the ones that were discarded.
        getView().invokeOperation("refresh");
    }

    private void openCheckForm() {
        this.getView().showConfirm(ResManager.loadKDString("系统将对您选中的明细关联的所有核算记录，"
                        + "重新获取人员薪资档案中最新的薪资发放设置生成发放明细。旧的明细数据将被废弃。确定继续？",
                "SWCPayDetailResendList_0", "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_RESENDPAYDETAIL));
    }

    /**
     * 清除appcache内的字段
     *
     * @param cache 当前页面的应用缓存
     */
    private void clear(ISWCAppCache cache) {
        // These are exactly the three entries read in afterDoOperation; removing them keeps a
        // later run from reusing stale data.
        cache.remove("totalCalPersonSet");
        cache.remove("isError");
        cache.remove("calTaskPersonIdMap");

    }

}
