/*
 * Drives the payroll calculation task list page: it shapes its columns and filters, flags rows
 * with icons, checks list operations and sends link and icon clicks to other pages.
 * beforePackageData fills two id sets in fields that packageData then reads for each cell, so it
 * must run before the cells of each package are formatted. Operations are checked in
 * beforeDoOperation and followed up in afterDoOperation and the dialog callbacks. New-by-template
 * flows in a loop: showTplF7 opens the template list, clickTplF7 handles its return, and a viewed
 * template page reopens the list when it closes.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪资核算任务列表
 *
 */
public class CalPayrollTaskList extends SWCDataBaseList {

    protected static final Log logger = LogFactory.getLog(CalPayrollTaskList.class);

    private static final String CALPERSONCOUNT = "calpersoncount";

    // 操作参数
    private static final String OPPARAM_CONFIRMED = "confirmed";

    /**
     * Operation keys read only in afterDoOperation, where a finish or revoke-finish decides
     * whether the list is refreshed.
     */
    private static final String OP_FINISHTASK = "donothing_finish";
    private static final String OP_REVOKEFINISHTASK = "donothing_unfinish";
    // 废弃
    private static final String OP_ABANDON = "abandon";
    /** 复制 */
    private static final String OP_COPY = "copy";

    // 发放薪资条
    private static final String OP_RELEASESALARYSLIP = "donothing_release";
    // 撤回发放薪资条
    private static final String OP_RECOVERSALARYSLIP = "donothing_recover";
    // 模板新建核算任务
    private static final String OP_ADDBYTPL = "donothing_addbytpl";
    /**
     * Only used as the last argument of the getPermOrgs call in showTplF7; the other permission
     * lookups in this class pass a literal there instead.
     */
    private static final String HRQXX0184 = "2B+PBVN2T9FW";

    // 快速新建
    private static final String OP_QUICK_CREATE = "donothing_autocreate";
    // 未查询到的未发放薪资条编号
    private static final String UN_RELEASE_TASK_NUMBERS = "unreleasetasknumbers";
    // 模板新建动作ID
    private static final String ACTION_ADD_BY_TPL = "action_add_by_tpl";
    // 弹出模板F7动作ID
    private static final String ACTION_EXIT_TO_TPLF7 = "action_exit_to_tplf7";

    /**
     * Key of the control that gets the click listener in registerListener and is handled in click.
     */
    private static final String KEY_CALREQUESTICON = "calrequesticon";
    /**
     * Column keys matched in packageData; the step icon key is also used to drop that column and
     * to route its hyperlink click.
     */
    private static final String KEY_CALICON = "calicon";
    private static final String KEY_STEPICON = "stepicon";

    /**
     * Ids returned by CalRequestHelper.getCalingTask, loaded again in every beforePackageData and
     * read by packageData for the calc icon column; null until the first package is built.
     */
    private Set<Long> calingTasks;

    /**
     * Ids of tasks whose calstepcfg has a number, loaded in every beforePackageData so a newly
     * linked plan shows its icon after the next load.
     */
    private Set<Long> hasStepCfgTasks;

    /**
     * When the calculation step feature is off, the step icon column is removed before the list is
     * built, so its cells are never formatted and its hyperlink can't be clicked.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (!CalStepHelper.isEnableCalstep()) {
            args.getListColumns()
                .removeIf(column -> SWCStringUtils.equals(KEY_STEPICON,
                    column.getListFieldKey()));
        }
    }

    /**
     * In lookup (F7) mode the default form id is kept; only the normal list is switched to
     * hsas_caltasklist.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        if (!formShowParameter.isLookUp()) {
            // 非查找模式下使用薪资核算任务的列表表单
            formShowParameter.setFormId("hsas_caltasklist");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册控件点击事件
        this.addClickListeners(KEY_CALREQUESTICON);
    }

    /**
     * The single boolean from CostHelper.isEnableCost applies to all four cost allocation controls
     * together.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(CostHelper.isEnableCost(),
                new String[]{"createcostallot",
                        "viewcostallotdetail",
                        "delcostallot",
                        "viewFeedback"});
    }

    /**
     * 打包数据前加载关联了向导方案的任务和正在核算的任务
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        // Both sets are replaced for every package so the icons follow the current state of tasks
        // and requests; packageData would throw on a null set if this had not run.
        hasStepCfgTasks = getHasStepCfgIds();
        calingTasks = CalRequestHelper.getCalingTask();
    }

    /**
     * 获取到关联了核算方案的核算任务ID
     * 
     * @return Set<Long> 关联了方案的核算任务id
     */
    private Set<Long> getHasStepCfgIds() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Returns only ids; a task counts as linked when its plan number is not null.
        DynamicObjectCollection collection = helper.queryOriginalCollection("id",
            new QFilter("calstepcfg.number", "is not null", "").toArray());
        // A set gives constant-time lookups for each row in packageData; duplicate ids merge into
        // one.
        return collection.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Only the calc and step icon columns are touched; for them the cell shows "1" when the row id
     * is in the matching set, and otherwise the value is left as the framework built it. Example:
     * with calingTasks = {1001}, row 1001 shows "1" in calicon and row 1002 keeps its default.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case KEY_CALICON:
                DynamicObject rowData = e.getRowData();
                if (calingTasks.contains(rowData.getLong("id"))) {
                    e.setFormatValue("1");
                }
                break;
            case KEY_STEPICON:
                DynamicObject rowData1 = e.getRowData();
                if (hasStepCfgTasks.contains(rowData1.getLong("id"))) {
                    e.setFormatValue("1");
                }
                break;
            default:
                break;
        }
    }

    /**
     * In lookup mode the click is not cancelled, so the framework's own behaviour runs; otherwise
     * each handler cancels it and opens its own page.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("name", fieldName)) {
            clickNameHyperLink(args);
        } else if (SWCStringUtils.equals("viewdetailfield", fieldName)) {
            clickViewImageHyperLink(args);
        } else if (SWCStringUtils.equals(KEY_STEPICON, fieldName)) {
            clickStepIconHyperLink(args);
        }
    }

    /**
     * Only the lookup list gets a new caption; the normal list keeps its own.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // 重置列表标题
        if (listShowParameter.isLookUp()) {
            listShowParameter.setCaption(ResManager.loadKDString("薪资核算任务", "CalPayrollTaskList_16",
                "swc-hsas-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> list = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : list) {
            // The org.name common filter gets no default value, so the list doesn't start narrowed
            // to one organization.
            if (filterColumn.getFieldName().equals("org.name")) {
                filterColumn.setDefaultValue("");
            }
        }
    }

    /**
     * 列表前置过滤，排除隐藏的核算任务
     * 
     * @param event
     */
    @Override
    public void setFilter(SetFilterEvent event) {

        // 前置过滤添加条件
        List<QFilter> qFilters = event.getQFilters();
        // Appended to every query, so a row whose hide flag is true is never listed.
        QFilter filter = new QFilter("hide", "!=", Boolean.TRUE);
        qFilters.add(filter);

    }

    /**
     * For payroll group and scene filter columns, an organization authorization filter from
     * PayRollTaskService is added to the filter list before the candidate values are loaded.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
            case "payrollscene.id":
            case "payrollscene.name":
                PayRollTaskService.setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * 处理过滤条件的bef F7 数据来源
     * 
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The same group and scene restriction as filterColumnSetFilter is used for F7 selection;
        // calculation rules are narrowed by organization instead.
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
            case "payrollscene.id":
            case "payrollscene.name":
                PayRollTaskService.setOrgAuthorFilter(filters);
                break;
            case "calrule.name":
            case "calrule.id":
                // 获取有核算任务权限的业务单元
                HasPermOrgResult permOrgs =
                    SWCPermissionServiceHelper.getPermOrgs("29",
                        "/UHMBBGZQ65X", "hsas_calpayrolltask",
                        "47150e89000000ac");
                // 若有某些业务单元无权限,则要限定只能选择有权限的核算规则
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    // Runs only when some organizations lack permission; with a null result or
                    // full permission no rule filter is added and every rule stays selectable.
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    filters.add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_calrule",
                        hasPermOrgs, true));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Selected rows are read once up front; each case below reads them again as needed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectIdList = listview.getSelectedRows();
        switch (formOperate.getOperateKey()) {
            // 模板新建任务--弹出模板F7列表
            case OP_ADDBYTPL:
                // Only opens the template F7 list; the task is created later in closedCallBack
                // through clickTplF7.
                showTplF7();
                break;
            case OP_QUICK_CREATE:
                // 快速新建薪资核算任务
                SWCPayRollSceneService.createInstance().openPopupOfF7Name("hsas_createcalpayrolltask",
                    this, null, false);
                break;
            case "modify":
                // Modify is always cancelled, and the edit form is opened by hand at the end;
                // every early break therefore stops the modify with no form shown.
                args.setCancel(true);
                if (null != selectIdList && selectIdList.size() == 1) {
                    ListSelectedRow listSelectedRow = selectIdList.get(0);
                    // The cached progress is keyed by task id; a missing entry or status 2 lets
                    // the modify go on, any other status blocks it while persons are being added.
                    CalPersonAddProgressInfo progressMap =
                        SWCAppCache.get("hsas").get(CalPersonHelper
                            .getAddPersonProgresKey((Long)listSelectedRow.getPrimaryKeyValue()),
                            CalPersonAddProgressInfo.class);
                    if (progressMap != null && 2 != progressMap.getStatus()) {
                        String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。",
                            "CalPayrollTaskList_30", "swc-hsas-formplugin", new Object[0]);
                        String errorMsg =
                            String.format(Locale.ROOT, format, listSelectedRow.getNumber());
                        this.getView().showErrorNotification(errorMsg);
                        break;
                    }
                }
                // No selection stops silently, more than one stops with a tip, so only exactly one
                // row goes further.
                int selectSize = 0;
                if (!SWCObjectUtils.isEmpty(selectIdList)) {
                    assert selectIdList != null;
                    selectSize = selectIdList.size();
                }
                if (selectSize > 1) {
                    // 不支持批量修改
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据",
                            "CalPayrollTaskList_7", "swc-hsas-formplugin", new Object[0]));
                    break;
                } else if (selectSize == 0) {
                    break;
                }

                Object primaryKeyValue = selectIdList.get(0).getPrimaryKeyValue();
                // getStatusMap supplies both taskType and taskstatus; taskType "2" is blocked with
                // the same message that copy uses.
                Map<String, Object> map = CalPayrollTaskHelper.getStatusMap((Long)primaryKeyValue);
                String taskType = (String)map.get("taskType");
                if (SWCStringUtils.equals(taskType, "2")) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("历史数据导入类型的核算任务不允许复制或修改。",
                                "CalPayrollTaskList_37", "swc-hsas-formplugin", new Object[0]));
                    break;
                }

                String taskStatus = (String)map.get("taskstatus");
                // 核算任务已废弃，无法修改
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("核算任务已废弃，无法修改。", "CalPayrollTaskList_36",
                                "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                // 走标准修改流程
                BaseShowParameter parameter = SWCShowFormServiceHelper.getBaseShowParameter(listview);
                parameter.setCustomParam("from", "modify");
                parameter.setStatus(OperationStatus.EDIT);
                getView().showForm(parameter);
                break;
            case "delete":
                super.beforeDoOperation(args);
                // Joined as "hsas_calrecord,hsas_caldetail" and put in the ignorerefentityids
                // option variable that the delete operation receives.
                StringJoiner ignoreEntityNames = new StringJoiner(",");
                ignoreEntityNames.add("hsas_calrecord");
                ignoreEntityNames.add("hsas_caldetail");
                formOperate.getOption().setVariableValue("ignorerefentityids",
                    ignoreEntityNames.toString());
                break;
            case OP_COPY:
                // Copy looks only at the first selected row.
                String taskType1 = (String)CalPayrollTaskHelper
                    .getStatusMap((Long)selectIdList.get(0).getPrimaryKeyValue())
                    .get("taskType");
                if (SWCStringUtils.equals(taskType1, "2")) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("历史数据导入类型的核算任务不允许复制或修改。",
                                "CalPayrollTaskList_37", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // When the data-rule check for copy fails, an error naming the entity's display
                // name in the current locale and the permission item is shown and the operation
                // is cancelled.
                if (!PayRollTaskService.checkDataPermission(selectIdList.get(0).getPrimaryKeyValue(),
                    "copy")) {
                    String permItemName = PayrollTaskHelper
                            .getPermItemName(formOperate.getPermissionItemId());
                    String entityName = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask").getDisplayName().getLocaleValue();
                    this.getView().showErrorNotification(java.text.MessageFormat.format(
                            ResManager.loadKDString("您没有“{0}”“{1}”的数据规则权限，请联系管理员。",
                                    "CalPayrollTaskNewEdit_10", "swc-hsas-formplugin", new Object[0]),
                            entityName,permItemName));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 二次确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the abandon callback with a Yes answer goes on; No or closing the box does nothing.
        if (OP_ABANDON.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                checkDataByAbandon();
            }
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The two action ids make a loop: closing the template F7 goes to clickTplF7, and closing
        // a template opened from there comes back to showTplF7.
        if (ACTION_ADD_BY_TPL.equals(actionId)) {
            clickTplF7(event);
            return;
        }
        if (ACTION_EXIT_TO_TPLF7.equals(actionId)) {
            showTplF7();
            return;
        }
    }

    /**
     * 显示模板f7列表
     *
     */
    private void showTplF7() {
        // Lists templates; whatever the list returns on close arrives in closedCallBack as
        // ACTION_ADD_BY_TPL.
        ListShowParameter showParameter =
            ShowFormHelper.createShowListForm("hsas_caltasknewtplf7", false);
        showParameter.setCloseCallBack(new CloseCallBack(CalPayrollTaskList.this, ACTION_ADD_BY_TPL));
        List<QFilter> qFilters = new ArrayList<>(3);
        // Templates must have status C and enable 1, plus every data-rule filter for the user.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_caltasknewtpl",
                "47150e89000000ac");
        if (authorizedDataRuleQFilter == null) {
            // With no data-rule filter at all, the always-false 1 != 1 makes the list empty
            // instead of unrestricted.
            qFilter.and("1", "!=", 1);
        } else {
            authorizedDataRuleQFilter.forEach(qFilter::and);
        }
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
            "29", "/UHMBBGZQ65X","hsas_calpayrolltask",HRQXX0184);
        // The organization restriction is added only when the user lacks some organizations; a
        // null result adds none.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilter.and(permFilter);
        }
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // Sets the calTask custom parameter to "true" for the template list page.
        showParameter.setCustomParam("calTask","true");
        getView().showForm(showParameter);
    }

    /**
     * 模版f7选中回调
     * 
     * @param event
     */
    private void clickTplF7(ClosedCallBackEvent event) {
        // The template list can return selected rows or one Long id; any other value, such as
        // null, does nothing.
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection)returnData;
            Object[] primaryKeyValues = selectRows.getPrimaryKeyValues();
            if (null != primaryKeyValues && primaryKeyValues.length > 0) {
                // Only the first selected template is run through manaulExcuteSch, even if several
                // came back.
                CalTaskNewTplHelper.manaulExcuteSch(getView(), primaryKeyValues[0]);
            }
        } else if (returnData instanceof Long) {
            // A returned id opens that template read-only in a new main tab; closing it fires
            // ACTION_EXIT_TO_TPLF7, which reopens the template list.
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(returnData);
            baseShowParameter.setShowTitle(false);
            baseShowParameter.setCloseCallBack(new CloseCallBack(CalPayrollTaskList.this, ACTION_EXIT_TO_TPLF7));
            baseShowParameter.setFormId("hsas_caltasknewtpl");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(baseShowParameter);
        }

    }

    /**
     * 废弃确认后校验数据
     */
    private void checkDataByAbandon() {
        // 带上确认参数重新执行废弃操作
        OperateOption op = OperateOption.create();
        // The second run of abandon carries confirmed=true, letting the operation tell it apart
        // from the first, unconfirmed run.
        op.setVariableValue(OPPARAM_CONFIRMED, "true");
        this.getView().invokeOperation(OP_ABANDON, op);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectIds = listview.getSelectedRows();
        switch (key) {
            case OP_FINISHTASK:
                // The list refreshes only after a wholly successful finish.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case OP_REVOKEFINISHTASK:
                if (selectIds != null && selectIds.size() > 0) {
                    // Refreshes when there are fewer error or validation entries than selected
                    // rows. Example: 3 rows selected and 2 entries gives 3 > 2, so refresh; 3
                    // entries gives no refresh.
                    if (selectIds.size() > args.getOperationResult().getAllErrorOrValidateInfo().size()) {
                        this.getView().invokeOperation("refresh");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击算发薪向导图标跳转到算发薪向导页面
     * 
     * hsas_calstep
     * 
     * @param args
     */
    private void clickStepIconHyperLink(HyperLinkClickArgs args) {
        args.setCancel(true);
        IListView listView = (IListView)getView();
        Object focusRowPkId = listView.getFocusRowPkId();
        // The focused row's key is turned into a Long through its string form.
        Long pkId = Long.valueOf(String.valueOf(focusRowPkId));
        SWCDataServiceHelper taskHelper =
            new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only id, plan status and name are loaded, enough for the checks and the page caption
        // below.
        DynamicObject task = taskHelper.queryOriginalOne(
            "id,calstepcfg.status,name",
            new QFilter("id", "=", pkId).toArray());
        if (task == null) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        // 如果没权限进入“薪资核算任务-进入向导”
        if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
            "hsas_calpayrolltask", "4KKWM5V9AQIE")) {
            String errorTips = ResManager.loadKDString("您没有“薪资核算任务”的“进入向导”权限。",
                "CalPayrollTaskList_39", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        // Filters the task by its id, adds the organization limit when the user lacks some
        // organizations, and adds every data rule; with no rules, 1 != 1 matches nothing. An empty
        // result means the row is outside the user's data rules.
        QFilter qFilter = new QFilter("id","in", task.getLong("id"));
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                "/UHMBBGZQ65X", "hsas_calpayrolltask",
                "4KKWM5V9AQIE");
        if (!permOrgs.hasAllOrgPerm()) {
            qFilter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calpayrolltask",
                        "4KKWM5V9AQIE");
        if (authorizedDataRuleQFilter != null) {
            for (QFilter dataQFilter : authorizedDataRuleQFilter) {
                qFilter.and(dataQFilter);
            }
        } else {
            qFilter.and("1", "!=", 1);
        }
        DynamicObjectCollection taskColl = taskHelper.queryOriginalCollection("id", qFilter.toArray());
        if(SWCListUtils.isEmpty(taskColl)){
            String errorTips = ResManager.loadKDString("您没有“薪资核算任务”“进入向导”的数据规则权限，请联系管理员。", "CalPayrollTaskList_40", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        // Only a plan whose status is C can open the guide.
        if (!SWCStringUtils.equals("C", task.getString("calstepcfg.status"))) {
            String errorTips = ResManager.loadKDString("薪资核算任务关联的算发薪向导方案不为“已审核”，无法进入向导。", "CalPayrollTaskList_38", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        FormShowParameter stepPage = new FormShowParameter();
        stepPage.setFormId("hsas_calstep");
        stepPage.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        stepPage.setStatus(OperationStatus.VIEW);
        stepPage.setCustomParam("calTaskId", pkId);

        MainEntityType mainEntityType =
            EntityMetadataCache.getDataEntityType("hsas_calstep");
        String displayName = mainEntityType.getDisplayName().getLocaleValue();// 主实体标题
        stepPage.setCaption(displayName + " - " + task.getString("name"));
        // The page id is fixed per task: list page P and task 1001 give P_step_1001.
        stepPage.setPageId(getView().getPageId() + "_step_" + pkId);
        getView().showForm(stepPage);

    }

    /**
     * 点击查看详情图标打开薪资核算任务详情页面
     * 
     * @param args
     */
    private void clickViewImageHyperLink(HyperLinkClickArgs args) {
        args.setCancel(true);
        IListView listView = (IListView)getView();
        Object focusRowPkId = listView.getFocusRowPkId();
        Long pkId = Long.valueOf(String.valueOf(focusRowPkId));
        String formId = ((AbstractListView)listView).getBillFormId();
        // isExists checks the task still exists under the list's bill form before opening it, as P
        // + "form" + id, for example Pform1001.
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(pkId, formId);
        if (!cheackIsDeleted) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        // 以查看状态打开薪资核算任务
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        baseShowParameter.setPageId(getView().getPageId() + "form" + pkId);
        getView().showForm(baseShowParameter);

    }

    /**
     * 点击名称列跳转到对应的核算列表页面
     * 
     * @param args
     */
    private void clickNameHyperLink(HyperLinkClickArgs args) {
        args.setCancel(true);
        IListView listView = (IListView)getView();
        Object focusRowPkId = listView.getFocusRowPkId();
        Long enrollId = Long.valueOf(String.valueOf(focusRowPkId));
        String formId = ((AbstractListView)listView).getBillFormId();
        // Both a missing task and a null form from getCalTableListForm show the same "no longer
        // exists" message.
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(enrollId, formId);
        if (!cheackIsDeleted) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        ListShowParameter showParameter =
            CalPayrollTaskHelper.getCalTableListForm(getView().getPageId(), enrollId);
        if (showParameter == null) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        getView().showForm(showParameter);
    }

    /**
     * 控件点击事件回调
     */
    @Override
    public void click(EventObject evt) {
        // Only the calc request icon is handled; it opens the list built by
        // CalRequestHelper.getCalRequestListForm.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_CALREQUESTICON:
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

}
