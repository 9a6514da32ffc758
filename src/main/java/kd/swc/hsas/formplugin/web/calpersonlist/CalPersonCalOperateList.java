/*
 * Calculates and cancels the calculation of a payroll task's persons from the person list: the
 * selected persons, or all of them when none is selected, after the checks of AbstractCalPersonList.
 * Calculation opens the calculation-mode dialog (hsas_calmodeconfirm) with the per-state counts
 * when every chosen person can be calculated, otherwise the calculation confirm (hsas_calconfirm)
 * with the counts of what can and cannot be calculated; that dialog starts without the base checks,
 * so the licence certificate is checked before it opens. Cancel calculation opens the confirm in its
 * rollback form and rolls the persons back when it returns. viewcalresult opens the engine result
 * page with the task parameters this list carries.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算名单：计算、撤销计算、查看薪酬引擎结果
 */
public class CalPersonCalOperateList extends AbstractCalPersonList {

    /** 计算方式确认弹窗 */
    private static final String FORM_CAL_MODE_CONFIRM = "hsas_calmodeconfirm";

    /** 计算确认弹窗（isCancel 时为计算回滚确认） */
    private static final String FORM_CAL_CONFIRM = "hsas_calconfirm";

    /** 计算回滚：回滚的操作标识，也是回滚确认关闭的回调标识 */
    private static final String CANCEL_CAL = "cancelcal";

    /** 查看薪酬引擎结果 */
    private static final String OP_VIEW_CAL_RESULT = "donothing_viewcalresult";

    /** 核算状态 -> 计算方式字段，与 CalHelper.startCal 参与计算的状态一致；除未计算外的状态可以计算回滚 */
    private static final Map<String, String> CAL_MODE_FIELDS = new HashMap<>(16);

    static {
        // Three states each get their own field, and the loop below folds five error states into
        // errorstate, so the mode dialog counts them together. States missing from this map are
        // neither calculated nor rolled back by this list.
        CAL_MODE_FIELDS.put(CalStateEnum.UNCAL.getCode(), "uncalstate");
        CAL_MODE_FIELDS.put(CalStateEnum.PRECAL_CALED.getCode(), "partialcaledstate");
        CAL_MODE_FIELDS.put(CalStateEnum.CALED.getCode(), "caledstate");
        for (CalStateEnum errorState : new CalStateEnum[] {CalStateEnum.PRECAL_ERROR, CalStateEnum.CAL_ERROR, CalStateEnum.PUSHTAX_ERROR,
            CalStateEnum.TAXCAL_ERROR, CalStateEnum.PULLTAX_ERROR}) {
            CAL_MODE_FIELDS.put(errorState.getCode(), "errorstate");
        }
    }

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        return Arrays.asList(CalPersonOperationEnum.OP_CAL, CalPersonOperationEnum.CANCEL_CAL);
    }

    /**
     * 未选人员时对任务全部核算人员操作。
     */
    @Override
    protected boolean isSelectData() {
        return false;
    }

    @Override
    protected boolean isCanSelectData() {
        return true;
    }

    /**
     * 按核算状态统计所选人员，只留下可计算（可回滚）的人员，打开对应的确认弹窗。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // A task without a person list counts as an empty selection, so every count below starts
        // at 0.
        List<Long> selectIds = calPayRollTask.getCalPersons() == null ? new ArrayList<>(0) : calPayRollTask.getCalPersons();
        boolean isCancel = CalPersonOperationEnum.CANCEL_CAL == calPersonOperationEnum;
        List<Long> canOperationIds = new ArrayList<>(selectIds.size());
        Set<Long> salaryFileIds = new HashSet<>(16);
        Map<String, Integer> calModeCounts = new HashMap<>(4);
        // The selected persons are read again from hsas_calperson to get their current state; a
        // selected id with no row is never counted as operable.
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id,calstatus,salaryfile",
            new QFilter("id", "in", selectIds).toArray())) {
            String calStatus = calPerson.getString("calstatus");
            // A person is operable when its state is in CAL_MODE_FIELDS; for a cancel, UNCAL is
            // excluded as well, since such a person has nothing to roll back.
            if (CAL_MODE_FIELDS.containsKey(calStatus) && !(isCancel && CalStateEnum.UNCAL.getCode().equals(calStatus))) {
                canOperationIds.add(calPerson.getLong("id"));
                salaryFileIds.add(calPerson.getLong("salaryfile"));
                calModeCounts.merge(CAL_MODE_FIELDS.get(calStatus), 1, Integer::sum);
            }
        }
        // The task now keeps only the operable persons, so the later calculation or rollback acts
        // on exactly these ids.
        calPayRollTask.setCalPersons(canOperationIds);
        // Everything selected that is not operable, including ids without a row. For example, 10
        // selected with 7 operable gives failCount 3, and a calculation then goes through the full
        // confirm rather than the mode dialog.
        int failCount = selectIds.size() - canOperationIds.size();
        int salaryItemCount = getSalaryItemCount(calPayRollTask.getCalPayRollTaskId());
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        FormShowParameter parameter;
        if (isCancel) {
            // A rollback always uses the full confirm, even when failCount is 0, and that dialog
            // closes with the cancelcal action id.
            parameter = CalPayRollTaskCalHelper.getModalFormShowParameter(FORM_CAL_CONFIRM);
            parameter.setCustomParam("isCancel", String.valueOf(true));
            parameter.setCustomParam("personCount", String.valueOf(canOperationIds.size()));
            parameter.setCustomParam("salaryFileCount", String.valueOf(salaryFileIds.size()));
            parameter.setCustomParam("salaryItemCount", salaryItemCount);
            parameter.setCustomParam("cancelCalCount", String.valueOf(canOperationIds.size()));
            parameter.setCustomParam("failCount", String.valueOf(failCount));
            parameter.setCloseCallBack(new CloseCallBack(this, CANCEL_CAL));
        } else if (failCount > 0) {
            // 计算确认的“开始计算”不经过证书校验，打开前先校验
            Map<String, Object> result = CalHelper.checkCert(canOperationIds, Collections.singletonList(calPayRollTask));
            // Prompts from the check are shown in every case; only a result whose success is
            // Boolean TRUE lets the dialog open. Otherwise the task is marked Cancel and no dialog
            // is shown.
            CalHelper.handlePrompts(result, getView());
            if (!Boolean.TRUE.equals(result.get("success"))) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                return;
            }
            // These counts go into the task's operation params rather than the dialog params;
            // totalCount is the whole selection, ids without a row included.
            operationParam.put("totalCount", String.valueOf(selectIds.size()));
            operationParam.put("unCalCount", String.valueOf(failCount));
            operationParam.put("calCount", String.valueOf(canOperationIds.size()));
            operationParam.put("salaryItemCount", String.valueOf(salaryItemCount));
            parameter = CalPayRollTaskCalHelper.getModalFormShowParameter(FORM_CAL_CONFIRM);
        } else {
            // Each of the four fields gets a value, 0 when no person had that state. For example,
            // 3 UNCAL, 2 CALED and 1 CAL_ERROR give uncalstate 3, partialcaledstate 0, errorstate
            // 1 and caledstate 2.
            for (String calModeField : new String[] {"uncalstate", "partialcaledstate", "errorstate", "caledstate"}) {
                operationParam.put(calModeField, String.valueOf(calModeCounts.getOrDefault(calModeField, 0)));
            }
            parameter = CalPayRollTaskCalHelper.getModalFormShowParameter(FORM_CAL_MODE_CONFIRM);
        }
        // Calculation dialogs close with their form id as the action id, which closedCallBack
        // matches; the rollback confirm already has cancelcal set above.
        if (parameter.getCloseCallBack() == null) {
            parameter.setCloseCallBack(new CloseCallBack(this, parameter.getFormId()));
        }
        parameter.setCustomParam("taskType", calPayRollTask.getTaskType());
        // The task is marked Confirm, not Cancel, whenever a dialog is about to open.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        // 弹窗打开时即从本页面缓存读取任务上下文
        getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        getView().showForm(parameter);
    }

    /**
     * 任务计算规则中的薪酬项目数。
     */
    private int getSalaryItemCount(Long calTaskId) {
        // Counts the calruleitementry rows of the task's rule version; a missing task or version
        // gives 0.
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("calrulev", calTaskId);
        DynamicObject calRuleVersion = calTask == null ? null : calTask.getDynamicObject("calrulev");
        return calRuleVersion == null ? 0 : calRuleVersion.getDynamicObjectCollection("calruleitementry").size();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (OP_VIEW_CAL_RESULT.equals(args.getOperateKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hsas_calresultdetail");
            // The result page gets every custom param this list was opened with, and those params
            // carry the task parameters.
            parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }

    /**
     * 确认弹窗、计算校验等待页关闭后：计算回滚确认返回时回滚所选人员；未执行即关闭或没有发起计算时释放任务锁；刷新名单。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Any other callback is left to the base class.
        if (!CANCEL_CAL.equals(actionId) && !FORM_CAL_MODE_CONFIRM.equals(actionId) && !FORM_CAL_CONFIRM.equals(actionId)
            && !CalPayRollTaskCalHelper.FORM_CAL_CHECK_WAIT.equals(actionId)) {
            return;
        }
        // Only a confirmed rollback returns data. Closing the rollback confirm without data falls
        // through to afterCalClosed, as the calculation dialogs do, and its result decides whether
        // the lock is released.
        if (CANCEL_CAL.equals(actionId) && event.getReturnData() != null) {
            // 计算回滚确认只做校验，回滚在此执行
            cancelCal();
        } else if (CalPayRollTaskCalHelper.afterCalClosed(this, getView(), event)) {
            releaseDistributedLock();
        }
        // Refresh runs for every handled callback, whether confirmed or not, so the list shows the
        // current states.
        getView().invokeOperation("refresh");
    }

    /**
     * 计算回滚：所选可回滚的核算人员恢复为未计算（回滚后释放任务锁）。
     */
    private void cancelCal() {
        // The rollback acts on the first valid task in the context and on the persons that
        // beforeDoOperation left on it.
        CalPayRollTask calPayRollTask = getCalPayRollTaskContext().getValidDatas().get(0);
        try {
            new CalRollBackService(calPayRollTask.getCalPayRollTaskId(), calPayRollTask.getCalPersons())
                .calRollBack(CANCEL_CAL, CalRequestHelper.getBatchNum());
        } catch (KDBizException e) {
            // Only KDBizException is caught here, where the lock is released and the message
            // shown; other exceptions propagate.
            releaseDistributedLock();
            getView().showErrorNotification(e.getMessage());
        }
    }
}
