/*
 * Customises a salary business-data list: it freezes key columns, turns the usage-count and
 * no-count-times cells into links that open a modal usage list, and swaps a usage-count option
 * filter for one built by BizDataHelper. Both link handlers pass the focused row's id to a shared
 * opener pattern, which checks isCycleBizItem to choose the list form and filters it by bizdataid.
 * The F7 pickers in the filter container are limited to base data of the orgs the user may use,
 * through the same permission lookup. Closing this list also closes its parent view, except for a
 * few named parent forms.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class BizDataTplListPlugin extends SWCDataBaseList {

    /**
     * Keys of list columns that stay fixed on the left while the list scrolls horizontally.
     */
    private static final String[] FREEZON_COLUMNS = {"fseq", "salaryfile.name", "salaryfile.employee.empnumber", "salaryfile.number", "bizitem.name"};

    public static final String NOCOUNTTIMES = "nocounttimes";
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        Iterator<IListColumn> columnIterator =columns.iterator();
        while (columnIterator.hasNext()) {
            IListColumn listColumn = columnIterator.next();
            String columnName = listColumn.getListFieldKey();

            // The set is rebuilt from the same array for each column, so its contents are the same
            // on every pass.
            Set<String> freezonSet= new HashSet<>(Arrays.asList(FREEZON_COLUMNS));
            if (freezonSet.contains(columnName)) {
                listColumn.setFixed(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "usagecount":
                // Cancelling stops the default link action, so only the usage list below opens.
                args.setCancel(true);
                Long focusRowPkId = (Long)this.getFocusRowPkId();
                this.openCalTaskAndCalPeriodRel(focusRowPkId);
                break;
            case NOCOUNTTIMES:
                args.setCancel(true);
                Long pkId = (Long)this.getFocusRowPkId();
                this.openCalTaskAndCalPeriodNoCntRel(pkId);
                break;
            default:

        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        List<QFilter> qFilterList = event.getQFilters();
        Iterator<QFilter> iterator = qFilterList.iterator();
        QFilter newFilter = null;
        BizDataHelper helper = new BizDataHelper();
        while(iterator.hasNext()) {
            QFilter filter = iterator.next();
            // Null entries are skipped so that getProperty is never called on them.
            if(filter == null){
                continue;
            }
            String propertyName= filter.getProperty();
            if(SWCStringUtils.equals("usagecountoption",propertyName)){
                newFilter = helper.buildUsageCountOptionFilter(filter.getValue());
                // Removing through the iterator keeps the loop valid; if several usagecountoption
                // filters are present, only the last one's replacement is kept.
                iterator.remove();
            }
        }
        // The replacement is added after the loop, because adding to the list while iterating it
        // would break the iterator.
        if(newFilter != null){
            qFilterList.add(newFilter);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = getView().getParentView();
        if (parentView instanceof IListView) {
            String billFormId = ((IListView) parentView).getBillFormId();
            if (SWCStringUtils.equals(billFormId, "hsas_salaryfile")){
                return;
            }
        }
        // A null parent view skips this step, so a list opened with no parent just closes itself.
        if (parentView != null && !SWCStringUtils.equals(parentView.getEntityId(),"hsas_caltabledetailresult")) {
            parentView.invokeOperation("close");
            // Sends the queued close action on the parent to the client; without it the parent
            // would stay open on screen.
            getView().sendFormAction(parentView);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName){
            case "bizdataaccesstpl.name":
                QFilter filter= bizDataAccessTplFilter();
                filters.add(filter);
                break;
            case "bizitem.name":
                filters.add(bizDataBizItemFilter());
                break;
            default:

        }
    }

    /**
     * Opens the no-count usage list for one business-data row as a modal, single-select lookup,
     * using the same layout and plugin as openCalTaskAndCalPeriodRel but different list forms.
     */
    private void openCalTaskAndCalPeriodNoCntRel(Long pkId) {
        QFilter filter = new QFilter("bizdataid", "=", pkId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        // Rows whose item is not cyclic use the non-cycle list form; rows whose item is cyclic use
        // the cycle list form.
        if (!this.isCycleBizItem(pkId)){
            showParameter.setBillFormId("hsas_noncalbsnocntrel");
        }else {
            showParameter.setBillFormId("hsas_calbsnocntrel");
        }
        showParameter.setHasRight(true);
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("使用详情", "BizDataTplListPlugin_7", "swc-hsas-formplugin", new Object[0]));
        // Only relation rows whose bizdataid equals the clicked row's id are shown.
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());
        this.getView().showForm(showParameter);
    }
    /**
     * Opens the usage list for one business-data row, choosing hsas_calnonbizdatarel or
     * hsas_calbizdatarel by the same cycle check.
     */
    private void openCalTaskAndCalPeriodRel(Long primaryKeyValue) {
        QFilter filter = new QFilter("bizdataid", "=", primaryKeyValue);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        if (!this.isCycleBizItem(primaryKeyValue)){
            showParameter.setBillFormId("hsas_calnonbizdatarel");
        }else {
            showParameter.setBillFormId("hsas_calbizdatarel");
        }
        showParameter.setHasRight(true);
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("使用详情", "BizDataTplListPlugin_7", "swc-hsas-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());
        this.getView().showForm(showParameter);
    }

    /**
     * Looks up the row's item cycle flag, first in the non-recurring table and then in the
     * recurring one.
     */
    private boolean isCycleBizItem(Long bizDataId){
        //是周期性业务，使用详情显示连算关联表，否则是不连算关联表
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("id","=",bizDataId);
        DynamicObject bizDataObj = helper.queryOne("id,bizitem.cycle",new QFilter[]{filter});
        if (SWCObjectUtils.isEmpty(bizDataObj)){
            //查周期业务项填充数据
            helper = new SWCDataServiceHelper("hsas_recurbizdata");
            bizDataObj = helper.queryOne("id,bizitem.cycle",new QFilter[]{filter});
            if (SWCObjectUtils.isEmpty(bizDataObj)) {
                // An id found in neither table counts as cyclic, so the cycle list form opens for
                // it.
                return true;
            }
            return bizDataObj.getBoolean("bizitem.cycle");
        }else {
            return bizDataObj.getBoolean("bizitem.cycle");
        }

    }

    /**
     * Returns an always-true filter when the user has every org permission on this list's form;
     * otherwise returns a base-data filter over hsbs_bizitemgroup for the permitted orgs.
     */
    private QFilter bizDataAccessTplFilter(){
        String entityName=((IListView) this.getView()).getBillFormId();// 模型编码
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                entityName, "47150e89000000ac");
        if (hasPermOrgResult.hasAllOrgPerm()) {
            // 1 = 1 holds for every row, so adding it leaves the F7 list unrestricted.
            return new QFilter("1", "=", 1);
        }
        List<Long> allOrgList= hasPermOrgResult.getHasPermOrgs();
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
        return orgFilter;
    }
    /**
     * Works like bizDataAccessTplFilter, but builds the org-limited filter over hsbs_bizitem.
     */
    private QFilter bizDataBizItemFilter(){
        String entityName=((IListView) this.getView()).getBillFormId();// 模型编码
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                entityName, "47150e89000000ac");
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        List<Long> allOrgList= hasPermOrgResult.getHasPermOrgs();
        //业务项目
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", allOrgList, true);
        return orgFilter;
    }
}
