/*
 * Drives agency-pay bill creation from the pay detail list, and opens the agency-pay bills linked
 * to pay details. Clicking create opens a confirm dialog and cancels the click. When the dialog
 * closes, the operation is run again with a flag set, so the before hook lets it run in batches of
 * 500 and passes this page's id. After it runs, a result modal reports counts taken from the
 * operation result and from the page-scoped AppCache entry "billIdSet". Closing that modal can
 * open the created bills, and always clears the three cache keys and refreshes the list.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 生成代发单列表插件
 * <p>
 */
public class SWCPayDetailAgencyList extends AbstractListPlugin {

    /** 生产代发单结果提示页 */
    private static final String CALLBACKID_AGBCREATERESULT = "callbackid_agbcreateresult";

    /** 生成代发单二次确认页回调 */
    private static final String CALLBACKID_CONFIRM = "callbackid_confirm";

    /** 生成代发单（银行代发） */
    private static final String CREATEAGENCY_BANKOFFER = "createagency_bankoffer";

    /** 生成代发单操作 */
    private static final String OP_CREATEAGENCY = "donothing_createagency";

    /** 二次确认后执行生成代发单操作 */
    private static final String AFTERCONFIRM_CREATEAGENCY = "createagency_afterconfirm";

    /** 国际化用的 */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Both create keys pass through the same confirm gate in beforeCreateAgency; the other
     * operations continue unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            /* 标准操作'生成代发单'/'列表选中行生成代发单' */
            case CREATEAGENCY_BANKOFFER:
            // createagency_bankoffer is gated here, but afterDoOperation reacts only to
            // OP_CREATEAGENCY, so only that key leads to the result modal.
            case OP_CREATEAGENCY:
                beforeCreateAgency(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OP_CREATEAGENCY:
                afterCreateAgency(args);
                break;
            // donothing_viewbill opens bills for the selected details, or the whole bill list when
            // nothing is selected.
            case "donothing_viewbill":
                viewAgencyPayBill();
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case CALLBACKID_AGBCREATERESULT:
                // 生成代发单结果提示页弹出关闭事件
                resultCloseEvent(event);
                break;
            // The confirm dialog's close starts the real run through toCreatePayBillAfterSplit.
            case CALLBACKID_CONFIRM:
                toCreatePayBillAfterSplit(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        switch (key) {
            // 代发单BOS编号链接
            case "agencypaybill.billno":
            // Both spellings of the bill number field are handled the same way; the default link
            // handling is cancelled so the bill itself opens instead.
            case "agencypaybill_billno":
                args.setCancel(true);
                viewAgencyPay();
                break;
            default:
                break;
        }
    }

    /**
     * 生成代发单前钩子
     * 
     * @param args
     */
    private void beforeCreateAgency(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        // Only the presence of the flag is checked, not its value: a user click never carries it,
        // while the re-invoked operation from toCreatePayBillAfterSplit always does, so the
        // confirm dialog appears exactly once per run.
        boolean afterCounfirm = option.tryGetVariableValue(AFTERCONFIRM_CREATEAGENCY, new RefObject<>());
        if (!afterCounfirm) {
            // 前端二次确认窗口
            openPromptConfirm();
            // 终止操作；
            args.setCancel(true);
        } else {
            // 分批操作未完成时清除缓存
            boolean isCompleted = Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
            // The cache is cleared unless the batch-completed option is "true" (missing means
            // false), so entries left by an earlier run cannot leak into this run's bill count.
            if (!isCompleted) {
                clearCache();
            }
            // The page id lets the operation find this page; afterCreateAgency and
            // resultCloseEvent later read "billIdSet" from the AppCache keyed by the same page id.
            option.setVariableValue("batchop_batchsize", "500");
            option.setVariableValue("pageid", getView().getPageId());
        }
    }

    /**
     * 生成代发单结果提示页弹出关闭事件
     *
     * @param event
     *            关闭事件
     */
    private void resultCloseEvent(ClosedCallBackEvent event) {
        Map<String, Boolean> returnData = (Map<String, Boolean>) event.getReturnData();
        // Null return data (modal closed without a choice) skips straight to clearing and
        // refreshing.
        if (returnData != null) {
            Boolean showBill = returnData.get("showBill");
            if (showBill != null && showBill) {
                String pageId = this.getView().getPageId();
                IAppCache cache = AppCache.get(pageId);
                Set<String> billIdSet = cache.get("billIdSet", Set.class);
                // With no recorded bill ids there is nothing to open; the early return still
                // clears and refreshes, so the cleanup below does not run twice.
                if (billIdSet == null || billIdSet.isEmpty()) {
                    clearCache();
                    getView().invokeOperation("refresh");
                    return;
                }
                // The cached ids are strings and are converted to longs before the bills are
                // shown.
                AgencyPayHelper.viewAgencyPayBill(this.getView(), AgencyPayHelper.stringToLong(billIdSet));
            }
        }
        // The cache is always emptied after the result modal, whatever the user chose, so the next
        // run starts from an empty bill-id set.
        clearCache();
        getView().invokeOperation("refresh");
    }

    /**
     * 选择超链接，查看代发单
     */
    private void viewAgencyPay() {
        ListView listView = (ListView) this.getView();
        Long detailId = (Long) listView.getFocusRowPkId();
        // The returned map goes from bill id to bill status; an empty map means the detail has no
        // bill, and nothing opens.
        Map<Long, String> agencyIdAndStatusMap = AgencyPayHelper.queryAgencyIdByDetailId(detailId);
        if (CollectionUtils.isEmpty(agencyIdAndStatusMap)) {
            return;
        }
        // Exactly one bill opens directly as its form in a new tab; two or more open as a list of
        // those ids.
        if (agencyIdAndStatusMap.size() == 1) {
            agencyIdAndStatusMap.entrySet().forEach(obj -> {
                long billId = obj.getKey();
                String status = obj.getValue();
                BaseShowParameter parameter = new BaseShowParameter();
                BillOperationStatus operationStatus = SWCShowFormServiceHelper.getBillOperationStatus(status);
                parameter.setFormId("hsas_agencypaybill");
                parameter.setPkId(billId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 状态为A时使用只读方式打开
                if(SWCStringUtils.equals(status, "A")){
                    parameter.setStatus(OperationStatus.VIEW);
                }
                parameter.setBillStatus(operationStatus);
                getView().showForm(parameter);
            });
        } else {
            AgencyPayHelper.viewAgencyPayBill(this.getView(), agencyIdAndStatusMap.keySet());
        }
    }

    /**
     * 查看代发单
     */
    private void viewAgencyPayBill() {
        // 查询所选明细
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 如果未选中，打开代发单列表
        if (selectedRows == null || selectedRows.size() == 0) {
            // No selection means an unfiltered agency-pay bill list.
            ListShowParameter bill = new ListShowParameter();
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setBillFormId("hsas_agencypaybill");
            this.getView().showForm(bill);
        }
        // 选中发放明细查看对应代发单
        else {
            viewAgencyPayBillOfSelectedDetail();
        }
    }

    /**
     * 选中发放明细查看对应代发单
     */
    private void viewAgencyPayBillOfSelectedDetail() {
        ListShowParameter bill = new ListShowParameter();
        // 查询所选明细
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        // 所选发放明细ID集合
        Object[] payDetailIds = selectedRows.getPrimaryKeyValues();
        // Keys go through String.valueOf before Long.parseLong, so any numeric key type works; a
        // non-numeric key would throw NumberFormatException.
        List<Long> payDetailIdList = Arrays.stream(payDetailIds).map(payDetailId -> Long.parseLong(String.valueOf(payDetailId))).collect(Collectors.toList());

        // 查出所选发放明细所对应的代发单ID集合
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter payDetailFilter = new QFilter("id", "in", payDetailIdList);
        DynamicObject[] payDetailQuerys = payDetailHelper.query("id,agencypaybill.id", new QFilter[] {payDetailFilter});
        // A detail without a bill contributes id 0; the set removes duplicates, so ten details on
        // one bill give one id.
        Set<Long> agencyPayBillIdSet = Arrays.stream(payDetailQuerys).map(detail -> detail.getLong("agencypaybill.id")).collect(Collectors.toSet());

        // 获取权限内的代发单ID
        Set<Long> newAgencyPayBillIdSet =   getPermissionBillIdSet(agencyPayBillIdSet);

        int count = newAgencyPayBillIdSet.size();
        // A lone id 0 means no selected detail has a bill. Example: details with bills {0, 88}
        // give count 2 and open a list filtered to those ids, where 0 simply matches nothing.
        if (count == 0 || (count == 1 && newAgencyPayBillIdSet.contains(0L))) {
            String msg = ResManager.loadKDString("所选发放明细未生成代发单或无代发单权限，无对应可查询数据。",
                    "SWCPayDetailAgencyList_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }

        // 查看这批代发单
        QFilter newIdFilter = new QFilter("id", "in", newAgencyPayBillIdSet);
        ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(newIdFilter), null);
        bill.setListFilterParameter(filterParameter);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bill.setBillFormId("hsas_agencypaybill");
        this.getView().showForm(bill);
    }

    /**
     * 获取有权限内的代发单id
     * @param agencyPayBillIdSet
     * @return
     */
    private Set<Long> getPermissionBillIdSet(Set<Long> agencyPayBillIdSet){
        // The permission check is for the QUERY item. A null map is taken as no restriction, and
        // every id is returned.
        Map<Long, Boolean> approveBillGrpPermMaps = AgencyPayHelper.validateGrpPerm(ApproveBillOperationEnum.QUERY.getPermItemId(), new ArrayList<>(agencyPayBillIdSet));
        if(approveBillGrpPermMaps == null) {
            return agencyPayBillIdSet;
        }
        // Ids missing from the map count as not permitted and are dropped.
        return agencyPayBillIdSet.stream()
                .filter(billId -> approveBillGrpPermMaps.getOrDefault(billId,Boolean.FALSE))
                .collect(Collectors.toSet());
    }

    /**
     * 生成代发单后弹出生成结果页
     *
     * @param args
     *            操作事件
     */
    private void afterCreateAgency(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateName = formOperate.getOperateName().getLocaleValue();
        List<String> failList = new ArrayList<>(10);
        // 错误信息条数
        List<IOperateInfo> errorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // 成功信息条数
        Map<Object, String> billNos = operationResult.getBillNos();
        // 仅一条单据且仅一条错误信息时不弹结果页
        if (billNos != null && billNos.size() == 1 && errorOrValidateInfo.size() == 1) {
            return;
        }
        // Every error or validation message is collected; showAgencyCreateResult decides how many
        // to render.
        for (IOperateInfo errorInfo : errorOrValidateInfo) {
            failList.add(errorInfo.getMessage());
        }
        // 不显示操作结果的默认提示
        operationResult.setShowMessage(false);
        // 获取代发单总数
        String pageId = this.getView().getPageId();
        IAppCache appCache = AppCache.get(pageId);
        // The number of bills is the size of the cached id set; if the set is missing, billCount
        // stays 0.
        Set<String> billIdSet = appCache.get("billIdSet", Set.class);
        int billCount = 0;
        if (null != billIdSet) {
            billCount = billIdSet.size();
        }
        // 操作成功的明细数
        List<Object> successDetailId = operationResult.getSuccessPkIds();
        // Success is counted in pay details, not in bills.
        int successCount = successDetailId.size();
        showAgencyCreateResult(operateName, billCount, successCount, failList);
    }

    /**
     * 弹出生成代发单结果页
     *
     * @param operateName
     *            操作名称
     * @param billCount
     *            代发单数
     * @param successCount
     *            成功明细数
     * @param failList
     *            错误信处理信息
     */
    private void showAgencyCreateResult(final String operateName, final int billCount, final int successCount, final List<String> failList) {
        // The total is the list's current selection, and failures are derived as total minus
        // success. Example: 10 selected and 7 succeeded gives 3 failures.
        IListView listView = (IListView) this.getView();
        // 获取选中行
        int totalCount = listView.getSelectedRows().size();
        // 设置参数
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agbcreateresult");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);

        // 设置多语标题
        String title = buildMsg(totalCount, successCount, totalCount - successCount, billCount);
        para.setCustomParam("title", title);
        para.setCustomParam("operateName", operateName);

        // 错误信息，只显示前5条，超过5条显示更多
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        // Only the first five messages go into the HTML block; hasMore tells the modal to offer
        // the full failList, which is passed as well.
        for (int index = 0; index < 5 && index < len; index++) {
            buf.append(failList.get(index)).append("<br/>");
        }
        para.setCustomParam("hasMore", failList.size() > 5);
        para.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        para.setCustomParam("failList", failList);
        para.setCustomParam("successCount", successCount);
        // Closing the modal comes back through closedCallBack to resultCloseEvent.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_AGBCREATERESULT);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 页面标题展示语
     *
     * @param totalCount
     *            总明细数
     * @param successCount
     *            成功数
     * @param failCount
     *            失败数
     * @param billCount
     *            代发单数
     * @return 页面标题展示语
     */
    private String buildMsg(final Integer totalCount, final Integer successCount, final Integer failCount,
                            final Integer billCount) {
        StringBuilder sb = new StringBuilder();
        // Placeholders: {0} total details, {1} successful details, {2} bills created; the failure
        // sentence uses {3}. Example: 10, 7, 3 bills, 3 failed gives the main sentence followed by
        // "3条失败。".
        final String main =
                ResManager.loadKDString("共选择{0}条发放明细，{1}条符合条件，成功生成{2}张代发单。", "AgencyCreateResultPlugin_0", SWC_HSAS_FORMPLUGIN,
                        new Object[0]);
        final String err = ResManager.loadKDString("{3}条失败。", "AgencyCreateResultPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
        String format = null;
        // With zero or null failures, the failure sentence is left out and only three arguments
        // are formatted.
        if (failCount != null && failCount > 0) {
            format = sb.append(main).append(err).toString();
            return MessageFormat.format(format, totalCount, successCount, billCount, failCount);
        }
        format = sb.append(main).toString();
        return MessageFormat.format(format, totalCount, successCount, billCount);
    }

    /**
     * 生成代发单后逻辑清除缓存,弹出生成结果页清除缓存
     */
    private void clearCache() {
        // Removes the three page-scoped keys shared with the create operation; this runs before an
        // incomplete batch, after the result modal closes, and on page release.
        String pageId = this.getView().getPageId();
        IAppCache cache = AppCache.get(pageId);
        cache.remove("paySubjectAndHisMap");
        cache.remove("splitTable");
        cache.remove("billIdSet");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);

        // Clearing on release keeps entries for a closed page from staying in the AppCache.
        clearCache();
    }

    /**
     * 生成代发单二次确认
     */
    private void openPromptConfirm() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencyopconfrim");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        // The close callback id sends the user's choice to toCreatePayBillAfterSplit.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_CONFIRM);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    private void toCreatePayBillAfterSplit(ClosedCallBackEvent event) {
        // Null return data (dialog dismissed) means no operation is invoked.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData != null) {
            Boolean result = (Boolean) returnData.get("result");
            OperateOption option = OperateOption.create();
            // This flag is what makes beforeCreateAgency skip the dialog on the re-invoked
            // operation; without it the confirm would reopen every time.
            option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
            // A false or missing result means the user declined, and nothing runs.
            if (result != null && result) {
                // 在确认窗口选择按币别拆分
                Boolean isSplitCur = (Boolean) returnData.getOrDefault("issplitcur", Boolean.FALSE);
                option.setVariableValue("issplitcur", isSplitCur.toString());
                // 在确认窗口选择按薪资核算组拆分
                Boolean isSplitPayRoll = (Boolean) returnData.getOrDefault("issplitpayrollgrp", Boolean.FALSE);
                // Payroll-group splitting is independent of currency splitting; both options can
                // be set at once.
                option.setVariableValue("issplitpayrollgrp", isSplitPayRoll.toString());
                // 执行真正的生成代发单操作
                this.getView().invokeOperation(OP_CREATEAGENCY,option);
            }
        }
    }
}
