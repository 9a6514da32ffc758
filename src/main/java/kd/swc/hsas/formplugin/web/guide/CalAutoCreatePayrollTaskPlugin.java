/*
 * Drives a quick-create form for a payroll calculation task that must be opened from a parent
 * page. Edits cascade down the chain payroll group, scheme, scheme version, period and calculation
 * rule version; each change clears and re-enables the fields below it, and the retro fields are
 * recomputed after each step. A scheme is chosen through a custom list dialog, and its close
 * callback writes the scheme, scheme version, group version and list view version. On save,
 * beforeDoOperation runs name, permission, confirmation and attendance checks. afterDoOperation
 * then creates the task through the service, updates the parent, may auto-add persons, and writes
 * an operation log.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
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
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Also acts as the F7 listener for the payroll group, scheme and period fields, so beforeF7Select
 * below receives their picker events.
 */
public class CalAutoCreatePayrollTaskPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Operate key of the save action; beforeDoOperation validates it and afterDoOperation performs
     * the actual task creation.
     */
    private static final String OP_SAVE = "donothing_ok";
    /**
     * Handled as an operate key in beforeDoOperation, where unsaved changes trigger a
     * leave-without-saving confirmation.
     */
    private static final String BTN_CLOSE = "donothing_close";
    private static final String BTN_OK = "btnok";

    /**
     * Permission item passed to the data-rule lookup for the payroll group picker; the scheme
     * picker's permissionId parameter and the save-time permission check repeat the same literal
     * inline.
     */
    private static final String HRQXX0182 = "2B+P=Q5GPS2Z";// "薪资核算任务"权限项

    private static Log log = LogFactory.getLog(CalAutoCreatePayrollTaskPlugin.class);

    /**
     * 没有父页面时不允许打开
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The form is cancelled when there is no parent page id. Later code relies on
        // getParentView() to close, refresh or notify the parent and to show progress there.
        if (formShowParameter == null || formShowParameter.getParentPageId() == null) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
        // 增加字段的F7事件监听
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this, "payrollgroup",
            "payrollscene", "period");
    }

    @Override
    public void createNewData(BizDataEventArgs args) {
        // 新建时先禁用薪资方案和期间
        this.getView().setEnable(false, "payrollscene", "period");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        this.setDefaultTracker();
        this.setTrackerFilter();
        // Resets the dirty flag so the default tracker is not reported as a user edit by the close
        // check. The payroll group set below for the platform case comes after this reset, so it
        // does count as a change.
        this.getModel().setDataChanged(false);
        String calPlatform = (String)this.getView().getFormShowParameter().getCustomParam("calplatformflag");

        // A non-empty calplatformflag custom parameter means the grandparent view holds a data
        // entity whose payroll group is copied in, and the scheme field is enabled right away.
        if (!StringUtils.isEmpty(calPlatform)) {
            IFormView parent = (IFormView)this.getView().getParentView().getParentView();
            if (parent != null) {
                DynamicObject params = parent.getModel().getDataEntity();
                this.getModel().setValue("payrollgroup", params.getLong("payrollgroup.id"));
                this.getView().setEnable(true, "payrollscene");
            }
        }
        // 初始化 retro字段的可见性
        initRetro();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSets = args.getChangeSet();
        // An empty change set exits before the property name is read, so none of the cascades
        // below run.
        if (SWCArrayUtils.isEmpty(changeSets)) {
            return;
        }
        String name = args.getProperty().getName();

        switch (name) {
            case "payrollgroup":// 变更薪资范围处理缺省值
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // getFieldPkId gives null when the group is cleared, which disables both scheme
                // and period and empties all fields that depend on the group.
                Long newPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject)changeSets[0].getNewValue());
                if (newPayRollGroupId == null) {
                    this.clearFields("payrollscene", "payrollscenev",
                        "payrollgroupv", "period", "calrulev");
                    this.getView().setEnable(false, "payrollscene");
                    this.getView().setEnable(false, "period");
                } else {
                    // Only a real switch to another group clears the scheme chain. Example: group
                    // A to B empties the scheme, its versions, period and rule version; A to A
                    // keeps them and only re-enables the scheme.
                    if (!newPayRollGroupId
                            .equals(payRollTaskService.getFieldPkId((DynamicObject)changeSets[0].getOldValue()))) {
                        this.clearFields("payrollscene", "payrollscenev",
                            "payrollgroupv", "period", "calrulev");
                        this.getView().setEnable(true, "payrollscene");
                    } else {
                        this.getView().setEnable(true, "payrollscene");
                    }
                }
                // 变更薪资范围, retro字段处理
                changeRetro();
                break;
            case "tasktype":
                // Task type "0" turns automatic person adding on; any other value, null included,
                // turns it off.
                this.adjustAutoAddPersonSwitch((String)changeSets[0].getNewValue());
                break;
            case "payrollscenev":// 变更薪资方案版本，清空计算周期，计算规则版本与缺省值
                this.adjustCalRuleAndPeriod((DynamicObject)changeSets[0].getNewValue());
                // 变更薪资方案版本，retro字段处理
                changeRetro();
                break;
            case "period":// 变更计算周期，自动更新计算规则版本
                // Derives the rule version and default task name from the new period's end date,
                // and may clear the period again if no valid version exists.
                this.adjustCalRuleVersion((DynamicObject)changeSets[0].getNewValue());
                // 变更计算周期，retro字段处理
                DynamicObject entity = getModel().getDataEntity();
                Boolean enable = entity.getBoolean("isenableretro");
                // The retro date depends on the period's start date, so it is only recomputed here
                // while retro is already switched on.
                if (enable) {
                    changeRetro();
                }
                break;
            // 变更启用回溯，retro字段处理
            case "isenableretro":
                // 根据启用回溯（isenableretro）的布尔值，判断回溯类型、回溯日期控件是否可见
                Boolean isEnableRetro = (Boolean)changeSets[0].getNewValue();

                if (isEnableRetro) {
                    this.getView().setVisible(true, "retrodate", "retrotasktype");
                    // changeRetro re-applies the version-level rules: it fills the retro task type
                    // and date, or forces retro back off when the group or scheme version does not
                    // allow it.
                    changeRetro();
                } else {
                    this.getView().setVisible(false, "retrodate", "retrotasktype");
                    // Turning retro off empties both retro fields so no hidden value is saved with
                    // the task.
                    getModel().setValue("retrodate", null);
                    getModel().setValue("retrotasktype", null);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 发薪设置变化导致的计算周期与计算规则版本的自动修改
     * 
     * @param paySceneVDyObj 新的薪资方案版本
     */
    private void adjustCalRuleAndPeriod(DynamicObject paySceneVDyObj) {
        // A chosen scheme version invalidates the old period and rule version, since the period
        // must be re-picked for the new version.
        if (!SWCObjectUtils.isEmpty(paySceneVDyObj)) {
            this.clearFields("period", "calrulev");
            this.getView().setEnable(true, "period");
        } else {
            // payrollscenev没有数值，则全部置空period与calrulev
            this.clearFields("payrollgroupv", "payrollscene", "period",
                "calrulev", "callistviewv");
            this.getView().setEnable(false, "period");
        }
    }

    /**
     * 由计算周期的结束时间自动选定计算规则版本，当期间为空或在有效期内找不到版本时，会清空calrulev与period
     * 
     * @param periodDyObj 新的计算周期
     */
    private void adjustCalRuleVersion(DynamicObject periodDyObj) {
        // An id of 0 is treated as an empty period; this also covers a period cleared by the
        // cascade above.
        if (periodDyObj == null || periodDyObj.getLong("id") == 0) {
            this.clearFields("calrulev", "period");
            return;
        }
        DynamicObject payRollSceneVDyObj =
            getModel().getDataEntity().getDynamicObject("payrollscenev");
        if (payRollSceneVDyObj == null) {
            this.clearFields("calrulev", "period");
            return;
        }
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        Date endDate = periodDyObj.getDate("enddate");
        Long calListRuleID;
        // 算薪清单的版本校验
        if ((calListRuleID = payRollSceneVDyObj.getLong("callistrule.id")) != 0L) {
            String errMsg = payRollTaskService.checkCalListRuleV(calListRuleID, endDate);
            if (errMsg != null) {
                this.getView().showErrorNotification(errMsg);
                this.clearFields("calrulev", "period");
                return;
            }
        }
        Long calRuleId;
        DynamicObject[] calRuleVersionArr;
        Long calRuleVId;
        // Four conditions must all hold: the scheme version has a rule (non-zero id), the helper
        // returns a non-empty version array for the period end date, and its first element has a
        // non-zero id. That first element becomes calrulev.
        if ((calRuleId = payRollSceneVDyObj.getLong("calrule.id")) != 0L
            && (calRuleVersionArr = PayrollTaskHelper.queryCalRuleVersionArr(calRuleId, endDate)) != null
            && calRuleVersionArr.length != 0
            && (calRuleVId = calRuleVersionArr[0].getLong("id")) != 0L) {
            IDataModel model = getModel();
            model.setValue("calrulev", calRuleVId);
            String defaultPayRollTaskName =
                payRollTaskService.getCalPayRollTaskDefaultName(getModel().getDataEntity());
            if (defaultPayRollTaskName.length() > 0) {
                getModel().setValue("name", defaultPayRollTaskName);
            } else {
                getModel().setValue("name", null);
            }
            // The group version is also checked against the period end date, and the service
            // reports through the view.
            payRollTaskService.verifyPayrollGrpV(this.getView(), endDate);
            return;
        }
        // Reached when any of the four conditions fails, for example a rule whose only version
        // starts after the period end. The tip is shown and the period is cleared.
        this.getView()
            .showTipNotification(ResManager.loadKDString(
                "计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。",
                "CalAutoCreatePayrollTaskPlugin_0", "swc-hsas-formplugin", new Object[0]));
        this.clearFields("calrulev", "period");
    }

    /**
     * 根据任务类型调整快速创建计算流程任务时人员增加的界面显示
     * 
     * @param newValue 新的任务类型
     */
    private void adjustAutoAddPersonSwitch(String newValue) {
        Boolean isCommonSwitch = "0".equals(newValue);
        // Reads the dirty-tracking entity and writes only when the value actually differs, so
        // picking the same kind of task type again does not mark the form changed.
        boolean preAutoAddPerson = getModel().getDataEntity(true).getBoolean("isautoaddperson");
        if (!(isCommonSwitch.equals(preAutoAddPerson))) {
            getModel().setValue("isautoaddperson", isCommonSwitch);
        }
        // The control is refreshed even when nothing was written.
        getView().updateView("isautoaddperson");
    }

    private void setDefaultTracker() {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // The tracker field holds a collection, so the single default tracker is wrapped in a new
        // collection before it is set.
        collection.add(PayRollTaskHelper.queryDefaultTracker());
        getModel().setValue("tracker", collection);
    }

    /**
     * 只允许选择启用的任务跟踪人员
     */
    private void setTrackerFilter() {
        // Limits the tracker picker to rows whose enable field is "1".
        QFilter qFilter = new QFilter("enable", "=", "1");
        BasedataEdit trackerF7 =
            (BasedataEdit)this.getControl("tracker");
        trackerF7.setQFilter(qFilter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        switch (fieldKey) {
            case "payrollgroup":
                // The data-rule filter and the org filter are added to the picker's own filter
                // list in place, so they narrow the list that is about to open.
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                QFilter dataRuleForBdPropFilter =
                    SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                        "hsas_calpayrolltask", "payrollgroup", HRQXX0182);
                if (dataRuleForBdPropFilter != null) {
                    qFilters.add(dataRuleForBdPropFilter);
                }
                PayRollTaskService.setOrgAuthorFilter(qFilters);
                break;
            case "payrollscene":// 选择薪资方案
                // The standard scheme picker is always cancelled. A custom list of the group's
                // schemes, valid as of today's date with no time part, is opened instead.
                event.setCancel(true);
                DynamicObject payRollGrpDyObj = (DynamicObject)this.getModel().getValue("payrollgroup");
                long payRollGrpId;
                // Without a group id there is nothing to list, so the scheme field is disabled and
                // emptied instead of opening a picker.
                if (payRollGrpDyObj == null || (payRollGrpId = payRollGrpDyObj.getLong("id")) == 0) {
                    this.getView().setEnable(false, "payrollscene");
                    this.getModel().setValue("payrollscene", null);
                    return;
                }
                ListShowParameter showParameter =
                    PayRollTaskService.createInstance().getPayRollGroupEntityInfoShowParameter(payRollGrpId,
                        SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                // 增加自定义参数permissionId
                showParameter.setCustomParam("permissionId", "2B+P=Q5GPS2Z");
                // The action id here is the key closedCallBack switches on to handle the selected
                // scheme row.
                showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // An empty return (the dialog closed without a selection) leaves the form unchanged and
        // skips the retro refresh.
        if (SWCObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "hsas_payrollgrpschis":
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnDataObj;
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // Only the first selected row is used. The service returns either a list of error
                // messages or a map of field ids.
                Object result = PayRollTaskService.checkAndGetPayRollGroupInfo((Long)returnDataList.get(0).getPrimaryKeyValue());
                if (result instanceof List) {
                    for (String errMsg : (List<String>)result) {
                        this.getView().showErrorNotification(errMsg);
                    }
                } else if (result instanceof Map) {
                    Map<String, Long> resultMap = (Map<String, Long>)result;
                    // 校验计算周期类型
                    boolean isInValid = payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                    // An invalid period type returns early, before any scheme field is written and
                    // before changeRetro runs.
                    if(isInValid) {
                        return;
                    }
                    // The map also carries periodtype, which is used only for the check above.
                    // Only these four keys are copied into the form.
                    List<String> needStoreFieldArr =
                        Arrays.asList("payrollscene", "payrollscenev",
                            "payrollgroupv", "callistviewv");
                    for (Map.Entry<String, Long> entry : resultMap.entrySet()) {
                        if (needStoreFieldArr.contains(entry.getKey())) {
                            this.getModel().setValue(entry.getKey(), entry.getValue());
                        }
                    }
                    this.getView().updateView();
                }
                // 选择薪资方案，retro字段处理
                changeRetro();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case OP_SAVE:
                // 名称已存在时取消保存并校验必录字段
                String taskName = this.getModel().getDataEntity().getString("name");
                // A name already in use cancels the save. The must-input check then decides which
                // field tip and message to show.
                if (taskName != null && PayRollTaskHelper.queryCount(taskName) > 0) {
                    args.setCancel(true);
                    Map<String, Object> resultMap = PayRollTaskService.checkFieldsMustInput(taskName);
                    if (!resultMap.isEmpty()) {
                        this.getView().showFieldTip((FieldTip)resultMap.get("FieldTip"));
                        this.getView().showTipNotification((String)resultMap.get("errMsg"));
                        break;
                    }
                }
                // A true result from this helper means the data or function permission check
                // failed on the parent view, so the save is cancelled.
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView().getParentView(), true)) {// 校验数据权限与功能权限
                    args.setCancel(true);
                    return;
                }
                boolean hasViewPermssion = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calpayrolltask", "2B+P=Q5GPS2Z");
                if (!hasViewPermssion) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无薪资核算任务的快速创建权限。",
                        "CalAutoCreatePayrollTaskPlugin_7", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The confirmation kind depends on the entity id and whether the task type is "0".
                // When confirmBeforeSave returns true, a dialog is pending; its answer reaches
                // confirmCallBack, which hands it back to TaskConfirmEnum.
                TaskConfirmEnum taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(),
                    "0".equals(this.getModel().getValue("tasktype")));
                // 二次确认
                if (taskConfirmEnum != null && taskConfirmEnum.confirmBeforeSave(this)) {
                    args.setCancel(true);
                    break;
                }
                DynamicObject srcTaskInfoDyObj = getModel().getDataEntity();
                DynamicObject payrollSceneVInfo =
                    srcTaskInfoDyObj.getDynamicObject("payrollscenev");
                // Only scheme versions with isenableatt need an attendance date range. It is
                // derived from the chosen period and the version's period type, and an empty
                // result blocks the save.
                if (payrollSceneVInfo != null && payrollSceneVInfo.getBoolean("isenableatt")) {
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject calPeriodObj =
                        payRollTaskService.getAttDateRange(payrollSceneVInfo,
                            srcTaskInfoDyObj.getDynamicObject("period"),
                            payrollSceneVInfo.getDynamicObject("periodtype"));
                    if (SWCObjectUtils.isEmpty(calPeriodObj)) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。",
                                "CalAutoCreatePayrollTaskPlugin_8", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            case BTN_CLOSE:
                ConfirmCallBackListener listener = new ConfirmCallBackListener("continue_close", this);
                IDataModel dataModel = getModel();
                String changeDesc = null;
                // 需要显示变更标记的字段
                List<String> allNeedShowFieldBorderList =
                    Arrays.asList("name", "tasktype", "payrollgroup",
                        "payrollscene", "period", "isautoaddperson",
                        "tracker", "description");
                // 做保留左右值的操作
                BizChangedHelper.operateBizChangedSet(dataModel.getDataEntity(true), allNeedShowFieldBorderList,
                    BizChangedHelper.OperateEnum.RETAIN);
                // The change description is only requested when the model is dirty. A form holding
                // just the defaults from afterCreateNewData closes without asking.
                if (dataModel.getDataChanged()) {
                    changeDesc = dataModel.getChangeDesc();
                }
                if (SWCStringUtils.isNotEmpty(changeDesc)) {
                    // 支持\r\n换行，手动添加转义字符
                    String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                        "CalAutoCreatePayrollTaskPlugin_2", "swc-hsas-formplugin", new Object[0]) + "\r\n"
                        + ResManager.loadKDString("请保存，否则将丢失这些更改。", "CalAutoCreatePayrollTaskPlugin_3",
                            "swc-hsas-formplugin", new Object[0]);
                    // The regex matches a literal backslash-r-backslash-n sequence inside the
                    // loaded text and turns it into a real line break.
                    msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
                    this.getView().showConfirm(msg, changeDesc,
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save, listener);
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (formOperate.getOperateKey()) {
            case OP_SAVE:
                // Task creation runs only after the save operation itself has finished, and only
                // for OP_SAVE.
                this.updatePayrollTask(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the Yes result is acted on. The continue_close id comes from the close
        // confirmation; any other id belongs to a save confirmation raised through
        // TaskConfirmEnum.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if ("continue_close".equals(messageBoxClosedEvent.getCallBackId())) {
                getView().close();
                // 关闭父页面
                this.getView().getParentView().close();
            } else {
                TaskConfirmEnum.confirmCallBack(this, messageBoxClosedEvent.getCallBackId());
            }
        }
    }

    /**
     * Sets the starting retro state for a new form. Visibility and must-input follow
     * isenableretro, and the switch is disabled unless both group and scheme versions allow retro.
     */
    private void initRetro() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Boolean isEnableRetro = dataEntity.getBoolean("isenableretro");
        FieldEdit retroTaskType = (FieldEdit)this.getControl("retrotasktype");
        FieldEdit retroDate = (FieldEdit)this.getControl("retrodate");
        if (isEnableRetro) {
            this.getView().setVisible(true, "retrodate", "retrotasktype");
            retroTaskType.setMustInput(true);
            retroDate.setMustInput(true);
        } else {
            this.getView().setVisible(false, "retrodate", "retrotasktype");
            retroTaskType.setMustInput(false);
            retroDate.setMustInput(false);
        }

        // 校验薪资范围、方案是否可回溯：true 表示可回溯，false 表示不可回溯。
        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");
        if (!grpRetro || !sceneRetro) {
            this.getView().setEnable(Boolean.FALSE, "isenableretro");
        }

    }

    /**
     * Recomputes every retro field from the current group version, scheme version and period. It
     * is called after each step of the cascade and after a scheme is selected.
     */
    private void changeRetro() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 校验薪资范围、方案是否可回溯：true 表示可回溯，false 表示不可回溯。
        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");

        String retroMethod = dataEntity.getString("payrollgroupv.retrodatemethod");
        Date grpRetroDate = dataEntity.getDate("payrollgroupv.retrodate");
        String retroTaskType = dataEntity.getString("payrollscenev.retrotasktype");

        Integer prePeriodCount = dataEntity.getInt("payrollgroupv.preperiodcount");
        FieldEdit retroTaskTypeEdit = (FieldEdit)this.getControl("retrotasktype");
        FieldEdit retroDateEdit = (FieldEdit)this.getControl("retrodate");
        // Retro is switched on automatically whenever both versions allow it, even if the user had
        // turned it off before. The retro task type is always taken from the scheme version.
        if (grpRetro && sceneRetro) {
            retroTaskTypeEdit.setMustInput(true);
            retroDateEdit.setMustInput(true);

            this.getView().setEnable(Boolean.TRUE, "isenableretro");
            this.getModel().setValue("isenableretro", Boolean.TRUE);
            this.getView().updateView("isenableretro");

            this.getView().setVisible(true, "retrodate", "retrotasktype");
            this.getModel().setValue("retrotasktype", retroTaskType);
            this.getView().updateView("retrotasktype");

            // Method "1" copies the group version's retrodate. Method "2" computes it from the
            // period type, the period's start date and the group version's preperiodcount. Any
            // other method leaves retrodate as it is.
            if (SWCStringUtils.equals("1", retroMethod)) {
                this.getModel().setValue("retrodate", grpRetroDate);
            } else if (SWCStringUtils.equals("2", retroMethod)) {
                Long periodType = dataEntity.getLong("period.periodtypeid");
                Date curPeriodDate = dataEntity.getDate("period.startdate");
                if (curPeriodDate != null) {
                    RetroCalService retroCalService = new RetroCalService();
                    Date retroDate = null;
                    // A failing calculation is logged and the retro date becomes null, so the user
                    // sees an empty required field rather than an error.
                    try {
                        retroDate = retroCalService.assembleRetroDate(periodType, curPeriodDate, prePeriodCount);
                    } catch (Exception exception) {
                        log.error("assembleRetroDate error", exception);
                    }
                    this.getModel().setValue("retrodate", retroDate);
                } else {
                    this.getModel().setValue("retrodate", null);
                }
            }
            this.getView().updateView("retrodate");

        } else {
            retroTaskTypeEdit.setMustInput(false);
            retroDateEdit.setMustInput(false);
            this.getModel().setValue("isenableretro", Boolean.FALSE);

            this.getModel().setValue("retrodate", null);
            this.getModel().setValue("retrotasktype", null);
            this.getView().setEnable(Boolean.FALSE, "isenableretro");
            this.getView().setVisible(Boolean.FALSE, "retrodate", "retrotasktype");
        }
    }

    /**
     * 更新薪资核算任务信息
     * 
     * @param args 操作结果事件参数
     */
    private void updatePayrollTask(AfterDoOperationEventArgs args) {
        ResManager.loadKDString("保存", "CalAutoCreatePayrollTaskPlugin_4", "swc-hsas-formplugin",
            new Object[0]);
        String constantKey;
        // A failed save only writes a "save failed" operation log and stops; no task is created.
        if (!args.getOperationResult().isSuccess()) {
            MultiLangEnumBridge opDescBridge =
                new MultiLangEnumBridge("保存失败。", "CalAutoCreatePayrollTaskPlugin_6", "swc-hsas-formplugin");
            MultiLangEnumBridge opNameBridge =
                new MultiLangEnumBridge("保存", "CalAutoCreatePayrollTaskPlugin_4", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), OP_SAVE, opNameBridge, null, opDescBridge, null);
            return;
        }
        DynamicObject srcTaskInfoDyObj = this.getModel().getDataEntity();
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        Map<String, String> resultMap = null;
        try {
            // The service creates the task from the form's data entity and returns a string map
            // carrying the id, the name or an error mark.
            resultMap = payRollTaskService.addPayrollTask(getModel().getDataEntity());
        } catch (Exception exception) {
            log.error("CalAutoCreatePayrollTaskPlugin.updatePayrollTask: ", exception);
            // Coding-rule exceptions become an error notification on this form; any other
            // exception is rethrown after logging.
            if ((constantKey = CodeRuleHelper.getCodeRuleExceptionInfo(exception)) != null) {
                this.getView().showErrorNotification(constantKey);
                return;
            }
            throw exception;
        }
        // 保存校验失败时按错误字段刷新界面
        if (resultMap.get("isSaveErrorMark") != null) {
            updateViewByOpMark(resultMap);
            return;
        }
        // 刷新或通知父页面
        IFormView parentView = this.getView().getParentView();
        String calPlatform = (String)this.getView().getFormShowParameter().getCustomParam("calplatformflag");
        if (parentView != null) {
            // In platform mode the parent only gets data back when no persons will be added
            // automatically. Otherwise the parent list is refreshed and the form action is pushed
            // to it.
            if (!StringUtils.isEmpty(calPlatform)) {
                if (!srcTaskInfoDyObj.getBoolean("isautoaddperson")) {
                    this.getView().returnDataToParent("calplatformflag");
                }
            } else {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
        this.getView().close();
        // The new task id comes back as a string in the result map and is parsed here.
        Long taskId = Long.valueOf(resultMap.get("id"));
        // 自动添加人员前先校验规则版本
        if (srcTaskInfoDyObj.getBoolean("isautoaddperson")
            && CalPersonListHelper.validateRuleVersion(taskId, this.getView().getParentView(), true)) {
            String taskName = resultMap.get("name");
            String errorCode = payRollTaskService.autoAddCalPerson(taskId);
            if (SWCStringUtils.isNotEmpty(errorCode)) {
                this.getView().getParentView().showErrorNotification(errorCode);
            } else {
                CalPersonHelper.showAddPersonProgress(taskId, taskName, this.getView().getParentView(), true, false);
            }
        }
        // Pushes the pending form actions, including the notifications above, to the parent view.
        this.getView().sendFormAction(this.getView().getParentView());
        MultiLangEnumBridge opDescBridge =
            new MultiLangEnumBridge("保存成功。", "CalAutoCreatePayrollTaskPlugin_5", "swc-hsas-formplugin");
        MultiLangEnumBridge opNameBridge =
            new MultiLangEnumBridge("保存", "CalAutoCreatePayrollTaskPlugin_4", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), OP_SAVE, opNameBridge, null, opDescBridge, null);
    }

    /**
     * 显示保存失败时的界面变化及错误提示
     * 
     * @param resultMap 保存失败返回的结果Map
     */
    private void updateViewByOpMark(Map<String, String> resultMap) {
        String errMark = resultMap.get("isSaveErrorMark");
        String errField = resultMap.get("SaveErrorField");
        // Both the error mark and the error field must be present; otherwise nothing is reset and
        // no message is shown.
        if (SWCStringUtils.isEmpty(errMark) || SWCStringUtils.isEmpty(errField)) {
            return;
        }
        // 根据不同的字段做不同的界面呈现
        switch (errMark) {
            case "payrollgroup":
                this.clearFields("payrollgroup", "payrollgroupv",
                    "payrollscene", "payrollscenev", "period",
                    "calrulev", "callistviewv");
                this.getView().setEnable(false, "payrollscene");
                this.getView().setEnable(false, "period");
                break;
            case "payrollscene":
                this.clearFields("payrollgroupv", "payrollscene", "payrollscenev",
                    "period", "calrulev", "callistviewv");
                this.getView().setEnable(false, "period");
                break;
            case "period":
            case "calrulev":
                this.clearFields("calrulev", "period");
                break;
            default:
                break;
        }
        // 错误提示
        Map<String, String> fieldErrMsgWhenSaveMap = PayRollTaskService.getFieldErrMsgWhenSaveMap(true);
        String errMsg = fieldErrMsgWhenSaveMap.get(errField);
        if (!SWCStringUtils.isEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
        }
        this.getView().updateView();
    }

    /**
     * Each field is set to null in the given order, one call per field.
     */
    private void clearFields(String... fieldNames) {
        for (String fieldName : fieldNames) {
            this.getModel().setValue(fieldName, null);
        }
    }

}
