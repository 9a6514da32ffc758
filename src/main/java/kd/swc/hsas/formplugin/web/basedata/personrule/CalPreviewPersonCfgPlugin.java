/*
 * Edits the person-filter settings behind a payroll preview and opens the list of persons a
 * preview run could add. The user picks a payroll group, then a scene, then a period. The scene's
 * stored rules fill the "entryentity" grid, where each row holds a salary calculation style, an
 * attach-condition flag and business items. Across every rebuild, paste and flag change, the
 * business-item cell stays editable only on rows whose flag is "1". On confirm, the header and
 * grid are turned into a preview task, and the person ids that task yields filter the list form.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCEntryEntityCopyUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;

/**
 * Registers itself as the F7, grid-bind and grid-set-row listener, so one instance handles those
 * events. Pickers it opens call back here with action ids that closedCallBack switches on.
 */
public class CalPreviewPersonCfgPlugin extends AbstractListPlugin implements BeforeF7SelectListener, EntryGridBindDataListener, EntryGridSetRowDataListener {
    /**
     * Operation key that checks the grid and then opens the preview person list.
     */
    private static final String DONOTHING_CONFIRM = "donothing_confirm";
    private static final String KEY_PERIOD = "period";
    /**
     * Operation key that opens the multi-select picker for salary calculation styles.
     */
    private static final String ADD_SALARY_CAL_STYLE = "add_salary_cal_cstyle";
    private static final Log LOGGER = LogFactory.getLog(CalPreviewPersonCfgPlugin.class);

    /**
     * Without these registrations, beforeF7Select, entryGridBindData and entryGridSetRowData are
     * never called, and the platform's default pickers and paste handling apply.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit control = (BasedataEdit) this.getView().getControl("payrollgroup");
        control.addBeforeF7SelectListener(this);

        BasedataEdit scene = (BasedataEdit) this.getView().getControl("payrollscene");
        scene.addBeforeF7SelectListener(this);

        BasedataEdit bizData = (BasedataEdit) this.getView().getControl("calbordermulbd");
        bizData.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);

        // Receives values written into grid rows in bulk, such as pasted cells, so
        // entryGridSetRowData can filter them before they land.
        entryGrid.addSetRowDataListener(this);
    }


    /**
     * Dispatches on the operation key. Only the two keys below do anything; every other operation
     * is ignored here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(DONOTHING_CONFIRM, operateKey)) {

            DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // The preview needs at least one filter row, so an empty or missing grid stops here
            // with a tip.
            if (entryColl == null || entryColl.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("“常用筛选设置”必填，请至少填写一行数据。", "CalPreviewPersonCfgPlugin_0", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // Only rows flagged "1" must carry business items. For example, if the third row (i =
            // 2) is flagged "1" with no items, the message shows row "3" and no page opens.
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entry = entryColl.get(i);
                if (!"1".equals(entry.getString("attachcondition"))) {
                    continue;
                }
                if (SWCListUtils.isEmpty(entry.getDynamicObjectCollection("calbordermulbd"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("常用筛选第{0}行业务项目不允许为空。", "CalPreviewPersonCfgPlugin_1", "swc-hsas-formplugin",
                            new Object[]{String.valueOf(i + 1)
                            }));
                    return;
                }
            }

            // Reached only when every flagged row has at least one business item.
            openPreRunPage();

        } else if (SWCStringUtils.equals(ADD_SALARY_CAL_STYLE, operateKey)) {
            openSalaryCalStyleBaseView();
        }
    }


    /**
     * Copies the client's focused grid row into the model's current row before the picker opens,
     * so model state matches what the user sees.
     */
    private void openSalaryCalStyleBaseView() {
        int currRowIndex = this.getView().getService(IClientViewProxy.class)
                .getEntryState("entryentity").getFocusRow();
        this.getModel().setEntryCurrentRowIndex("entryentity", currRowIndex);

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salarycalcstyle", true);
        // Lists hsas_salarycalcstyle records through the hsbp_allowreturnnullf7 form with
        // multi-select on. The callback id equals the entity name, which routes the result to
        // updateEntryEntity.
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_salarycalcstyle"));

        // Only styles whose salarycalstyle equals "1" are offered.
        QFilter filter = new QFilter("salarycalstyle", "=", "1");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));

        // Preselects the styles already in the grid, so the returned selection is the full wanted
        // set. updateEntryEntity drops rows whose style is not returned.
        Object[] selectedSalaryCalStyleIdArr = getSelectedSalaryCalStyleIdArr();
        if (!SWCArrayUtils.isEmpty(selectedSalaryCalStyleIdArr)) {
            showParameter.setSelectedRows(selectedSalaryCalStyleIdArr);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * 获取已选择的薪资核算方式ids
     */
    private Object[] getSelectedSalaryCalStyleIdArr() {
        // An empty grid returns null, and the caller then opens the picker with nothing
        // preselected.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) return null;

        List<Long> salaryCalStyleList = entryEntity.stream().map(dyObj -> dyObj.getLong("salarycalcstyle.id"))
                .collect(Collectors.toList());

        // Uses the same filter as the picker, so only ids the picker can list are preselected. The
        // helper returns that valid subset.
        QFilter filter = new QFilter("salarycalstyle", "=", "1");
        filter.and("id", "in", salaryCalStyleList);
        return SWCPayRollSceneHelper.getValidCalSalaryStyleIdArr(filter);
    }

    /**
     * These fields start locked. propertyChanged unlocks the scene once a group is chosen, and the
     * period and advanced filter items once a scene is chosen.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getView().setEnable(Boolean.FALSE, new String[]{"period", "payrollscene", "advconbaritemap", "advconbaritemap1"});
    }

    /**
     * Builds a preview CalPayRollTaskVO from the header's period, group and scene, and from the
     * grid rules via getGroups. It asks CalPersonHelper for the person ids that task could add,
     * then opens the preview list restricted to those ids.
     */
    private void openPreRunPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        CalPayRollTaskVO taskVO = new CalPayRollTaskVO();
        taskVO.setEnddate(dataEntity.getDate("period.enddate"));
        taskVO.setStartdate(dataEntity.getDate("period.startdate"));
        taskVO.setPeriodId(dataEntity.getLong("period.id"));
        taskVO.setPayrollgroupId(dataEntity.getLong("payrollgroup.id"));
        taskVO.setPayrollsceneId(dataEntity.getLong("payrollscene.id"));
        taskVO.setPayrollsceneVid(dataEntity.getLong("payrollscene.sourcevid"));
        taskVO.setExratedate(dataEntity.getDate("period.ratedate"));
        taskVO.setPaydate(dataEntity.getDate("period.paydate"));
        taskVO.setCountryId(dataEntity.getLong("payrollscene.country.id"));
        // The current user is recorded as tracker, and setPre(true) marks the task as a preview
        // rather than a real run.
        taskVO.setTrackerId(RequestContext.get().getCurrUserId());
        taskVO.setPre(true);

        taskVO.setPeriodTypeId(dataEntity.getLong("payrollscene.periodtype.id"));
        // The month comes from the period date, and the year comes separately from the period-year
        // date. Without a scene there is no period, and both stay unset.
        Date payRollDate = dataEntity.getDate("period.perioddate");
        if (payRollDate != null) {
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            taskVO.setPayrollmonth(month);

            taskVO.setPayrollyear(SWCDateTimeUtils.getYear(dataEntity.getDate("period.periodyear")));
        }

        // The rule content is whatever the opener of this form passed as the "rulecontent" custom
        // parameter.
        taskVO.setRuleContent((String) this.getView().getFormShowParameter().getCustomParam("rulecontent"));
        List<SceneGroupVO> groups = getGroups();
        taskVO.setGroups(groups);

        DynamicObject payrollSceneVInfo = dataEntity.getDynamicObject("payrollscene");
        boolean enableAtt = payrollSceneVInfo != null && payrollSceneVInfo.getBoolean("isenableatt");
        taskVO.setEnableAtt(enableAtt);
        // 获取出勤时间范围
        if (enableAtt) {
            DynamicObject calPeriodObj = PayRollTaskService.createInstance().
                    getAttDateRange(payrollSceneVInfo, dataEntity.getDynamicObject(KEY_PERIOD),
                            dataEntity.getDynamicObject("payrollscene.periodtype"));
            if (!SWCObjectUtils.isEmpty(calPeriodObj)) {
                taskVO.setAttStartDate(calPeriodObj.getDate("STARTDATE"));
                taskVO.setAttEndDate(calPeriodObj.getDate("ENDDATE"));
            }
        }

        // These person ids are the only source of the list's content. An empty result leaves an
        // id-in filter that matches no rows.
        List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(taskVO);

        ListShowParameter form = (ListShowParameter) ShowFormHelper.createShowListForm("hsas_calpersonprerunnew", true);
        form.setFormId("hsas_previewpersonlist");
        // The id filter is added to the list form's own filter list, so it applies together with
        // any filters already there.
        List<QFilter> qFilters = form.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "in", couldAddPersonList));
        // Custom parameter "option" is set to "showhisversion" for the opened list.
        form.setCustomParam("option", "showhisversion");
        this.getView().showForm(form);
    }

    /**
     * Wraps all grid rows into one group with index 1 and name "default", one rule per row in grid
     * order. This is the same shape refreshEntryEntity reads back, using only the first group's
     * rules.
     */
    private List<SceneGroupVO> getGroups() {
        List<SceneGroupVO> groups = new ArrayList<>(10);
        DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        SceneGroupVO group = new SceneGroupVO();
        group.setIndex(1);
        group.setName(new LocaleString("default"));

        List<SceneRuleVO> rules = new ArrayList<>(10);
        if (entryColl != null) {
            for (DynamicObject entry : entryColl) {
                SceneRuleVO rule = new SceneRuleVO();
                rule.setAttachcondition(entry.getString("attachcondition"));
                rule.setCalcstyle(entry.getLong("salarycalcstyle.id"));

                DynamicObjectCollection mulbizItems = entry.getDynamicObjectCollection("calbordermulbd");
                if (mulbizItems != null) {
                    // Business item ids are read from each multi-basedata row's fbasedataid_id. A
                    // row whose collection is null keeps bizItems unset rather than empty.
                    List<Long> bizItems = mulbizItems.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                    rule.setBizItems(bizItems);
                }

                rules.add(rule);
            }
        }

        group.setRules(rules);
        groups.add(group);
        return groups;
    }


    /**
     * Routes results from the three pickers this plugin opens by their callback action ids.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 监听目标组件返回结果
        switch (closedCallBackEvent.getActionId()) {
            // The group-history picker opened from the scene field. The first selected row's key
            // looks up the scene and period type. Setting payrollscene then reaches
            // propertyChanged, which rebuilds the grid and clears the period.
            case "hsas_payrollgrpschis":
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (SWCObjectUtils.isEmpty(returnData)) {
                    return;
                }
                Long primaryKeyValue = (Long) returnData.get(0).getPrimaryKeyValue();
                Map<String, Long> resultMap = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(primaryKeyValue);
                if (resultMap != null) {
                    this.getModel().setValue("payrollscene", resultMap.get("payrollscene"));
                    // Applies the looked-up period type to the period field's selection.
                    PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                }
                break;
            case "hsas_salarycalcstyle":
                updateEntryEntity(closedCallBackEvent.getReturnData());
                break;
            // The business item picker. A null result means it was closed without choosing. No row
            // index is passed, so the value goes to the model's current entry row.
            case "hsas_sencebizitemf7":
                Object f7ReturnData = closedCallBackEvent.getReturnData();
                if (f7ReturnData == null) {
                    return;
                }
                this.getView().getModel().setValue("calbordermulbd", f7ReturnData);
                break;
            default:
                break;
        }

    }

    /**
     * Merges the picker's returned style ids into the grid. Rows whose style is still selected
     * keep their flag and items. Other rows are dropped, and new styles are appended with flag
     * "0". Example: grid [A, B], returned [B, C] gives rows [B, C], and B keeps its settings.
     */
    private void updateEntryEntity(Object returnData) {

        ListSelectedRowCollection listSelectedRowCollection = ((ListSelectedRowCollection) returnData);
        if (returnData == null) return;

        // 获取重新选择的薪资核算方式并转换成salaryCalStyleIdList
        List<Long> newSalaryCalStyleIdList = listSelectedRowCollection.stream()
                .map(pkId -> (Long) pkId.getPrimaryKeyValue())
                .collect(Collectors.toList());

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Everything up to endInit runs in init mode, so the bulk delete and recreate do not raise
        // a property-changed event per value.
        model.beginInit();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldSalaryCalStyleId = entryDyObj.getLong("salarycalcstyle.id");
            if (!newSalaryCalStyleIdList.contains(oldSalaryCalStyleId)) {
                iterator.remove();
            } else {
                // Removing a kept id here stops the append loop below from adding a second row for
                // the same style.
                newSalaryCalStyleIdList.remove(oldSalaryCalStyleId);
            }
        }
        TableValueSetter vs = new TableValueSetter();


        // The index runs across both loops, so appended rows follow the kept ones without gaps.
        int index = 0;
        for (DynamicObject lastDyObj : entryEntity) {
            vs.set("salarycalcstyle", lastDyObj.getLong("salarycalcstyle.id"), index);
            lastDyObj.getString("attachcondition");
            vs.set("attachcondition", lastDyObj.getString("attachcondition"), index);

            vs.set("calbordermulbd", lastDyObj.getDynamicObjectCollection("calbordermulbd"), index);
            index++;
        }

        for (Long newSalaryCalStyleId : newSalaryCalStyleIdList) {
            vs.set("salarycalcstyle", newSalaryCalStyleId, index);
            vs.set("attachcondition", "0", index);
            index++;
        }

        // All rows are deleted and recreated from the setter. The kept rows' values were copied
        // into the setter first, which is why they survive.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);

        // Recreated rows start with default enablement, so the flag rule is applied again.
        lockBizDataCellIfNeeded(null);

        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Filters bulk-written row values before the platform applies them. The style column is
     * dropped so it never changes this way. Each touched row's flag is resolved and stored, and
     * for rows not flagged "1", existing and incoming business items are both discarded.
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();

        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }

        // 去除算法方式
        columnMap.remove("salarycalcstyle");

        /**
         * 第一步：挨个遍历，若附加条件单元格锁定，那么同行的业务项目置空，删除columnMap里的业务项目
         * 第二步：把业务项目单元格设置成空，锁定
         * 第三步：把附加条件单元格设置成"0"或"1"
         * 第四步：删掉列的附加条件
         */
        Map<Integer, Map<String, Object>> customColumnMap = SWCEntryEntityCopyUtils.getRowColumnVal(columnMap);

        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        this.getModel().beginInit();

        for (Map.Entry<Integer, Map<String, Object>> customColumnEntry : customColumnMap.entrySet()) {
            // Skips rows past the end of the model's grid, along with null keys.
            if(customColumnEntry.getKey() == null || customColumnEntry.getKey() >= entryEntity.size()) continue;

            Integer index = customColumnEntry.getKey();
            DynamicObject entity = entryEntity.get(index);

            Map<String, Object> cellsInCurrRow = customColumnEntry.getValue();
            Object attachCond = cellsInCurrRow.get("attachcondition");
            String attachConditionVal;
            // A non-blank string is used trimmed. Anything else falls back to the row's current
            // flag. For example, pasted "1 " becomes "1" and unlocks items, while pasted "x" is
            // stored as "0".
            if(attachCond instanceof String && ((String) attachCond).trim().length()!=0){
                attachConditionVal = ((String) attachCond).trim();
            } else {
                attachConditionVal = entity.getString("attachcondition");
            }

            Boolean hasBizData = "1".equals(attachConditionVal);
            attachConditionVal = (hasBizData!=null && hasBizData) ? "1" : "0";

            if (!hasBizData) {
                this.getModel().setValue("calbordermulbd", null, index);
                List<Tuple<Integer, Object>> bizDataTuples = columnMap.get("calbordermulbd");
                if (bizDataTuples != null && !bizDataTuples.isEmpty()) {
                    // Removing that row's incoming items from the column map keeps the platform
                    // from writing them after this method returns.
                    bizDataTuples.removeIf(bizDataTuple -> index.equals(bizDataTuple.item1));
                }
            }

            this.getModel().setValue("attachcondition", attachConditionVal, index);
            this.getView().setEnable(hasBizData, index, "calbordermulbd");
        }

        this.getModel().endInit();
        this.getView().updateView("entryentity");

        lockBizDataCellIfNeeded(null);
        // The flag was already written per row above, so its raw column is removed to stop the
        // platform overwriting the normalized "0" or "1".
        columnMap.remove("attachcondition");
    }

    /**
     * Adjusts or replaces the default picker for each of the three registered fields.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "payrollgroup":
                // 后台权限控制薪资薪敦数据
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payrollgrp", "47150e89000000ac");
                if (!permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
                    beforeF7SelectEvent.addCustomQFilter(qFilter);
                }
                break;
            case "payrollscene":
                // 清除系统自带的赋值逻辑，直接打开选择页面
                beforeF7SelectEvent.setCancel(true);

                DynamicObject payRollGrpDyObj;
                long payRollGrpId;
                // With no group, or a group id of 0, nothing opens at all.
                if ((payRollGrpDyObj = (DynamicObject) this.getModel().getValue("payrollgroup")) != null && (payRollGrpId = payRollGrpDyObj.getLong("id")) != 0) {
                    ListShowParameter showParameter = PayRollTaskService.createInstance().getPayRollGroupEntityInfoShowParameter(payRollGrpId, SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                    showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "calbordermulbd":
                // Reads the current row's selected items so the custom picker can preselect them.
                // The default picker is then cancelled.
                DynamicObjectCollection bizItems = (DynamicObjectCollection) this.getView().getModel().getValue("calbordermulbd");
                Set<Long> selectedBizItemIdSet = bizItems.stream()
                        .map(bizItem -> {
                            DynamicObject bd = bizItem.getDynamicObject("fbasedataid");
                            return bd.getLong("id");
                        })
                        .collect(Collectors.toSet());

                openAllBizItemView(selectedBizItemIdSet);
                beforeF7SelectEvent.setCancel(true);
            default:
                break;
        }
    }

    /**
     * Walks every grid row and enables the business-item cell only where the flag is "1". The
     * view's row index is the 1-based seq minus one.
     */
    private void lockBizDataCellIfNeeded(int[] needLockRows) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        if(SWCListUtils.isEmpty(entryEntity)) {
            return;
        }

        for (DynamicObject entry : entryEntity) {
            int row = entry.getInt("seq") - 1;
            Boolean attachcondition = "1".equals(entry.getString("attachcondition"));
            this.getView().setEnable(attachcondition, row, "calbordermulbd");
        }
    }

    /**
     * Re-applies the flag rule each time the grid binds data, since bound cells do not keep
     * enablement on their own.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        lockBizDataCellIfNeeded(null);
    }

    /**
     * Only the first entry of the change set is examined.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "payrollscene":
                // A new or cleared scene replaces the whole grid with that scene's rules, locks or
                // unlocks the advanced filter items, clears the period, and enables the period
                // only when a scene is set.
                refreshEntryEntity();

                if (changeData.getNewValue() == null) {
                    // 方案为空，则不可选高级筛选
                    this.getView().setEnable(Boolean.FALSE, new String[]{"advconbaritemap", "advconbaritemap1"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"advconbaritemap", "advconbaritemap1"});
                }
                this.getModel().setValue("period", null);
                this.getView().setEnable(null != changeData.getNewValue(), new String[]{KEY_PERIOD});
                break;
            case "payrollgroup":
                // 先薪酬组，后方案
                this.getModel().setValue("period", null);
                this.getModel().setValue("payrollscene", null);
                this.getView().setEnable(null != changeData.getNewValue(), new String[]{"payrollscene"});
                break;
            case "attachcondition":
                // A flag change in either direction clears the changed row's business items, then
                // refreshes the grid view.
                lockBizDataCellIfNeeded(null);

                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
                clearBizDataIfLocked(dynamicObject);
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    private void clearBizDataIfLocked(DynamicObject currDyObj) {
        if(currDyObj == null) return;
        // This writes to the row object directly, so no property-changed event fires. The caller's
        // updateView is what shows the cleared cell.
        currDyObj.set("calbordermulbd", null);
    }

    /**
     * Empties the grid, then refills it from the scene's JSON "groupcontent" using only the first
     * group's rules. A null scene leaves the grid empty. Content with no groups ends init, shows
     * an error and returns with the grid empty.
     */
    private void refreshEntryEntity() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject scene = model.getDataEntity().getDynamicObject("payrollscene");
        model.beginInit();
        model.deleteEntryData("entryentity");

        if (scene != null) {
            String groupcontent = scene.getString("groupcontent");
            List<SceneGroupVO> groups = JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {
            });

            TableValueSetter tvs = new TableValueSetter();
            if (SWCListUtils.isEmpty(groups)) {
                model.endInit();
                this.getView().showErrorNotification("error data");
                return;
            }
            List<SceneRuleVO> rules = groups.get(0).getRules();
            for (int i = 0; i < rules.size(); i++) {
                SceneRuleVO rule = rules.get(i);
                tvs.set("salarycalcstyle", rule.getCalcstyle(), i);
                tvs.set("attachcondition", rule.getAttachcondition(), i);
            }
            // Rows must exist before the loop below, because setting items by row index needs an
            // existing row.
            model.batchCreateNewEntryRow("entryentity", tvs);

            // 填业务项目
            for (int i = 0; i < rules.size(); i++) {
                SceneRuleVO rule = rules.get(i);
                this.getModel().setValue("calbordermulbd", rule.getBizItems().toArray(), i);
            }
        }

        model.endInit();
        this.getView().updateView("entryentity");
        // Enablement is applied after the rebuild, so rows loaded with flag "0" lock their item
        // cells.
        lockBizDataCellIfNeeded(null);
    }

    /**
     * Opens a modal business item picker scoped by the scene's attendance flag, country and
     * organization, with the current selection passed as JSON. If serialization fails, it is only
     * logged and the picker opens without a preselection.
     */
    private void openAllBizItemView(Set<Long> selectedBizItemIdSet) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_sencebizitemf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_sencebizitemf7");
        showParameter.setCloseCallBack(closeCallBack);

        DynamicObject payRollScene = (DynamicObject) this.getModel().getValue("payrollscene");
        showParameter.setCustomParam("isEnableAtt", String.valueOf(payRollScene.getString("isenableatt")));

        showParameter.setCustomParam("country.id", String.valueOf(payRollScene.getLong("country.id")));
        showParameter.setCustomParam("org.id", String.valueOf(payRollScene.getLong("org.id")));

        try {
            showParameter.setCustomParam("selectedBizItemIds", JSONUtils.toString(selectedBizItemIdSet));
        } catch (Exception ignored) {
            LOGGER.error("set selectedBizItemIds fails");
        }

        this.getView().showForm(showParameter);
    }
}
