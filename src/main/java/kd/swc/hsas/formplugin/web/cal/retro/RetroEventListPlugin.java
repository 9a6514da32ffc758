/*
 * Guards the list of salary retro events. When retro calculation is disabled, it hides or blocks
 * the ways of creating events. It checks abandon, delete and modify clicks against the stored
 * event before they run. It also narrows list rows and filter pick lists to the organizations the
 * user may access. beforeItemClick and beforeDoOperation both cancel by setting the event's cancel
 * flag, so the operation never starts. setFilter and getOrgPerm pass the same four arguments to
 * the permission lookup, so the list filter and the pick-list filters rely on the same permitted
 * organization set.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.utils.RetroCalUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 回溯事件列表插件
 */
public class RetroEventListPlugin extends AbstractListPlugin implements ItemClickListener {

    @Override
    public void beforeBindData(EventObject evt) {
        //回溯计算功能没开启关闭相应的按钮
        Boolean isEnableRetroCal = RetroCalUtils.isEnableRetroCal();
        // isEnableRetroCal is unboxed here, so the utility must return a non-null Boolean. Hiding
        // only affects the toolbar. beforeDoOperation still blocks new, copy and importdata_hr,
        // and copy is never hidden here.
        if (!isEnableRetroCal) {
            getView().setVisible(Boolean.FALSE, "tblnew", "importdata_hr");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // Abandon changes the event's stored state, so the list is refreshed to show it
            // instead of the stale row.
            case "donothing_abandon":
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Selection is read before the item key is checked, so the same row collection serves
        // every branch below.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedData = list.getSelectedRows();

        //回溯事件修改时判断当前事件是否已被核算任务锁定
        RetroCalService retroCalService = new RetroCalService();
        // For abandon and delete only the first selected row is checked for existence; an empty
        // selection passes straight through to the operation.
        if (SWCStringUtils.equals("abandon", itemKey) || SWCStringUtils.equals("delete", itemKey)) {
            if (!SWCListUtils.isEmpty(listSelectedData)) {
                // The primary key is cast to Long, so the list's key type must be Long or a
                // ClassCastException is thrown.
                Long eventId = (Long) listSelectedData.get(0).getPrimaryKeyValue();
                // 校验回溯事件数据是否存在
                boolean exist = retroCalService.checkRetroEventExist(eventId);
                if (!exist) {
                    getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "RetroEventListPlugin_4", "swc-hsas-formplugin",
                        new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        } else if (SWCStringUtils.equals("modify", itemKey)) {
            // Modify works on one event at a time: two or more selected rows cancel the click with
            // a tip before any lookup.
            if (!SWCListUtils.isEmpty(listSelectedData) && listSelectedData.size() > 1) {
                getView().showTipNotification(
                    ResManager.loadKDString("不支持批量修改，请重新选择数据。", "RetroEventListPlugin_0", "swc-hsas-formplugin",
                        new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (!SWCListUtils.isEmpty(listSelectedData)) {
                Long eventId = (Long) listSelectedData.get(0).getPrimaryKeyValue();
                // 校验回溯事件数据是否存在
                boolean exist = retroCalService.checkRetroEventExist(eventId);
                if (!exist) {
                    getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "RetroEventListPlugin_4", "swc-hsas-formplugin",
                        new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // The service returns eventSource, refStatus and refTask as strings. The checks
                // below run in order, and the first failing one cancels the click.
                Map<String, String> eventRefInfo = retroCalService.getRetroEventRefInfo(eventId);
                String eventSource = eventRefInfo.get("eventSource");
                String refStatus = eventRefInfo.get("refStatus");
                String refTask = eventRefInfo.get("refTask");
                // Any eventSource other than "2" is rejected, with a tip that only manually
                // created retro events may be modified.
                if (!SWCStringUtils.equals("2", eventSource)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("只能修改事件来源为手工创建的薪资回溯事件。",
                            "RetroEventListPlugin_1", "swc-hsas-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // A refStatus of "2" cancels the edit. refTask fills the {0} placeholder, so the
                // user sees which accounting task references the event and must be rolled back
                // first.
                if (SWCStringUtils.equals("2", refStatus)) {
                    String errMsg = ResManager.loadKDString("薪资回溯事件已被核算任务“{0}”引用，请先将对应薪资档案进行回滚计算。",
                        "RetroEventListPlugin_3", "swc-hsas-formplugin", new Object[] {refTask});
                    getView().showTipNotification(errMsg);
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // 基本行政组织权控制
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
            "hsas_retroevent", "47150e89000000ac");
        // A null result or all-organization permission adds no filter. Otherwise rows are limited
        // to permitted salary file orgs; for example, permitted orgs {10, 20} keep only rows whose
        // salaryfile.org.id is 10 or 20.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            evt.getQFilters().add(new QFilter("salaryfile.org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();

        switch (fieldName) {
            // Only the payroll group column is restricted here, and its options are filtered on
            // org.id of the group itself rather than the salary file path used in setFilter.
            case "salaryfile.payrollgroup.name":
                // 薪资档案 薪资核算组织权限控制
                HasPermOrgResult permOrgs = getOrgPerm();
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("org.id", "in", permOrgs.getHasPermOrgs());
                    filters.add(orgFilter);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        HasPermOrgResult hasPermOrgResult = null;

        // All three F7 pick lists get the same org.id restriction, built from a fresh permission
        // lookup each time one opens.
        switch (fieldName) {
            case "salaryfile.number":
                // 薪资档案 薪资核算组织权限控制
                hasPermOrgResult = getOrgPerm();
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                    filters.add(orgFilter);
                }
                break;
            case "salaryfile.payrollgroup.name":
                // 薪资档案 薪资核算组织权限控制
                hasPermOrgResult = getOrgPerm();
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                    filters.add(orgFilter);
                }
                break;
            case "payrollscene.name":
                // 薪资计算场景 薪资核算组织权限控制
                hasPermOrgResult = getOrgPerm();
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                    filters.add(orgFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            // Only the first common filter column is examined, and the cast requires it to be a
            // CommonBaseDataFilterColumn.
            CommonBaseDataFilterColumn filterColumn = (CommonBaseDataFilterColumn) commonFilterColumns.get(0);
            // When that column is the salary file organization, its preset default is replaced
            // with an empty string.
            if (filterColumn.getFieldName().equals("salaryfile.org.name")) {
                filterColumn.setDefaultValue("");
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();

        // Covers every operation that creates events, including copy, whose button beforeBindData
        // does not hide.
        if ("new".equals(opKey) || "copy".equals(opKey) || "importdata_hr".equals(opKey)) {
            // 回溯计算功能没开启弹出提示
            Boolean isEnableRetroCal = RetroCalUtils.isEnableRetroCal();
            if (!isEnableRetroCal) {
                getView().showTipNotification(
                    ResManager.loadKDString("回溯计算功能灰度中，不允许创建薪资回溯事件，请联系管理员。", "RetroEventListPlugin_2",
                        "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Wraps the same permission query used by setFilter. It returns whatever the helper returns,
     * and callers add no filter when that is null.
     */
    private HasPermOrgResult getOrgPerm() {
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
            "hsas_retroevent", "47150e89000000ac");
        return hasPermOrgResult;
    }

}
