/*
 * Drives the agency pay bill list: it limits the rows and the payroll group filter choices to the
 * organisations the user may see, and hides any controls the caller named. Before a bill number
 * link opens, it checks the user's payroll group data permission on that bill. The new pay bill
 * operation is cancelled and replaced by a Yes/No prompt. A Yes or OK answer opens the pay detail
 * list in a new tab. The prompt and its answer are linked only through the shared callback id
 * constant.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AgencyPayBillList extends AbstractListPlugin {

    /**
     * newPayBillConfirm passes this id to the prompt and confirmCallBack matches on it, so both
     * must use the same value.
     */
    private static final String CONFIRM_CALBACKID_NEWPAYBILL = "ConfirmCallBackId_NewPayBill";

    private static Log logger = LogFactory.getLog(AgencyPayBillList.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        // 获取有权限的组织
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_agencypaybill", "47150e89000000ac");
        // With permission on every organisation no filter is added, so the list shows bills of all
        // organisations.
        if (permOrgs.hasAllOrgPerm()) {
            logger.info("拥有所有算发薪管理组织权限");
            return;
        }
        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        // Keeps only bills whose org is among the permitted ids; the null check below guards only
        // the log line.
        QFilter qFilter = new QFilter("org", "in", hasPermOrgs);
        if (hasPermOrgs != null) {
            logger.info("有权限的算发薪管理组织：{}", SerializationUtils.toJsonString(hasPermOrgs));
        }
        // Appending to the event's own filter list keeps any filters already placed there.
        event.getQFilters().add(qFilter);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // Without custom parameters the caller asked for nothing to be hidden, so there is nothing
        // else to do.
        if (params == null || params.isEmpty()) {
            return;
        }

        // 隐藏特定控件
        String hiddenListStr = (String) params.get("hiddenList");
        if (SWCStringUtils.isNotEmpty(hiddenListStr)) {
            // The parameter holds a JSON array of control keys, and every key in it is hidden in
            // one call.
            String[] hiddenList = SerializationUtils.fromJsonString(hiddenListStr, String[].class);
            this.getView().setVisible(Boolean.FALSE, hiddenList);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oper = (FormOperate) args.getSource();
        String key = oper.getOperateKey();
        // Only donothing_newpaybill is intercepted; every other operation runs unchanged.
        switch (key) {
            case "donothing_newpaybill":
                newPayBillConfirm(args);
                break;
            default:break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALBACKID_NEWPAYBILL:
                // Both Yes and OK count as consent; the prompt is shown as YesNo, so No simply
                // closes it.
                if (MessageBoxResult.Yes.equals(event.getResult()) || MessageBoxResult.OK.equals(event.getResult())) {
                    openPayDetailList();
                }
                break;
            default:break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
        // Clears any default on the org.name common filter so that no organisation is preselected
        // when the list opens.
        fastFilterColumns.forEach(filterColumn ->{
            String fieldName = filterColumn.getFieldName();
            if(SWCStringUtils.equals(fieldName,"org.name")){
                filterColumn.setDefaultValue(null);
            }
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Filtering the payroll group by id or by name gets the same organisation restriction.
        switch (fieldName){
            case "payrollgrpmul.fbasedataid.id":
            case "payrollgrpmul.fbasedataid.name":
                addPermFilter(filters);
                break;
            default:break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Applies the same restriction to the F7 selection list, so the options offered match what
        // filtering allows.
        switch (fieldName){
            case "payrollgrpmul.fbasedataid.name":
            case "payrollgrpmul.fbasedataid.id":
                addPermFilter(filters);
                break;
            default:break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        switch (key) {
            case "billno":
                IListView listview = (IListView) this.getView();
                // 校验当前代发单的薪资核算组数据权限
                Long billId = (Long) listview.getFocusRowPkId();
                List<Long> billIds = new ArrayList<Long>(10);
                billIds.add(billId);
                Map<Long, Boolean> agencyBillGrpPermMaps = AgencyPayHelper.validateGrpPerm("47150e89000000ac", billIds);
                // A null map skips the check. A bill missing from the map counts as not permitted
                // through the FALSE default, so the link is cancelled and the bill does not open.
                if (agencyBillGrpPermMaps != null && !agencyBillGrpPermMaps.getOrDefault(billId, Boolean.FALSE)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您仅有代发单的部分数据权限，无法操作。", "AgencyPayBillList_0", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            default:break;
        }
    }

    /**
     * Unlike setFilter, this tolerates a null result and filters on org.id; it adds nothing when
     * the user has permission on all organisations.
     */
    private void addPermFilter(List<QFilter> filters){
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_agencypaybill", "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            // 组织权限过滤
            filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 打开发放明细列表页
     */
    private void openPayDetailList() {
        // Opens the hsas_paydetail list, where the prompt says new agency bills are created.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_paydetail");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(show);
    }

    /**
     * 代发即将跳转发放明细新增代发单提示
     * @param args
     */
    private void newPayBillConfirm(BeforeDoOperationEventArgs args) {
        // Cancelling first stops the operation from running. The user's answer arrives later in
        // confirmCallBack under CONFIRM_CALBACKID_NEWPAYBILL.
        args.setCancel(true);
        String msg = ResManager.loadKDString("即将跳转发放明细列表新增代发单，是否继续？", "AgencyPayBillList_2", "swc-hsas-formplugin", new Object[0]);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_CALBACKID_NEWPAYBILL);
        this.getView().showConfirm(msg,options,callBack);

    }

}
