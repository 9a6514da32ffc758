/*
 * Audits and unaudits payroll calculation tasks from the guide list by overriding the hooks of
 * AbstractCalPayRollTaskList. Unaudit always asks for confirmation first. Audit first checks
 * whether the task and user are mutually exclusive. For type "0" tasks it then finds persons whose
 * calculation records changed and collects them per task, serialized to Base64 in the page cache
 * under "retro_person". Once every selected task has been checked and at least one person was
 * found, a prompt lists their file numbers. In confirmCallBack, Yes creates retro events for those
 * persons and re-invokes audit. Any other answer removes those persons from each valid task,
 * re-invokes audit if anyone is left, and otherwise releases the distributed lock. After
 * "donothing_audit" the cache entry is removed.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪资核算结果与发放明细引导页  审核/反审核 <br>
 *
 */
public class CalPayrollTaskAuditList extends AbstractCalPayRollTaskList{

    private static final Log logger = LogFactory.getLog(CalPayrollTaskAuditList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_AUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_UNAUDIT);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                    "hsas_calperson", calPersonOperationEnum.getPermission());
            default:
                    return true;
        }
    }

    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
                getPageCache().put("invokeOperation", "true");
                doOperation();
                break;
        default:
            break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After "donothing_audit" the accumulated retro persons are removed, so the next audit
        // starts with an empty map. Other keys change nothing.
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_audit":
                // 审核后删除回溯数据
                getPageCache().remove("retro_person");
                break;
        }
    }

    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        RetroCalService retroCalService = new RetroCalService();

        switch (calPersonOperationEnum) {
            case OP_AUDIT:
                String mutexMsg = CalResultCoverHelper.checkTaskAndUserIsMutex(calPayRollTask.getCalPayRollTaskId(),
                    RequestContext.get().getCurrUserId(), CalPersonOperationEnum.OP_AUDIT);
                // A non-empty mutex message cancels the task with that message and skips the retro
                // check; the first task that reaches that check stores it below with no persons.
                if(SWCStringUtils.isNotEmpty(mutexMsg)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(mutexMsg);
                    return;
                }
                String taskType = calPayRollTask.getTaskType();
                // Only task type "0" gets the retro check; other types are stored with no
                // persons.
                boolean skipRetro = !SWCStringUtils.equals("0", taskType);
                // 未选中数据时不处理
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                if (SWCListUtils.isEmpty(listSelectedData)){
                    return;
                }

                // 检测本次被操作的核算任务中有没有计算记录发生变化的人员
                List<Long> taskIdList = listSelectedData.stream()
                    .map(single -> (Long)single.getPrimaryKeyValue()).collect(Collectors.toList());
                // Gets this task's persons, then maps those whose calculation record changed to
                // their file number.
                Map<Long, String> fileNumberPersonMap = new HashMap<>(16);
                if (!skipRetro) {
                    Map<Long, List<Long>> taskPersonMap = retroCalService.getTaskPersonMap(taskIdList);
                    List<Long> personIdList = taskPersonMap.get(calPayRollTask.getCalPayRollTaskId());
                    fileNumberPersonMap = retroCalService.
                        checkPersonHasCalRecordChange(calPayRollTask.getCalPayRollTaskId(), personIdList);
                }

                Map<Long, Map<Long, String>> noAuditTaskPerson;
                // Reads the map collected by earlier calls for the other selected tasks; it is
                // empty on the first one.
                String taskPersonStr = getPageCache().get("retro_person");

                if (SWCStringUtils.isEmpty(taskPersonStr)) {
                    noAuditTaskPerson = new HashMap<>(taskIdList.size());
                    // Tasks cancelled by the mutex check count as checked with no persons, so the
                    // prompt comes with the last task that is not cancelled, wherever they stand.
                    for (Long taskId : taskIdList) {
                        if (SWCStringUtils.isNotEmpty(CalResultCoverHelper.checkTaskAndUserIsMutex(taskId,
                            RequestContext.get().getCurrUserId(), CalPersonOperationEnum.OP_AUDIT))) {
                            noAuditTaskPerson.put(taskId, new HashMap<>(0));
                        }
                    }
                } else {
                    noAuditTaskPerson = (Map<Long, Map<Long, String>>)SerializationUtils.deSerializeFromBase64(taskPersonStr);
                }
                // This task is stored even when its map is empty, so the map's size counts checked
                // tasks. Example: with 3 rows selected, the third call brings it to 3 entries.
                noAuditTaskPerson.put(calPayRollTask.getCalPayRollTaskId(),fileNumberPersonMap);
                // Flattens all tasks into one map keyed by person id, so a person found under two
                // tasks is listed once.
                Map<Long, String> personFileMap = new HashMap<>(16);
                for (Map.Entry<Long, Map<Long, String>> entry: noAuditTaskPerson.entrySet()) {
                    personFileMap.putAll(entry.getValue());
                }
                // Written back before any prompt, so confirmCallBack can read the full map.
                String taskPersons = SerializationUtils.serializeToBase64(noAuditTaskPerson);
                getPageCache().put("retro_person",taskPersons);

                // The prompt shows only after the last selected task is checked and at least one
                // person was found. Example: 3 tasks with 0, 2 and 0 changed persons prompt once,
                // listing 2 file numbers.
                if (noAuditTaskPerson.size() == taskIdList.size() && personFileMap.size() > 0){
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    // Only the Cancel and Yes buttons are relabelled; confirmCallBack continues
                    // the audit only on Yes.
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("取消", "CalPersonOperateList_14", "swc-hsas-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("继续审核", "CalPersonOperateList_15", "swc-hsas-formplugin"));

                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String title =ResManager.loadKDString("以下数据上次计算完成后调整过监听数据，需要重新计算，"
                                                + "是否需要继续审核？继续审核，将会自动生成回溯事件转到下期处理。", "CalPersonOperateList_16",
                        "swc-hsas-formplugin");
                    ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener(calPersonOperationEnum.getOperationKey());
                    // The joined file numbers become the prompt's detail text.
                    String fileNumberStr = String.join(",",personFileMap.values());
                    getView().showConfirm(title, fileNumberStr, options, ConfirmTypes.Save,confirmCallBacks,
                        btnNameMaps);
                    // Confirm holds this task until the user answers.
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);

                }
                break;
            case OP_UNAUDIT:
                // 添加二次确认弹框
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
            default:
                break;
        }
    }
    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        getView().showConfirm(
                ResManager.loadKDString("反审核时，会删除生成的发放明细和分摊明细，同时废弃掉报盘失效、已解薪、银行卡变更中的发放明细，是否确认?", "HSASCalTableList_118",
                        "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(calPersonOperationEnum.getOperationKey()));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base callback runs first; ids that do not map to an operation end here.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        CalPersonOperationEnum calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(callBackId);
        if (calPersonOperationEnum == null) {
            return;
        }
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
                // Yes creates retro events for the person ids under each task in "retro_person",
                // then re-invokes audit with CallBackInvoke set to "true". The cache entry is
                // removed later by afterDoOperation.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                    String taskPersonStr = getPageCache().get("retro_person");
                    if (SWCStringUtils.isNotEmpty(taskPersonStr)) {
                        Map<Long, Map<Long, String>> noAuditTaskPerson =
                            (Map<Long, Map<Long, String>>)SerializationUtils.deSerializeFromBase64(taskPersonStr);
                        for (Map.Entry<Long, Map<Long, String>> taskPerson: noAuditTaskPerson.entrySet()
                            ) {
                            RetroCalService retroCalService = new RetroCalService();
                            retroCalService.createRetroEventForAudit(taskPerson.getValue().keySet(),
                                taskPerson.getKey());

                        }
                    }
                     OperateOption operateOption = OperateOption.create();
                     operateOption.setVariableValue("CallBackInvoke", "true");
                     getView().invokeOperation(CalPersonOperationEnum.OP_AUDIT.getOperationKey(), operateOption);
                }else {
                    // 保留数据
                    CalPayRollTaskContext taskContext = getCalPayRollTaskContext();
                    List<CalPayRollTask> validDatas = taskContext.getValidDatas();
                    List<Long> taskIdList = validDatas.stream().map(CalPayRollTask::getCalPayRollTaskId)
                        .collect(Collectors.toList());

                    // 重新查一遍
                    RetroCalService retroCalService = new RetroCalService();
                    // Person lists are fetched again for the context's valid tasks so that the
                    // flagged persons can be removed.
                    Map<Long, List<Long>> taskPersonMap = retroCalService.getTaskPersonMap(taskIdList);
                    String taskPersonStr = getPageCache().get("retro_person");
                    boolean hasData = false;
                    if (!SWCStringUtils.isEmpty(taskPersonStr)){
                        Map<Long, Map<Long, String>> noAuditTaskPersonMap =
                            (Map<Long, Map<Long, String>>)SerializationUtils.deSerializeFromBase64(taskPersonStr);
                        for (CalPayRollTask task : validDatas) {
                            Long taskId = task.getCalPayRollTaskId();
                            Map<Long, String> noAuditPersons = noAuditTaskPersonMap.get(taskId);
                            List<Long> personIdList = taskPersonMap.get(taskId);
                            // 去掉需要确认的人员
                            if (noAuditPersons != null && noAuditPersons.size() > 0){
                                // Example: a task with persons [1,2,3] and flagged {2:"F2"} keeps
                                // [1,3], and its count becomes 2.
                                personIdList.removeAll(noAuditPersons.keySet());
                            }
                            if (!SWCListUtils.isEmpty(personIdList)){
                                hasData = true;
                            }
                            // The trimmed list replaces the task's persons, and the count is set
                            // to match.
                            task.setCalPersons(personIdList);
                            task.setCountCalPersons(personIdList.size());
                        }
                        // 列表的context也需要处理下
                        this.getView().getPageCache().put("calPayRollTaskContext",
                            SerializationUtils.toJsonString(taskContext));
                        // 放弃
                        getPageCache().remove("retro_person");
                    }
                    // hasData is true only if some task still has persons. If "retro_person" was
                    // empty, it stays false and the lock is released.
                    if (hasData){
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("CallBackInvoke", "true");
                        getView().invokeOperation(CalPersonOperationEnum.OP_AUDIT.getOperationKey(), operateOption);
                    }else {
                        releaseDistributedLock();
                    }
                }
            break;
            case OP_UNAUDIT:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                    // When this check returns true, the lock is released and unaudit is not
                    // invoked.
                    if( SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(),true)) {
                        releaseDistributedLock();
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    this.getView().invokeOperation(CalPersonOperationEnum.OP_UNAUDIT.getOperationKey(), operateOption);
                } else {
                    // Cancel or any other answer releases the distributed lock without unauditing.
                    releaseDistributedLock();
                }
                break;
            default:
                break;
        }
    }
}
