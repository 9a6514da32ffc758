/*
 * Hosts two tabs of bank card change bill lists, one for payroll accounting changes and one for
 * personal changes. Each list is embedded into its tab page as a list form. Tab visibility follows
 * the user's view permissions. The first list is loaded before data binding, and selecting a tab
 * reloads its list through the same loader.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * <pre>
 * 【查看变更单】
 * </pre>
 */

public class BankCardEditBillListPlugin extends AbstractListPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Listening on the tab control is what lets tabSelected load a list when the user switches
        // tabs.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        boolean acctPermFlag =  SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_acctmodifybill");
        boolean perBcPermFlag =  SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_perbceditbill");
        // When the opener passes isFromPayDetail as "1", the personal tab is hidden whatever the
        // user's permission.
        perBcPermFlag &=  !"1".equals(this.getView().getFormShowParameter().getCustomParam("isFromPayDetail"));
        this.getView().setVisible(acctPermFlag, "paydetailedit");
        this.getView().setVisible(perBcPermFlag, "personaledit");
        // 加载
        if (acctPermFlag) {
            // The accounting list is loaded when the user may view it; otherwise the personal list
            // is loaded into its own tab when that tab is visible.
            this.loadModifyBillList("hsas_acctmodifybill", "paydetailedit");
        } else if (perBcPermFlag) {
            this.loadModifyBillList("hsas_perbceditbill", "personaledit");
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The tab keys match the target keys used in beforeBindData, so switching tabs reloads the
        // same list that tab showed.
        switch (tabKey) {
            // 薪酬核算银行卡变更单
            case "paydetailedit":
                this.loadModifyBillList("hsas_acctmodifybill", tabKey);
                break;
            // 个人银行卡变更单
            case "personaledit":
                this.loadModifyBillList("hsas_perbceditbill", tabKey);
                break;
            default:
                break;
        }
    }

    /**
     * 加载修改单面板
     * @param formId 列表formId
     * @param targetKey 要加载的Tab页签
     */
    private void loadModifyBillList(String formId, String targetKey) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(formId);
        // 加载到哪个page上
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        // InContainer makes the list render inside the tab page named by targetKey rather than in
        // a separate window.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.setCaption(ResManager.loadKDString("银行卡变更单", "BankCardEditBillListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        // Only the accounting tab honours filterIdSet. When the opener passes it, the list is
        // limited to those bill ids; when it is absent, the list is unfiltered.
        if ("paydetailedit".equals(targetKey)) {
            List<Long> filterIdList = (List<Long>)this.getView().getFormShowParameter().getCustomParam("filterIdSet");
            if (filterIdList != null) {
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("id", "in", filterIdList));
                // The existing filters plus the new id filter are set back as a fresh filter
                // parameter, with no custom filter string.
                listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            }
        }
        this.getView().showForm(listShowParameter);
        // After showForm, the embedded list view is looked up by its page id. When found, its form
        // actions are sent through this view.
        IFormView listView = this.getView().getView(listShowParameter.getPageId());
        if (null != listView) {
            this.getView().sendFormAction(listView);
        }
    }
}
