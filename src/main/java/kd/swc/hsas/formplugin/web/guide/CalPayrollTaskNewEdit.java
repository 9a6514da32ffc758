/*
 * Runs the edit form for a payroll calculation task. Field choices cascade down a fixed chain: pay
 * group, then scene (picked in a custom dialog and applied in closedCallBack), then scene version,
 * then period, then rule version, dates, count and name. Each link clears and disables everything
 * below it until a value arrives. Saving goes through a chain of checks in beforeDoOperation; some
 * cancel the save and show a confirm whose callback sets a page-cache flag and runs save again.
 * The page cache also holds the rule version id cached at bind time and the once-per-page copy
 * flags.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskSummaryService;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Registers itself as the F7 listener, so beforeF7Select can filter the selection lists of the pay
 * group and rule version fields and replace the scene list with its own dialog.
 */
public class CalPayrollTaskNewEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(CalPayrollTaskNewEdit.class);
    private static final String ISHANDLEPRORATION = "ishandleproration";
    /**
     * Fields locked on a new record. Later field changes switch some of them back on: payrollscene
     * after a pay group is chosen, period and attdaterange after a scene version, and exratedate
     * and paydate after a valid period.
     */
    private static final String[] BATCH_DISABLE_FIELDS = new String[]{"payrollscene", "period", "calrulev", "exratedate", "paydate", ISHANDLEPRORATION, "attdaterange"};
    private static final String DEFAULT_START_DATE = "0001-01-01";
    private static final String RESULT_COVER_CALLBACK_KEY = "result_cover_callback";
    private static final String HRQXX0183 = "2B+PAOIVQZOE";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // payrollscene is in this list only so that beforeF7Select can cancel the standard list
        // and open the scene-history dialog instead.
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this, new String[]{"payrollscene", "payrollgroup", "calrulev", "period"});
    }

     /**
     * 批量新增时，禁用
     */
    public void createNewData(BizDataEventArgs e) {
        // Disables each field in turn; nothing here re-enables them, so each stays locked until
        // the matching upstream change handler enables it.
        for (String field : BATCH_DISABLE_FIELDS) {
            this.getView().setEnable(Boolean.FALSE, new String[]{field});
        }
    }

    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // The default tracker is written before the dirty flag is reset, so this value alone does
        // not mark the new form as changed.
        this.setDefaultTracker();
        this.getModel().setDataChanged(false);
        // Stays hidden until setAttDaterangeVisible finds a scene version with attendance enabled.
        this.getView().setVisible(Boolean.FALSE, new String[]{"attdaterange"});
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String isFirstCopy = "isFirstCopy";
        IPageCache pageCache = this.getPageCache();
        List allOrderFieldList;
        PayRollTaskService payRollTaskService;
        int index;
        // Copy reset runs only when the form was opened with "iscopy" and the page-scoped flag
        // (page id plus "isFirstCopy") has not yet been set to "false". Without the flag, any
        // later bind would wipe the user's new choices again.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy") && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"calrulev", "exratedate", "paydate"});
            this.setDefaultTracker();
            IDataModel iDataModel = this.getModel();
            // Resets how the task was created and drops fields that must not carry over from the
            // source task, so the copy needs a new period, rule version, count and number.
            iDataModel.setValue("tasknewmethod", "1");
            iDataModel.setValue("tasknewtplhis", null);
            // 计算规则版本和期间
            iDataModel.setValue("calrulev", null);
            iDataModel.setValue("period", null);
            iDataModel.setValue("calcount", null);
            iDataModel.setValue("number", null);

            DynamicObject dataEntity = iDataModel.getDataEntity();
            // The order is significant: checkFieldValid returns the position of the first invalid
            // entry, and that position is looked up in allOrderFieldList. The two list-view keys
            // are appended at positions 7 and 8 for the second check.
            List<String> orderFieldList = Arrays.asList("payrollgroup.id", "payrollgroupv.id", "payrollscene.id", "payrollscenev.id", "calrule.id", "periodtype.id", "callistrule.id");
            allOrderFieldList = new ArrayList<>(orderFieldList);
            allOrderFieldList.addAll(Arrays.asList(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(), CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString()));
            payRollTaskService = PayRollTaskService.createInstance();
            index = payRollTaskService.checkFieldValid(orderFieldList, dataEntity);

            // checkCalListViewValid runs only when every ordered field passed, and it receives the
            // list size (7) so its result lands on the appended keys. Example: index 0 (pay group
            // invalid) also clears the group and org; index 2 (scene invalid) keeps the group and
            // org and clears only what depends on them.
            if ((index >= 0 || (index = payRollTaskService.checkCalListViewValid(dataEntity, orderFieldList.size())) >= 0)) {
                if (index == 0) {
                    this.clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype", "calfrequency", "aftercal", "callistviewv", "org");
                } else {
                    this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype", "calfrequency", "aftercal", "callistviewv");
                }

                // The message comes from the service's map, keyed by the failing field key. If the
                // map has no entry for that key, errMsg is null.
                Map<String, String> fieldErrMsgWhenCopyMap = payRollTaskService.getFieldErrMsgWhenCopyMap();
                String errFieldKey = (String)allOrderFieldList.get(index);
                String errMsg = fieldErrMsgWhenCopyMap.get(errFieldKey);
                getView().showErrorNotification(errMsg);
            } else {
                // All copied references passed, so the period list is filtered by the copied
                // period type straight away.
                payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this, dataEntity.getLong("periodtype.id"));
            }

            // Marks the copy reset as done for this page before the proration switch is set.
            pageCache.put(this.getView().getPageId() + isFirstCopy, Boolean.FALSE.toString());
            // Passing true only sets whether the field is enabled. The proration value copied from
            // the source task is kept.
            setProrationCalEnable(true);
        }
        setAttDaterangeVisible();
        // 允许考勤模式为自动加人时，才显示管理层指定模式开关
        this.getView().setVisible("1".equals(this.getModel().getDataEntity().getString("tasktype")), new String[]{"islimitadd"});
        // 薪资方案关联数据
        DynamicObject scene = this.getModel().getDataEntity().getDynamicObject("payrollscene");
        // Without a scene there is no default to copy from, so the switch stays locked.
        this.getView().setEnable(Boolean.valueOf(scene != null), new String[]{"islimitadd"});
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置修改时字段可编辑性
        this.setViewLockableForModify();
        this.setFilterForPeriod();
        this.setPayrollYearShow();
        this.setTrackerFilter();
        // Called after the setters above, so values written during a copy do not leave the form
        // dirty.
        this.clearDataChangeForFirstInit();
        this.updateSummary();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        this.initRetro();
        // Stores the rule version id at bind time; the save branch compares against it to decide
        // whether to offer updating retro tasks.
        this.cacheCurCalRuleV();

    }

    private void cacheCurCalRuleV() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Keyed "oldCalRuleV" in the page cache, read back as a Long in beforeDoOperation.
        pageCache.put("oldCalRuleV", getModel().getDataEntity().getLong("calrulev.id"));
    }

    private void initRetro() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Boolean isEnableRetro = dataEntity.getBoolean("isenableretro");
        FieldEdit retroTaskType = (FieldEdit)this.getControl("retrotasktype");
        FieldEdit retroDate = (FieldEdit)this.getControl("retrodate");

        // Visibility and the must-input flag of the retro date and type follow the stored switch,
        // so a hidden field is never required.
        if (isEnableRetro) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"retrodate", "retrotasktype"});
            retroTaskType.setMustInput(true);
            retroDate.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"retrodate", "retrotasktype"});
            retroTaskType.setMustInput(false);
            retroDate.setMustInput(false);
        }

        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");
        String taskStatus = dataEntity.getString("taskstatus");
        List<String> validStatus = Arrays.asList(CalPayrollTaskStateEnum.CREATE.getCode(), CalPayrollTaskStateEnum.UNCAL.getCode());

        // Only disables. The switch stays locked unless the task is still new or uncalculated and
        // both the pay group version and the scene version allow retro. Re-enabling happens in
        // changeRetro.
        if (!validStatus.contains(taskStatus) || !grpRetro || !sceneRetro) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isenableretro"});
        }

    }

    private void setProrationCalEnable(boolean isInit) {
        DynamicObject data = this.getModel().getDataEntity();
        long payrollgroupVid = data.getLong("payrollgroupv.id");
        long payrollsceneId = data.getLong("payrollscene.id");
        // Returns before the helper is called if either the group version or the scene is missing;
        // the field's enabled state then stays as it was.
        if (payrollgroupVid == 0L || payrollsceneId == 0L) {
            return;
        }

        String prorationCal = PayRollTaskHelper.getProrationCalValue(payrollgroupVid, payrollsceneId);
        // 仅新建任务可正常设置，状态为未计算时，禁用，不隐藏
        if ("1".equals(prorationCal) && SWCStringUtils.equals(data.getString("taskstatus"), CalPayrollTaskStateEnum.CREATE.getCode())) {
            this.getView().setEnable(Boolean.TRUE, new String[]{ISHANDLEPRORATION});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{ISHANDLEPRORATION});
        }

        // The helper's value is written only after a new scene selection (false). The load and
        // copy paths pass true so a stored choice is not overwritten.
        if (!isInit) {
            this.getModel().setValue(ISHANDLEPRORATION, prorationCal);
        }

    }

    private void updateSummary() {
        PayRollTaskSummaryService taskSummaryService = PayRollTaskSummaryService.createInstance();
        // The summary service reads and fills the form through this plugin instance;
        // afterDoOperation later refreshes its cache through the same instance.
        taskSummaryService.setTaskSummary(this);
    }

    private void setViewLockableForModify() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        String from = (String)formShowParameter.getCustomParam("from");

        // Needs both EDIT status and from=modify. setFieldsEditAndLock writes from=modify and
        // switches the status to VIEW, so this does not repeat right after the modify operation.
        if (OperationStatus.EDIT.equals(operationStatus) && SWCStringUtils.equalsIgnoreCase(from, "modify")) {
            this.setFieldsEditAndLock();
            this.setProrationCalEnable(true);
        }
    }

    private void clearDataChangeForFirstInit() {
    // A separate page-cache key from "isFirstCopy", so the dirty flag is cleared only once per
    // page, on the first bind of a copy.
    String isFirstInit = "IsFirstInit";
    IPageCache pageCache = this.getPageCache();
    if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy") && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstInit))) {
        this.getModel().setDataChanged(false);
        pageCache.put(this.getView().getPageId() + isFirstInit, Boolean.FALSE.toString());
    }

    }

    private void setFilterForPeriod() {
        IDataModel iDataModel = this.getModel();
        DynamicObject dataEntity = iDataModel.getDataEntity();
        Long periodTypeId = dataEntity.getLong("periodtype.id");

        // Id 0 means no period type is set; the period list is then left unfiltered.
        if (periodTypeId != 0L) {
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this, periodTypeId);
        }

    }

    private void setCalCount() {
        // The cast needs a Long primary key. A value of 0 means an unsaved task, and no stored
        // copy is read for it.
        Long taskId = (Long)this.getModel().getDataEntity().getPkValue();
        DynamicObject srcTaskDyObj = null;
        if (taskId != 0L) {
            srcTaskDyObj = CalPayrollTaskHelper.queryOriginalTaskInfoById("id,payrollgroup.id,payrollscene.id,period.id,calcount", taskId);
        }

        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        String srcPayRollGrpSceneAndPeriodKey = payRollTaskService.getPayRollGrpSceneAndPeriodKey(srcTaskDyObj);
        String currPayRollGrpSceneAndPeriodKey = payRollTaskService.getPayRollGrpSceneAndPeriodKey(this.getModel().getDataEntity());
        // Example: a saved task that keeps the same group, scene and period gets its stored count
        // back, so re-saving does not move it on. A new task, or any change to those three, takes
        // the service's count, with "1" when the service returns null.
        boolean isNeedRollBackCalCount = srcPayRollGrpSceneAndPeriodKey != null && srcTaskDyObj != null && srcPayRollGrpSceneAndPeriodKey.equals(currPayRollGrpSceneAndPeriodKey);
        if (isNeedRollBackCalCount) {
            this.getModel().setValue("calcount", srcTaskDyObj.get("calcount"));
        } else {
            String calCount = payRollTaskService.getCalCount(this.getModel().getDataEntity());
            this.getModel().setValue("calcount", calCount == null ? "1" : calCount);
        }

    }

    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSets = args.getChangeSet();
        // An empty change set gives nothing to compare; every branch below reads only the first
        // change row.
        if (SWCArrayUtils.isEmpty(changeSets)) {
            return;
        }

        String name = args.getProperty().getName();
        switch (name) {
            case "payrollgroup":
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                Long oldPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject)changeSets[0].getOldValue());
                Long newPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject)changeSets[0].getNewValue());
                // Group cleared: clear every dependent field and lock them. New group: clear the
                // dependents, take org from the new group and open the scene selector. Same group
                // re-selected: only open the scene selector.
                if (newPayRollGroupId == null) {
                    this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "calrulev", "periodtype", "period", "callistviewv", "org", "exratedate", "paydate");
                    this.getView().setEnable(Boolean.FALSE, new String[]{"payrollscene", "period", "calrulev", "exratedate", "paydate"});
                } else if (!newPayRollGroupId.equals(oldPayRollGroupId)) {
                    this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "calrulev", "periodtype", "period", "callistviewv", "org", "exratedate", "paydate");
                    this.getModel().setValue("org", PayRollTaskService.createInstance().getDyObjFieldId((DynamicObject)changeSets[0].getNewValue(), "org"));
                    this.getView().setEnable(Boolean.TRUE, new String[]{"payrollscene"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"payrollscene"});
                }

                // Retro settings are worked out again from whatever group and scene versions
                // remain after the clearing above.
                this.changeRetro();
                break;
            case "tasktype":
                // Reads the new value from the change set, not from the model.
                this.adjustAutoAddPersonSwitch((String)args.getChangeSet()[0].getNewValue());
                break;
            case "payrollscenev":
                // Dependent fields are reset before the attendance range is worked out again from
                // the new scene version.
                this.adjustCalRuleAndPeriodType((DynamicObject)changeSets[0].getNewValue());
                this.setAttDaterangeVisible();
                break;
            case "payrollscene":
                // 自动带出新增控制
                DynamicObject scene = this.getModel().getDataEntity().getDynamicObject("payrollscene");
                if (scene != null) {
                    this.getModel().setValue("islimitadd", scene.get("islimitadd"));
                }
                this.getView().setEnable(Boolean.valueOf(scene != null), new String[]{"islimitadd"});

                this.changeRetro();
                break;
            case "periodtype":
                DynamicObject periodTypeInfo;
                // A null value and a reference with id 0 are both treated as cleared; calfrequency
                // then follows the period type, or is emptied.
                if ((periodTypeInfo = (DynamicObject)changeSets[0].getNewValue()) == null || periodTypeInfo.getLong("id") == 0L) {
                    this.getModel().setValue("calfrequency", null);
                    break;
                }

                this.getModel().setValue("calfrequency", periodTypeInfo.getLong("calfrequency.id"));
                break;
            case "period":
                // Re-selecting the same period (for example id 100 to id 100) keeps the dates,
                // name and count already derived.
                if (this.checkDataUnChanged(changeSets)) {
                    break;
                }

                this.adjustFieldAboutPeriod((DynamicObject)changeSets[0].getNewValue());
                this.setAttDaterangeVisible();
                Boolean enable = this.getModel().getDataEntity().getBoolean("isenableretro");
                // Retro is recomputed only when it is already on, because rule "2" in changeRetro
                // takes the retro date from the new period's start date.
                if (enable) {
                    this.changeRetro();
                }
                break;
            case "isenableretro":
                Boolean isEnableRetro = (Boolean)changeSets[0].getNewValue();
                // Turning retro on fills the default date and type through changeRetro. Turning it
                // off hides both fields and clears them so no stale retro values are saved.
                if (isEnableRetro) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"retrodate", "retrotasktype"});
                    this.changeRetro();
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"retrodate", "retrotasktype"});
                    this.getModel().setValue("retrodate", null);
                    this.getModel().setValue("retrotasktype", null);
                }
        }

    }

    private boolean checkDataUnChanged(ChangeData[] changeSets) {
        DynamicObject oldDyObj = (DynamicObject)changeSets[0].getOldValue();
        DynamicObject newDyObj = (DynamicObject)changeSets[0].getNewValue();
        // Counts as unchanged only when both sides exist and their ids match; a change from or to
        // null always counts as a change.
        return oldDyObj != null && newDyObj != null && oldDyObj.getLong("id") == newDyObj.getLong("id");
    }

    private void adjustFieldAboutPeriod(DynamicObject periodDyObj) {
        // Every value derived from the old period is cleared first, so nothing stale is left on
        // any of the exit paths below.
        this.clearFields("calrulev", "STARTDATE", "ENDDATE", "payrollyearshow", "payrolldate", "payrollyear", "payrollmonth", "exratedate", "paydate", "ATTSTARTDATE", "ATTENDDATE");
        if (periodDyObj == null || periodDyObj.getLong("id") == 0L) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"calrulev", "exratedate", "paydate"});
        } else {
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            DynamicObject payRollSceneVDyObj;
            Long calListRuleID;
            // When the scene version has a calculation list rule, that rule is validated against
            // the period's end date. A failure shows the message, locks the dependent fields and
            // clears the period just chosen.
            if ((payRollSceneVDyObj = this.getModel().getDataEntity().getDynamicObject("payrollscenev")) != null && (calListRuleID = payRollSceneVDyObj.getLong("callistrule.id")) != 0L) {
                String errMsg = payRollTaskService.checkCalListRuleV(calListRuleID, periodDyObj.getDate("enddate"));
                if (errMsg != null) {
                    this.getView().showErrorNotification(errMsg);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"calrulev", "exratedate", "paydate"});
                    this.clearFields("period");
                    return;
                }
            }

            long calRuleId = this.getModel().getDataEntity().getLong("calrule.id");
            // The service fills the period and rule-version related fields through the view, using
            // the current rule. The count and default name are then derived from the filled
            // entity.
            payRollTaskService.setDateAboutPeriodAndCalRuleV(this.getView(), periodDyObj, calRuleId);
            this.setCalCount();
            String defaultPayRollTaskName = payRollTaskService.getCalPayRollTaskDefaultName(this.getModel().getDataEntity());
            // An empty default name is written as null rather than as an empty string.
            if (defaultPayRollTaskName.length() > 0) {
                this.getModel().setValue("name", defaultPayRollTaskName);
            } else {
                this.getModel().setValue("name", null);
            }

            this.getView().setEnable(Boolean.TRUE, new String[]{"exratedate", "paydate"});
            // A full refresh pushes the many values written above to the client at once.
            this.getView().updateView();
        }

    }

    private void adjustCalRuleAndPeriodType(DynamicObject paySceneVDyObj) {
        // A new scene version clears everything from rule version down, takes its aftercal value
        // and opens period selection. An empty one also clears the group version and rule, and
        // locks period selection.
        if (!SWCObjectUtils.isEmpty(paySceneVDyObj)) {
            this.clearFields("calrulev", "period", "aftercal", "exratedate", "paydate", "ATTENDDATE", "ATTSTARTDATE");
            this.getModel().setValue("aftercal",paySceneVDyObj.getString("aftercal"));
            this.getView().setEnable(Boolean.TRUE, new String[]{"period","attdaterange"});
        } else {
            this.clearFields("payrollgroupv", "calrule", "calrulev", "periodtype", "period", "aftercal", "callistviewv", "exratedate", "paydate", "ATTENDDATE", "ATTSTARTDATE");
            this.getView().setEnable(Boolean.FALSE, new String[]{"period","attdaterange"});
        }

        // In both cases rule version and dates stay locked until adjustFieldAboutPeriod accepts a
        // period.
        this.getView().setEnable(Boolean.FALSE, new String[]{"calrulev", "exratedate", "paydate"});
    }

    private void adjustAutoAddPersonSwitch(String taskType) {
        if (taskType == null) {
            return;
        }
        // 考勤模式为常规时，自动加人开关赋值为true
        Boolean isCommonSwitch = "0".equals(taskType);
        this.getModel().setValue("isautoaddperson", isCommonSwitch);
        this.getView().setVisible("1".equals(taskType), new String[]{"islimitadd"});

        // 薪资方案关联数据
        DynamicObject scene = this.getModel().getDataEntity().getDynamicObject("payrollscene");
        if (scene != null && "1".equals(taskType)) {
            this.getModel().setValue("islimitadd", scene.get("islimitadd"));
        }
        if (!"1".equals(taskType)) { //非自动加人，管理层指定为否
            this.getModel().setValue("islimitadd", Boolean.FALSE);
        }
        // Only isautoaddperson is refreshed explicitly; the islimitadd changes go through the
        // model.
        this.getView().updateView("isautoaddperson");
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        switch(fieldKey) {
            case "payrollgroup":
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                // Adds the organisation permission filter to the list's own filter collection,
                // changing it in place.
                PayRollTaskService.setOrgAuthorFilter(qFilters);
                break;
            case "payrollscene":
                // The standard list is always cancelled. A custom dialog opens only when a pay
                // group with a non-zero id is set, so choosing a scene without a group does
                // nothing.
                event.setCancel(true);
                DynamicObject payRollGrpDyObj;
                long payRollGrpId;
                if ((payRollGrpDyObj = (DynamicObject)this.getModel().getValue("payrollgroup")) != null && (payRollGrpId = payRollGrpDyObj.getLong("id")) != 0L) {
                    // Lists the scene entries of the chosen group that are effective today, using
                    // the date without its time part.
                    ListShowParameter showParameter = PayRollTaskService.createInstance().getPayRollGroupEntityInfoShowParameter(payRollGrpId, SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                    // The permission id sent to the dialog depends on whether the form is in
                    // modify mode, which setFieldsEditAndLock marks with from=modify.
                    if (SWCStringUtils.equalsIgnoreCase((String)this.getView().getFormShowParameter().getCustomParam("from"), "modify")) {
                        showParameter.setCustomParam("permissionId", "4715a0df000000ac");
                    } else {
                        showParameter.setCustomParam("permissionId", "2B+PAOIVQZOE");
                    }

                    // The selection comes back to closedCallBack under this action id.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "calrulev":
                DynamicObject calRuleDy = (DynamicObject)this.getModel().getValue("calrule");
                if (calRuleDy != null) {
                    long calRuleId = calRuleDy.getLong("id");
                    // Lists only versions of the current rule (boid) whose data status is valid.
                    // With no rule set, the list is not filtered.
                    QFilter qFilter = new QFilter("boid", "=", calRuleId);
                    qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
                    Date enddate = this.getModel().getDataEntity().getDate("period.enddate");
                    Date startdate = null;
                    try {
                        // The window runs from the earliest parseable date to the period's end
                        // date. If parsing fails, the start is logged and passed on as null.
                        startdate = SWCDateTimeUtils.parseDate("0001-01-01");
                    } catch (ParseException e) {
                        log.error(e);
                    }
                    param.setCustomParam("effdatestart", startdate);
                    param.setCustomParam("effdateend", enddate);
                    param.getListFilterParameter().getQFilters().add(qFilter);
                }
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");
        switch(operateKey) {
            case "save":
                // Tasks in any status other than new or uncalculated skip every check below, and
                // the save proceeds.
                if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus) && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
                    return;
                }

                SWCPageCache pageCache = new SWCPageCache(this.getView());
                Boolean isContinueChange = pageCache.get("saveContinueConfirm", Boolean.class);
                // The result-cover prompt appears at most once per page: after Yes,
                // confirmCallBack sets saveContinueConfirm and runs save again, which then passes
                // this check.
                if (!Boolean.TRUE.equals(isContinueChange) && this.checkResultCoverChanged()) {
                    String msg = ResManager.loadKDString("检测到调整后的计算规则版本中，存在薪酬项目被调整为不允许结果覆盖。若存在覆盖数据，系统将会清空。", "CalPayrollTaskNewEdit_9", "swc-hsas-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("result_cover_callback"));
                    args.setCancel(true);
                    break;
                }

                TaskConfirmEnum taskConfirmEnum;
                // Only for unsaved tasks (primary key 0). The confirm type is chosen by entity id
                // and by whether the task type is "0"; when it shows a prompt the save is
                // cancelled, and its answer goes to TaskConfirmEnum.confirmCallBack.
                if (Long.valueOf(0L).equals(this.getModel().getDataEntity().getPkValue()) && (taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(), "0".equals(this.getModel().getValue("tasktype")))) != null && taskConfirmEnum.confirmBeforeSave(this)) {
                    args.setCancel(true);
                    break;
                }

                // This check and the ones below cancel the operation themselves; these returns
                // only stop further steps.
                if (this.checkIsOpenAddPersonTable(args)) {
                    return;
                }

                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView().getParentView(), true)) {
                    args.setCancel(true);
                    return;
                }

                if (this.checkBeforeSave(args)) {
                    return;
                }

                // Count and creation info are set only after every check has passed, just before
                // the save is carried out.
                this.setCalCount();
                this.setCreateTaskInfo();
                if (SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), this.getModel().getDataEntity().getString("taskstatus"))) {
                    OperateOption operateOption = formOperate.getOption();
                    // For an uncalculated task the save option "allmodify" is set to false.
                    operateOption.setVariableValue("allmodify", Boolean.FALSE.toString());
                }
                Long newRule = dataEntity.getLong("calrulev.id");
                Long oldRule = pageCache.get("oldCalRuleV", Long.class);
                Boolean hasRetroConfirm = pageCache.get("hasRetroConfirm", Boolean.class);
                // oldRule must have been cached by afterBindData. If the rule version has changed
                // and retro tasks exist, the save is cancelled and a prompt is shown; its callback
                // sets hasRetroConfirm and saves again, so the prompt never loops.
                if (!Boolean.TRUE.equals(hasRetroConfirm) && newRule.compareTo(oldRule) != 0) {
                    boolean changeRetroCheck = CalPayrollTaskHelper.checkHasRetro((Long)dataEntity.getPkValue());
                    if (changeRetroCheck) {
                        String msg = ResManager.loadKDString("检测到存在回溯计算任务，是否同步更新回溯计算任务的计算规则版本？", "CalPayrollTaskNewEdit_11", "swc-hsas-formplugin", new Object[0]);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("hasRetro"));
                        args.setCancel(true);
                    }
                }
                break;
            case "modify":
                // Rights are checked against the parent view; a true result means the operation
                // must stop.
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView().getParentView(), true)) {
                    args.setCancel(true);
                    return;
                }

                // The data-rule check works on the task's primary key. The message is built from
                // the entity's display name and the permission item name.
                if (!PayRollTaskService.checkDataPermission(this.getModel().getDataEntity(true).getPkValue(), "modify")) {
                    String entityName = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask").getDisplayName().getLocaleValue();
                    String permItemName = PayrollTaskHelper.getPermItemName(formOperate.getPermissionItemId());
                    String msg = MessageFormat.format(ResManager.loadKDString("您没有“{0}”“{1}”的数据规则权限，请联系管理员。", "CalPayrollTaskNewEdit_10", "swc-hsas-formplugin", new Object[0]), entityName, permItemName);
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                    break;
                }

                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("任务已废弃，无法修改。", "CalPayrollTaskNewEdit_1", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Modification waits until adding calculation persons has finished, just like
                // save.
                if (this.checkIsOpenAddPersonTable(args)) {
                    return;
                }

                this.checkBeforeModify();
                break;
            case "donothing_closenotice":
                this.getView().setVisible(Boolean.FALSE, new String[]{"noticeflex"});
        }

    }

    /**
     * Asks the service whether the current rule version changes the result-cover setting of any
     * items for this task; a true result leads to the confirm in beforeDoOperation.
     */
    private boolean checkResultCoverChanged() {
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long calRuleVid = dataEntity.getLong("calrulev.id");
        long calTaskId = dataEntity.getLong("id");
        return payRollTaskService.checkResultCoverChanged(calTaskId, calRuleVid);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // A dialog closed without a selection returns empty data and changes nothing.
        if (SWCObjectUtils.isEmpty(returnDataObj)) {
            return;
        }

        switch(closedCallBackEvent.getActionId()) {
            case "hsas_payrollgrpschis":
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnDataObj;
                // Only the first selected row is used. The service returns either a list of error
                // messages or a map of field keys to ids.
                Object result = PayRollTaskService.checkAndGetPayRollGroupInfo((Long)returnDataList.get(0).getPrimaryKeyValue());
                if (result instanceof List) {
                    for (String errMsg : (List<String>)result) {
                        this.getView().showErrorNotification(errMsg);
                    }
                } else if (result instanceof Map) {
                    Map<String, Long> resultMap = (Map<String, Long>)result;
                    // The period type is validated, and its period filter set, before anything is
                    // written; if it is invalid, no field from the map is applied.
                    boolean isInValid = PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                    if (isInValid) {
                        return;
                    }

                    // Each map key is written as a model field with its id value.
                    resultMap.forEach((k, value) -> {
                        this.getModel().setValue(k, value);
                    });
                    // false makes the proration flag take the value for the new group and scene as
                    // well as its enabled state.
                    this.setProrationCalEnable(false);
                    this.getView().updateView();
                    // Adds payrollscene to the entity's biz-changed set.
                    BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true), Collections.singletonList("payrollscene"), BizChangedHelper.OperateEnum.ADD);
                }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView parentView = null;
        switch(operateKey) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                // On failure the save marks the failing field in the "isSaveErrorMark" option, and
                // that field and its dependents are cleared so the user must choose them again.
                if (operationResult != null && !operationResult.isSuccess()) {
                    OperateOption option = formOperate.getOption();
                    String variableValue = option.getVariableValue("isSaveErrorMark", "");
                    this.updateViewByOpMark(variableValue);
                    return;
                }

                // Dropping "iscopy" keeps later binds of this page from running the copy reset
                // again.
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }

                if (args.getOperationResult().isSuccess()) {
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    Long taskPkId = payRollTaskService.getPkId(dataEntity.getPkValue());
                    if (taskPkId == null) {
                        return;
                    }

                    // Auto-add starts only when auto-add is on and the rule version is valid. In
                    // that case a new task closes this form, and the result is shown on the
                    // parent: an error, or the progress dialog. Otherwise the summary cache is
                    // refreshed and the form is marked clean.
                    if (Boolean.TRUE.equals(this.getModel().getValue("isautoaddperson")) && CalPersonListHelper.validateRuleVersion(taskPkId, this.getView(), true)) {
                        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(dataEntity.getString("taskstatus"))) {
                            this.getView().close();
                            // The form is closed before adding starts, so the messages below go to
                            // the parent view, which is then sent its pending actions.
                            String errorCode = payRollTaskService.autoAddCalPerson(taskPkId);
                            if (SWCStringUtils.isNotEmpty(errorCode)) {
                                this.getView().getParentView().showErrorNotification(errorCode);
                                this.getView().sendFormAction(this.getView().getParentView());
                                break;
                            } else {
                                CalPersonHelper.showAddPersonProgress(taskPkId, dataEntity.getString("name"), this.getView().getParentView(), true, false);
                                this.getView().sendFormAction(this.getView().getParentView());
                            }
                        }
                    } else {
                        PayRollTaskSummaryService summaryService = PayRollTaskSummaryService.createInstance();
                        summaryService.updateSummaryCache(this);
                        this.getModel().setDataChanged(false);
                        this.getView().updateView();
                    }
                }
        }

    }

    private void updateViewByOpMark(String variableValue) {
        // An empty mark means the save service did not name a field, and the form is left as it
        // is.
        if (SWCStringUtils.isEmpty(variableValue)) {
            return;
        }

        // Example: the mark "period" clears period, rule version and both dates. The mark
        // "payrollgroup" also clears the group itself and locks scene selection.
        switch(variableValue) {
            case "payrollgroup":
                this.clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype", "calfrequency", "aftercal", "callistviewv", "calcount", "org");
                this.getView().setEnable(Boolean.FALSE, new String[]{"payrollscene"});
                break;
            case "payrollscene":
                this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype", "calfrequency", "aftercal", "callistviewv", "calcount");
                break;
            case "period":
                this.clearFields("period", "calrulev", "exratedate", "paydate");
                break;
            case "calrulev":
                this.clearFields("calrulev");
        }

        this.getView().updateView();
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes answers run an action, except that No on the retro prompt still sets
        // hasRetroConfirm and saves without updating the retro tasks. No on the result-cover
        // prompt leaves the save cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if ("result_cover_callback".equals(callBackId)) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("saveContinueConfirm", Boolean.TRUE);
                long calTaskId = dataEntity.getLong("id");
                // Both keys embed the task id (for task 123 the inner key is
                // "cal_task_check_cache_key_123"), and Locale.ROOT keeps the digits
                // locale-independent. The item ids read here are passed to deleteItemCoverData
                // together with the task id.
                ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s", calTaskId));
                String cacheKey = String.format(Locale.ROOT, "cal_task_check_cache_key_%s", calTaskId);
                List<Long> itemIdList = (List<Long>)appCache.get(cacheKey, List.class);
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                payRollTaskService.deleteItemCoverData(calTaskId, itemIdList);
                // The flag set above lets this second save get past the result-cover check.
                this.getView().invokeOperation("save");
            } else if ("hasRetro".equals(callBackId)) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("hasRetroConfirm", Boolean.TRUE);
                long calRuleVId = dataEntity.getLong("calrulev.id");
                long calTaskId = dataEntity.getLong("id");
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // Passes the task's current rule version and task id to the service before saving
                // again.
                payRollTaskService.updateRetroTaskCalRuleV(calRuleVId, calTaskId);
                this.getView().invokeOperation("save");
            } else {
                // Any other Yes answer belongs to the pre-save confirm raised through
                // TaskConfirmEnum.
                TaskConfirmEnum.confirmCallBack(this, callBackId);
            }
        } else if ("hasRetro".equals(callBackId)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("hasRetroConfirm", Boolean.TRUE);
            this.getView().invokeOperation("save");
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        List<String> allNeedShowFieldBorderList = Arrays.asList("name", "tasktype", "payrollgroup", "payrollscene", "period", "isautoaddperson", "tracker", "calrulev", "exratedate", "paydate", "calstepcfgv");
        // Passes RETAIN with the fields whose change borders are shown to the entity's biz-changed
        // set.
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true), allNeedShowFieldBorderList, BizChangedHelper.OperateEnum.RETAIN);
    }

    private void changeRetro() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");
        String retroMethod = dataEntity.getString("payrollgroupv.retrodatemethod");
        String retroTaskType = dataEntity.getString("payrollscenev.retrotasktype");
        Date grpRetroDate = dataEntity.getDate("payrollgroupv.retrodate");
        Integer prePeriodCount = dataEntity.getInt("payrollgroupv.preperiodcount");
        FieldEdit retroTaskTypeEdit = (FieldEdit)this.getControl("retrotasktype");
        FieldEdit retroDateEdit = (FieldEdit)this.getControl("retrodate");

        // Retro is turned on and made required only when both the group version and the scene
        // version allow it; the task type comes from the scene version.
        if (grpRetro && sceneRetro) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"isenableretro"});
            this.getModel().setValue("isenableretro", Boolean.TRUE);
            this.getModel().setValue("retrotasktype", retroTaskType);
            retroTaskTypeEdit.setMustInput(true);
            retroDateEdit.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"retrodate","retrotasktype"});
            //任务界面回溯开始日期与薪资组相同
            if (SWCStringUtils.equals("1", retroMethod)) {
                this.getModel().setValue("retrodate", grpRetroDate);

                //生成规则
            } else if (SWCStringUtils.equals("2", retroMethod)) {
                Long periodType = dataEntity.getLong("periodtype.id");
                Date curPeriodDate = dataEntity.getDate("period.startdate");
                if (curPeriodDate != null) {
                    RetroCalService retroCalService = new RetroCalService();
                    Date retroDate = null;
                    try {
                        // A failure in the calculation is logged, and retrodate is then set to
                        // null.
                        retroDate = retroCalService.assembleRetroDate(periodType, curPeriodDate, prePeriodCount);
                    } catch (Exception exception) {
                        log.error("assembleRetroDate error", exception);
                    }
                    this.getModel().setValue("retrodate", retroDate);
                } else {
                    this.getModel().setValue("retrodate", null);
                }

            }
        } else {
            // Otherwise retro is switched off, its fields are cleared, hidden and made optional,
            // and the switch itself is locked.
            this.getModel().setValue("isenableretro", Boolean.FALSE);
            this.getModel().setValue("retrodate", null);
            this.getModel().setValue("retrotasktype",null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"isenableretro"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"retrodate","retrotasktype"});
            retroTaskTypeEdit.setMustInput(false);
            retroDateEdit.setMustInput(false);
        }
    }

    private void setDefaultTracker() {
        IDataModel model = this.getModel();
        // tracker holds a collection, so the single default tracker is wrapped in one.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(PayRollTaskHelper.queryDefaultTracker());
        model.setValue("tracker", collection);
    }

    private void setTrackerFilter() {
        // Only trackers with enable "1" can be selected.
        QFilter qFilter = new QFilter("enable", "=", "1");
        BasedataEdit trackerF7 = (BasedataEdit)this.getControl("tracker");
        trackerF7.setQFilter(qFilter);
    }

    private boolean checkAllowModified() {
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        Long taskPkId;
        // A null primary key id counts as allowed. Otherwise the service's message, if any, is
        // shown and the save is refused.
        if ((taskPkId = payRollTaskService.getPkId(this.getModel().getDataEntity().getPkValue())) == null) {
            return true;
        } else {
            String errMsg = payRollTaskService.checkAllowModified(taskPkId, this.getModel().getDataEntity().getString("taskstatus"));
            if (errMsg != null) {
                this.getView().showErrorNotification(errMsg);
                return false;
            } else {
                return true;
            }
        }
    }

    private void setCreateTaskInfo() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Runs only for unsaved tasks (id 0). It writes straight to the entity: creation method,
        // creator name, and the calculation step config derived from group version and scene.
        if (dataEntity.getLong("id") == 0L) {
            dataEntity.set("tasknewmethod", "1");
            dataEntity.set("tasknewtplhis", null);
            dataEntity.set("tasknewperson", model.getDataEntity().get("creator.name"));
            CalStepHelper.setCalStepCfg(dataEntity, dataEntity.getLong("payrollgroupv.id"), dataEntity.getLong("payrollscene.id"));
        }

    }

    private void setPartModifyPage() {
        // For uncalculated tasks: everything that defines the task's scope is locked, and rule
        // version, dates, name, step config and retro fields stay editable.
        this.getView().setEnable(Boolean.FALSE, new String[]{"ishandleproration", "payrollgroup", "description", "period", "tasktype", "org", "tracker", "payrollscene", "callistviewv", "isautoaddperson", "islimitadd", "attdaterange"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"calrulev", "exratedate", "paydate", "name", "calstepcfg", "retrodate", "retrotasktype"});
    }

    private void setPayrollYearShow() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        int payrollYear = dataEntity.getInt("payrollyear");
        Date lastYear = dataEntity.getDate("payrollyearshow");
        // Date.getYear counts from 1900, hence the +1900. The shown date is rebuilt only when
        // payrollyear is set and the shown year is missing or different.
        if (payrollYear != 0 && (lastYear == null || lastYear.getYear() + 1900 != payrollYear)) {
            Calendar calendar = Calendar.getInstance();
            // Field 1 is Calendar.YEAR; month, day and time are kept from the current moment.
            calendar.set(1, payrollYear);
            model.setValue("payrollyearshow", calendar.getTime());
        }

    }

    private boolean checkIsOpenAddPersonTable(BeforeDoOperationEventArgs args) {
        CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey((Long)this.getModel().getDataEntity().getPkValue()), CalPersonAddProgressInfo.class);
        // No cached progress for this task means nothing is running; any status other than 2
        // cancels the operation. The message includes the task number.
        if (progressMap != null && 2 != progressMap.getStatus()) {
            args.setCancel(true);
            String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。", "CalPayrollTaskNewEdit_4", "swc-hsas-formplugin", new Object[0]);
            String errorMsg = String.format(Locale.ROOT, format, this.getModel().getDataEntity().getString("number"));
            this.getView().showErrorNotification(errorMsg);
            return true;
        } else {
            return false;
        }
    }

    private boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        boolean notAllowModified = !this.checkAllowModified();
        // The cancel flag is written in both cases, so an allowed save is explicitly left
        // uncancelled.
        args.setCancel(notAllowModified);
        return notAllowModified;
    }

    private void checkBeforeModify() {
        this.setFieldsEditAndLock();
    }

    private void setFieldsEditAndLock() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // from=modify is the marker read by setViewLockableForModify and by the scene F7
        // permission choice. The show status becomes VIEW while the bill status becomes EDIT.
        formShowParameter.setCustomParam("from", "modify");
        formShowParameter.setStatus(OperationStatus.VIEW);
        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
        // Calculated or later tasks keep only name and step config editable, uncalculated tasks
        // get the partial modify page, and new tasks are left fully editable.
        if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus) && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"ishandleproration", "payrollgroup", "description", "period", "tasktype", "org", "tracker", "payrollscene", "callistviewv", "isautoaddperson", "calrulev", "exratedate", "paydate", "islimitadd", "attdaterange", "retrodate", "retrotasktype"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"name", "calstepcfg"});
        } else if (SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), dataEntity.getString("taskstatus"))) {
            this.setPartModifyPage();
        }

    }

    private void clearFields(String... fieldNameArr) {
        // Sets each field to null in the order given.
        for (String fieldName : fieldNameArr) {
            this.getModel().setValue(fieldName, null);
        }

    }

    /**
     * 薪资方案启用考勤时显示考勤周期并设为必录，未设置时带出默认考勤周期；否则隐藏并清空
     */
    private void setAttDaterangeVisible() {
        Boolean flag = Boolean.FALSE;
        DynamicObject payRollScene = (DynamicObject)getModel().getValue("payrollscenev");
        // Without a scene version the flag stays false, so the range is hidden, cleared and made
        // optional.
        if (!SWCObjectUtils.isEmpty(payRollScene)) {
            flag = payRollScene.getBoolean("isenableatt");
        }
        this.getView().setVisible(flag, new String[]{"attdaterange"});
        if(flag){
            DynamicObject calTask = this.getModel().getDataEntity();
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            // The default range comes from the scene version, the task's period and the scene
            // version's period type.
            DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payRollScene,calTask.getDynamicObject("period"),payRollScene.getDynamicObject("periodtype"));
            // 非空校验
            if(!SWCObjectUtils.isEmpty(calPeriodObj)){
                // The default is filled only when both dates are empty, so a range the user
                // already chose survives a refresh.
                if(this.getModel().getValue("ATTSTARTDATE") == null && this.getModel().getValue("ATTENDDATE") == null){
                    this.getModel().setValue("ATTSTARTDATE", calPeriodObj.getDate("STARTDATE"));
                    this.getModel().setValue("ATTENDDATE", calPeriodObj.getDate("ENDDATE"));
                }
            }
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl("attdaterange");
            // 必录
            fieldEdit.setMustInput(true);
        } else {
            this.getModel().setValue("ATTSTARTDATE", null);
            this.getModel().setValue("ATTENDDATE", null);
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl("attdaterange");
            // 非必录
            fieldEdit.setMustInput(false);
        }
    }
}
