/*
 * Handles three operations on a pay-detail list: changing bank accounts, querying change records,
 * and opening the notice template settings. beforeDoOperation blocks the record query unless the
 * user can view the bank account change bill, and afterDoOperation routes each finished operation
 * by its key. For a bank account change, the pay details that passed the operation are split into
 * changeable and excluded sets through BankAccountModifyHelper, and the F7 popup opens with the
 * changeable ones. When that popup closes, closedCallBack reports the outcome and refreshes the
 * list. The record query opens the change bill list, filtered to bills linked to the selected
 * rows.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.business.modifybankaccount.view.SetCommonViewProperties;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发放明细、变更银行卡、查询记录表单操作列表
 */
public class SWCPayDetailAndModifyAcctList extends AbstractListPlugin implements SetCommonViewProperties {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //重写权限，修改「查询记录」权限为「查询」
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("querybankacctmodified".equals(formOperate.getOperateKey())) {
            // View permission is checked on hsas_acctmodifybill rather than on this list's own
            // entity, so the right to query records follows the change bill's "view" right.
            boolean permFlag = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X",
                    "hsas_acctmodifybill");
            if (!permFlag) {
                // Cancelling here stops the query operation, so the record list never opens for a
                // user without the permission.
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("您没有“银行卡变更单-发放明细变更”的“查询”权限。", "SWCPayDetailAndModifyAcctList_5", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only these three keys get extra handling after the operation; any other key passes
        // through untouched.
        switch (operateKey) {
            case "modifybankacct":
                viewF7OfModifyBankAccount(args);
                break;
            case "querybankacctmodified":
                viewRecordsOfModifiedBankAccount(args);
                break;
            case "setnoticeaftermodified":
                openNoticeViewOfModifyBankAccount();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the bank account F7's close callback is handled; other action IDs fall through to
        // the base class.
        if ("hsas_acctmodifyf7".equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // "successfully" means every row was accepted. Any other non-null value is parsed as
            // JSON with allSize and invalidSize; for example {"allSize":5,"invalidSize":2} fills
            // the message as 5 selected and 2 excluded. A null return shows no message but still
            // refreshes.
            if ("successfully".equals(returnData)) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功。", "SWCPayDetailAndModifyAcctList_3", "swc-hsas-formplugin", new Object[0]),
                        2000);
            } else if (returnData != null) {
                //共选中{0}条发放明细，{1}条已在付款流程中，或已进行停缓发，或已在进行银行卡变更，或已废弃，或不需要银行卡信息，或正在进行其他操作，已为您自动排除
                JSONObject returnDataJson = JSON.parseObject(returnData);
                String errMsg = ResManager.loadKDString("共选中{0}条发放明细，{1}条已在付款流程中，或已进行停缓发，或已在进行银行卡变更，或已废弃，或不需要银行卡信息，或正在进行其他操作，已为您自动排除。",
                        "SWCPayDetailAndModifyAcctList_0", "swc-hsas-formplugin", new Object[0]);
                String errTip = MessageFormat.format(errMsg,
                        (Integer) returnDataJson.get("allSize"), (Integer) returnDataJson.get("invalidSize"));
                getView().showTipNotification(errTip);
            }
            // The refresh runs on every close of the F7, so the list shows the updated change
            // statuses even when no message was shown.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 弹出变更银行卡单据动态F7。如果全部选择失败，将不弹出。
     *
     * @param args 操作事件参数 {@link AfterDoOperationEventArgs}
     */
    private void viewF7OfModifyBankAccount(AfterDoOperationEventArgs args) {
        List<Object> successPkIdList = args.getOperationResult().getSuccessPkIds();
        // Only rows that the operation itself reported as successful are considered; if there are
        // none, no popup opens.
        if (successPkIdList == null || successPkIdList.isEmpty()) {
            return;
        }
        // Primary keys are cast to Long, and duplicate IDs collapse in the set.
        Set<Long> allPkIdSet = successPkIdList.stream().map(pkId -> (Long) pkId).collect(Collectors.toSet());
        Set<Long> validPkIdSet = new HashSet<>();
        Set<Long> invalidPkIdSet = new HashSet<>();
        //数据分割
        this.separateDataToValidAndInvalid(allPkIdSet, validPkIdSet, invalidPkIdSet);
        if (validPkIdSet.isEmpty()) {
            return;
        }
        // The missing-template tip is only informational and does not stop the popup from opening.
        checkMsgTmplHadBeenSet();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
        customParams.put("successPkIdSet", validPkIdSet);
        // The failedPkIdSet parameter carries the count of excluded rows as an int, not their IDs.
        customParams.put("failedPkIdSet", invalidPkIdSet.size());
        this.openPopupOfF7Name("hsas_acctmodifyf7", this, customParams, true);
    }

    /**
     * 如果银行卡通知模板未设置，则提示未设置
     */
    private void checkMsgTmplHadBeenSet() {
        int msgTmplCount = BankAccountModifyHelper.queryMsgTmplCount();
        if (msgTmplCount == 0) {
            String errMsg = ResManager.loadKDString("未设置银行卡通知模板，将无法向员工发送银行卡变更通知。",
                    "SWCPayDetailAndModifyAcctList_1", "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(errMsg);
        }
    }

    /**
     * 数据分割
     *
     * @param allPkIdSet     全部主键
     * @param validPkIdSet   可变更的主键
     * @param invalidPkIdSet 不可变更的主键
     */
    private void separateDataToValidAndInvalid(Set<Long> allPkIdSet, Set<Long> validPkIdSet, Set<Long> invalidPkIdSet) {
        // The filter event is passed into the validity query, and its invalid message, when set,
        // replaces the default error text.
        BankAccountModifyFilterEvent filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        DynamicObject[] pkDyObjArr = BankAccountModifyHelper.queryValidPkIdList(allPkIdSet, filterEvent);
        // When no row is changeable, the error is shown and both output sets are left empty, which
        // makes the caller return without a popup.
        if (pkDyObjArr == null || pkDyObjArr.length == 0) {
            String msg = filterEvent.getInvalidMessage();
            msg = SWCStringUtils.isEmpty(msg) ? ResManager.loadKDString("选中明细未审批完成、或已在付款流程中、或已进行停缓发、或已在进行银行卡变更、或已废弃、或不需要银行卡信息，无法变更银行卡。",
                    "SWCPayDetailAndModifyAcctList_2", "swc-hsas-formplugin", new Object[0]) : msg;
            getView().showErrorNotification(msg);
            return;
        }
        for (DynamicObject pkDyObj : pkDyObjArr) {
            validPkIdSet.add(pkDyObj.getLong("id"));
        }
        // Excluded rows are all rows minus the valid ones; for example, all = {1,2,3} with the
        // query returning 1 and 3 gives valid {1,3} and invalid {2}.
        allPkIdSet.forEach(pkId -> {
            if (!validPkIdSet.contains(pkId)) {
                invalidPkIdSet.add(pkId);
            }
        });
    }

    /**
     * 查看已变更的银行卡信息
     *
     * @param args 操作执行事件
     */
    private void viewRecordsOfModifiedBankAccount(AfterDoOperationEventArgs args) {
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        // With no selection, no filter is set and the full change bill list opens; with a
        // selection, only the linked bills are shown, and an error is raised if there are none.
        if (!selectedRows.isEmpty()) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            Set<Long> bankAccountBillPKIdSet = this.getBankAccountBillPkIdList(primaryKeyValues);
            if (bankAccountBillPKIdSet.isEmpty()) {
                String errMsg = ResManager.loadKDString("所选明细无关联变更单，无可查询记录。",
                        "SWCPayDetailAndModifyAcctList_4", "swc-hsas-formplugin", new Object[0]);
                getView().showErrorNotification(errMsg);
                return;
            }
            showParameter.setCustomParam("filterIdSet", bankAccountBillPKIdSet);
        }
        showParameter.setFormId("hsas_bceditbilllist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The "1" flag and the parent page ID tell the opened list that it was launched from this
        // pay-detail list.
        showParameter.setCustomParam("isFromPayDetail", "1");
        showParameter.setParentPageId(getView().getPageId());
        getView().showForm(showParameter);
    }

    /**
     * 获取银行卡变更单主键
     *
     * @param payDetailIdArr 发放明细主键集合
     * @return 银行卡变更单主键集合
     */
    private Set<Long> getBankAccountBillPkIdList(Object[] payDetailIdArr) {
        // Selected pay-detail keys are cast to Long and deduplicated before the bill lookup.
        Set<Long> payDetailIdSet = Arrays.asList(payDetailIdArr).stream()
                .map(id -> (Long) id).collect(Collectors.toSet());
        DynamicObjectCollection bankAccountBillInfo = BankAccountModifyHelper.getBankAccountBillPkIdList(payDetailIdSet);
        // Returns the IDs of the linked change bills; an empty lookup gives an empty set, which
        // the caller reports as "no records".
        return bankAccountBillInfo.stream().map(info -> info.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 查看银行卡通知模板信息
     */
    private void openNoticeViewOfModifyBankAccount() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_acctmodifymsg");
        // The template settings open as a modal dialog with its title shown.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        getView().showForm(formShowParameter);
    }
}
