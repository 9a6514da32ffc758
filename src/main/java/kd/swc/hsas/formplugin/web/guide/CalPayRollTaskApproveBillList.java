/*
 * Handles two post-calculation operations on the payroll task list: creating salary approval bills
 * for the selected tasks and opening the approval bills already generated for them. For creation,
 * each task is screened in beforeDoOperation and the whole selection in doValidateChooseData.
 * showConfirm then opens the hsas_calviewapprovebill modal and stores the operation parameters in
 * the page cache under createApproveBillParams. When the modal closes with data, createApproveBill
 * adds the template choice to those parameters and re-invokes the create operation.
 * invokeOperation then runs the bill operation in 5000-person batches on a thread pool and
 * publishes the created bill numbers under approveBillNoList.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.approve.CreateApproveBillExtPlugin;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * <p>
 * 算发薪列表算后处理-生成审批单列表插件
 * </p>
 *
 */
@SdkDeprecated
public class CalPayRollTaskApproveBillList extends AbstractCalPayRollTaskList {

    private static final Log logger = LogFactory.getLog(CalPayRollTaskApproveBillList.class);

    /**
     * Only these two operations are handled by this list plugin; the inherited
     * calPersonOperationEnum field will hold one of them when the other overrides run.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEAPPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL);
        return calPersonOperationEnums;
    }

    /**
     * Only viewing bill details is permission-gated here; creation always passes, because its
     * checks are done per task in beforeDoOperation and for the whole selection in
     * doValidateChooseData.
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                        "hsas_approvebill", "47150e89000000ac");
            default:
                return true;
        }
    }

    /**
     * Dispatches on the operation currently held in the inherited calPersonOperationEnum field.
     */
    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                showApproveDetail();
                break;
            case OP_CREATEAPPROVE:
                // The invokeOperation page-cache flag is set only for creation, and before the
                // inherited doOperation runs, so it is already present when that call starts.
                getPageCache().put("invokeOperation", "true");
                doOperation();
                break;
            default:
                break;
        }
    }

    /**
     * For creation, re-reads the selected tasks from hsas_calpayrolltask to collect their
     * organizations and currencies, rejects mixed selections, then runs the extension validation.
     * Example: three tasks across two organizations fail on the first check, show only the
     * organization error, and never reach the currency check or the extension. Every other
     * operation returns true.
     */
    @Override
    public boolean doValidateChooseData() {
        boolean result = true;
        switch (calPersonOperationEnum) {
            case OP_CREATEAPPROVE:
                List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
                // 校验 ：每次只允许对一个算发薪管理组织的数据进行生成审批单
                Set<Long> orgIds = new HashSet<>(validDatas.size());
                Set<Long> currencyIds = new HashSet<>(validDatas.size());
                List<Long> calTaskIds = new ArrayList<>(validDatas.size());
                for (CalPayRollTask validData : validDatas) {
                    calTaskIds.add(validData.getCalPayRollTaskId());
                }
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObjectCollection calTasks = helper.queryOriginalCollection("id,payrollgroup.id,payrollgroup.number,org.id,payrollgroupv.currency.id",
                        new QFilter[]{new QFilter("id", "in", calTaskIds)});
                for (DynamicObject calTask : calTasks) {
                    orgIds.add(calTask.getLong("org.id"));
                    currencyIds.add(calTask.getLong("payrollgroupv.currency.id"));
                }
                // The break leaves the switch with result false, so the extension point is skipped
                // whenever the organization or currency check fails.
                if (orgIds.size() > 1) {
                    result = false;
                    getView().showErrorNotification(ResManager.loadKDString("每次只允许对同一算发薪管理组织的数据生成审批单。", "CalPayRollTaskApproveBillList_2", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                if (currencyIds.size() > 1) {
                    result = false;
                    getView().showErrorNotification(ResManager.loadKDString("每次只允许对一个核算币种的数据进行生成审批单操作。", "CalPayRollTaskApproveBillList_5", "swc-hsas-formplugin", new Object[0]));
                    break;
                }

                // 生成审批单校验事件
                CreateApproveBillValidateEvent createApproveBillValidateEvent = new CreateApproveBillValidateEvent(calTasks);
                // 执行扩展点
                createBillDoValidate(createApproveBillValidateEvent);
                // 解析校验结果
                result = parseDoPreValidate(validDatas, createApproveBillValidateEvent);

                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs after the modal callback has re-triggered creation. The context field may be empty at
     * this point, so it is reloaded via getCalPayRollTaskContext, and the method does nothing if
     * none is available.
     */
    @Override
    protected void invokeOperation() {
        // 生成审批单缓存信息到缓存里面
        // 缓存的key 和前台页面里面才对应
        if (calPayRollTaskContext == null) {
            calPayRollTaskContext = getCalPayRollTaskContext();
        }
        if (calPayRollTaskContext == null) {
            return;
        }
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // These parameters were written by openApproveView and extended by createApproveBill, so
        // they hold the organization, task ids, modal page id and template choice.
        String createApproveBillParams = getPageCache().get("createApproveBillParams");
        Map<String, String> operationParams = JSON.parseObject(createApproveBillParams, new TypeReference<Map<String, String>>() {
        }, new Feature[0]);
        // 构造线程池
        SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
            // The body runs asynchronously on the payroll-task pool, so invokeOperation returns
            // before any bill exists. Results reach the page only through the approveBillNoList
            // cache entry written at the end.
            for (CalPayRollTask validData : validDatas) {
                Long calPayRollTaskId = validData.getCalPayRollTaskId();
                List<Long> calPersons = validData.getCalPersons();
                // Each task gets a fresh option carrying its own calTaskId plus every cached
                // parameter as a variable, so the template id, isAll, isOnHold and calPersons
                // reach the operation unchanged.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("calTaskId", String.valueOf(calPayRollTaskId));
                operationParams.forEach(operateOption::setVariableValue);

                String operationKey = calPersonOperationEnum.getOperationKey();
                OperationServiceImpl opImpl = new OperationServiceImpl();
                // Person ids prepared on the task are used as given; only when none were attached
                // are they looked up through the inherited getCalPersonIds.
                List<Long> calPersonIds = calPersons;
                if (calPersonIds == null) {
                    calPersonIds = getCalPersonIds(validData);
                }
                // 没有找到核算人员，直接更新为全部成功
                if (calPersonIds.size() == 0) {
                    processHandler.update(0, 0, calPayRollTaskContext.getTraceId(), calPayRollTaskId);
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskId), operationKey);
                    continue;
                }
                // Example: 12,000 person ids become batches of 5000, 5000 and 2000, each sent
                // through one invokeOp call with the same option and OperationServiceImpl, and
                // each batch's elapsed time is logged.
                List<List<Long>> partitionIds = Lists.partition(calPersonIds, 5000);
                for (List<Long> partitionId : partitionIds) {
                    long invokeTime = System.currentTimeMillis();
                    Long[] partCalPersonIds = new Long[partitionId.size()];
                    invokeOp(validData.getCalPayRollTaskId(), operateOption, operationKey, opImpl, partitionId.size(), partitionId.toArray(partCalPersonIds));
                    logger.info("invoke {} op cost：{}", calPersonOperationEnum.getOperationName(), System.currentTimeMillis() - invokeTime);
                }

                // The task status is recomputed only after all batches finish, and the task lock
                // is released after that update.
                PayrollTaskHelper.updateCalPayRollTaskStatus(calPayRollTaskId);
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskId), operationKey);
            }

            // 更新审批单锁定状态
            List<String> approveBillList = getCreatedApproveBillList(operationParams);
            HSASCalApproveBillHelper.updateBillLockStatus(approveBillList);
            // 把数据put到缓存中

            getView().getPageCache().put("approveBillNoList", JSON.toJSONString(approveBillList));

        });

    }

    /**
     * 生成审批单
     */
    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        // 打开生成审批单界面
        openApproveView(confirmDatas);
    }

    /**
     * Only viewing details runs without mutual exclusion; creation and anything else return true.
     */
    @Override
    protected boolean operationMutex() {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                return false;
            default:
                return true;
        }
    }

    /**
     * For a task with a positive id, both operations first reject retro-calculation tasks, then
     * tasks whose post-calculation scheme has calapprove off. After that, viewing needs the query
     * permission, and creation is decided by the task status.
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // 判断核算方法是否是回溯方案
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        if (taskId != null && taskId > 0) {
            switch (calPersonOperationEnum) {
                // 校验选择的数据是否符合条件
                case OP_SHOWAPPROVEDETAIL:
                case OP_CREATEAPPROVE:
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);

                    // 判断核算方案是不是回溯类型
                    RetroCalService retroCalService = new RetroCalService();
                    // A retro task is cancelled with an immediate tip notification and no
                    // validator message on the task, unlike the scheme check below, which stores
                    // its message on the task.
                    boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
                    if (retroType) {
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        getView().showTipNotification(ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。", "CalPayRollTaskApproveBillList_7", "swc-hsas-formplugin",
                                new Object[]{calPersonOperationEnum.getOperationName()}));
                        return;
                    }

                    // When no post-calculation scheme is found for the task, the approval-flag
                    // check is skipped and the task continues.
                    if (schemeAfterCalObj != null) {
                        boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                        if (!calapprove) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。", "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin",
                                    new Object[]{schemeAfterCalObj.getString("number")}));
                            return;
                        }
                    }
                // When both checks pass, control falls through to this break and on to the second
                // switch below.
                default:
                    break;
            }
        }

        // This switch also runs when the task id is null or not positive, so the permission and
        // status checks still apply to such tasks.
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                // 查看权限
                if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                        "hsas_approvebill", "47150e89000000ac")) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("您没有“薪资审批单”的“查询”权限。",
                            "CalPayRollTaskApproveBillList_0", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                break;
            case OP_CREATEAPPROVE:
                dealCreateApproveInfo(calPayRollTask);
                break;
            default:
                break;
        }
    }

    /**
     * A modal closed without return data releases the inherited distributed lock and ends the
     * flow. Only the calapproveviewclose action goes on to create bills.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            releaseDistributedLock();
            return;
        }

        String actId = closedCallBackEvent.getActionId();
        switch (actId) {
            // 关闭生成审批数单页面
            case "calapproveviewclose":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                createApproveBill(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * 根据核算任务状态设置是否可生成审批单
     */
    private void dealCreateApproveInfo(CalPayRollTask calPayRollTask) {
        // The task's Confirm or Cancel outcome depends only on checkCalTaskStatus, which also
        // stores the error text when it rejects the task.
        if (!checkCalTaskStatus(calPayRollTask)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        } else {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }

    }

    /**
     * 验证核算任务状态
     */
    private boolean checkCalTaskStatus(CalPayRollTask calPayRollTask) {
        String payRollTaskStatus = calPayRollTask.getPayRollTaskStatus();
        // Only the APPROVALED state blocks creation; every other task state passes this check.
        if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(payRollTaskStatus)) {
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("核算任务已审批通过，不能再做生成审批单操作。", "HSASCalTableListApproveBillPlugin_10",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 打开生成审批单视图
     */
    private void openApproveView(List<CalPayRollTask> calPayRollTasks) {
        // Builds the modal input from the selected tasks' persons. If no person qualifies, every
        // task is moved to the invalid list and the modal is never opened.
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);

        // 判断数据合法性
        DynamicObject[] calPersonArr = queryCalPersonsByTasks(calPayRollTasks);
        // 停发人员的ID
        Set<String> calPersonOnHoldSet = new HashSet<>(16);
        // 非停发数据的关键信息
        // 计算人员和核算主表ID
        Map<String, String> calPersonCalTableMap = new HashMap<>(calPersonArr.length);
        // Records with salaryfile.status "E" are skipped. A person qualifies when calstatus is
        // AUDIT or APPROVALED_NOT_PASS and onholdstatus is not STOPPAY. On-hold persons are
        // collected separately and may appear in both collections; for example, an AUDIT person
        // with ONHOLD status lands in the map and in the set.
        for (DynamicObject calPersonDy : calPersonArr) {
            // 排除档案已废弃的数据
            if (!"E".equals(calPersonDy.getString("salaryfile.status"))) {
                // 核算状态为已审核、审批不通过的可审批
                String calStatus = calPersonDy.getString("calstatus");
                // 计算人员是否为正常发放
                if ((CalStateEnum.AUDIT.getCode().equals(calStatus) || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calStatus))
                        && !SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), calPersonDy.getString("onholdstatus"))) {
                    calPersonCalTableMap.put(String.valueOf(calPersonDy.getLong("id")), String.valueOf(calPersonDy.getLong("calresultid")));
                }
                //计算人员为停缓发
                if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPersonDy.getString("onholdstatus"))) {
                    calPersonOnHoldSet.add(calPersonDy.getString("id"));
                }
            }
        }
        // 没有可生成审批单的人员则显示错误信息结束
        if (calPersonCalTableMap.size() == 0) {
            // 缓存失败信息，并显示失败信息
            for (CalPayRollTask calPayRollTask : calPayRollTasks) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("{0}：只可对核算状态为“审批不通过”或“已审核”、停缓发状态为空或“已解薪”、且档案未废弃的核算记录操作生成审批单。",
                        "CalPayRollTaskApproveBillList_1", "swc-hsas-formplugin", new Object[]{calPayRollTask.getNumber()}));
                calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                calPayRollTaskContext.getValidDatas().remove(calPayRollTask);
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
            }
            showErrMsg();
            return;
        }
        String taskIds = getTaskIdsStr(calPayRollTasks);
        String payRollGroupIds = HSASCalApproveBillHelper.getPayRollGroupStr(calPayRollTasks);
        SWCPageCache pageCache = new SWCPageCache(getView());
        // totalSize counts every queried person, including those excluded from
        // calPersonCalTableMap.
        pageCache.put("totalSize", calPersonArr.length);
        show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
        show.setCustomParam("calPersonOnHoldSet", JSON.toJSONString(calPersonOnHoldSet));
        show.setCustomParam("calTaskId", taskIds);
        // Organization and payroll group details are taken from the first task only. The
        // organization is shared because doValidateChooseData allows a single organization; all
        // groups are still passed through payRollGroupIds.
        DynamicObject calTaskInfo = getCalTaskInfo(calPayRollTasks.get(0).getCalPayRollTaskId(), "org.id,org.name,payrollgroup,calrulev.id");
        show.setCustomParam("payrollgroupId", calTaskInfo.getLong("payrollgroup.id"));
        show.setCustomParam("orgName", calTaskInfo.getString("org.name"));
        show.setCustomParam("orgId", calTaskInfo.getLong("org.id"));
        show.setCustomParam("calRuleVid", calTaskInfo.getString("calrulev.id"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveviewclose");
        show.setCloseCallBack(closeCallBack);
        getView().showForm(show);

        // The first task's parameter map is extended and cached as createApproveBillParams. pageId
        // is the modal's page id, which getCreatedApproveBillList later uses to find the created
        // bill numbers. payrollgroupId holds the first task's group, while payrollgroupid holds
        // the comma-joined list of all groups.
        Map<String, String> operationParam = calPayRollTasks.get(0).getOperationParam();
        operationParam.put("orgId", String.valueOf(calTaskInfo.getLong("org.id")));
        operationParam.put("payrollgroupId", String.valueOf(calTaskInfo.getLong("payrollgroup.id")));
        operationParam.put("orgName", calTaskInfo.getString("org.name"));
        operationParam.put("pageId", show.getPageId());
        operationParam.put("taskId", taskIds);
        operationParam.put("payrollgroupid", payRollGroupIds);
        getPageCache().put("createApproveBillParams", JSON.toJSONString(operationParam));

    }

    /**
     * 获取核算任务ID的字符串 用逗号分隔
     */
    private String getTaskIdsStr(List<CalPayRollTask> calPayRollTasks) {
        // Example: task ids 101 and 102 give "101,102" after the trailing comma is cut off; an
        // empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (CalPayRollTask calPayRollTask : calPayRollTasks) {
            sb.append(calPayRollTask.getCalPayRollTaskId());
            sb.append(',');
        }
        String taskIds;
        if (sb.length() > 0) {
            taskIds = sb.substring(0, sb.length() - 1);
        } else {
            taskIds = sb.toString();
        }
        return taskIds;
    }

    /**
     * 根据核算任务查询核算人列表
     */
    private DynamicObject[] queryCalPersonsByTasks(List<CalPayRollTask> calPayRollTasks) {
        // Selects persons of all given tasks, restricted by the user's data rules for
        // hsas_calperson; the fields queried are exactly those openApproveView reads.
        List<Long> caltaskIds = calPayRollTasks.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "in", caltaskIds);
        try {
            // 添加角色权限过滤
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                    "hsas_calperson", "47150e89000000ac");
            // Each data-rule filter is ANDed onto the task filter; a null rule list adds an
            // always-false condition, so no persons come back.
            if (authorizedDataRuleQFilter != null) {
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                // 无权限则查询不到数据
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception ex) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", ex.getMessage());
        }

        return helper.queryOriginalArray("id,onholdstatus,calstatus,calresultid,salaryfile.status", new QFilter[]{calPersonFilter});
    }


    /**
     * 查看审批单详情
     */
    private void showApproveDetail() {
        // 校验用户权限
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                "hsas_approvebill", "0VYYLFGYBR=D");
        // This check uses a different permission item than hasPerm and beforeDoOperation, so a
        // user can pass those and still be stopped here.
        if (!permFlag) {
            getView().showErrorNotification(ResManager.loadKDString("查看审批单", "HSASCalTableListApproveBillPlugin_13", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Only tasks that already have at least one bill are kept; if none do, the list is not
        // opened.
        List<CalPayRollTask> approveCalPayRollTaskIds = getApproveCalPayRollTaskIds();
        if (approveCalPayRollTaskIds.size() <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("所选记录未生成审批单，无可查询数据。", "HSASCalTableListApproveBillPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        List<String> defaultTaskNumbers = new ArrayList<>(calPayRollTaskContext.getValidDatas().size());
        approveCalPayRollTaskIds.forEach(calPayRollTask -> defaultTaskNumbers.add(calPayRollTask.getNumber()));

        // The bill list opens in a new main tab with the task numbers passed as
        // defaultTaskNumbers.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_approvebill");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
        getView().showForm(show);
    }

    /**
     * 获取选中任务中已生成审批单的任务
     */
    private List<CalPayRollTask> getApproveCalPayRollTaskIds() {
        // Issues one count query per selected task against the caltasks multi-value field, keeping
        // the task order; N selected tasks mean N queries.
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> calTasks = new ArrayList<>(validDatas.size());
        validDatas.forEach(calPayRollTask -> {
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
            int approveBillCount = swcDataServiceHelper.count(new QFilter[]{new QFilter("caltasks.fbasedataid", "=", calPayRollTask.getCalPayRollTaskId())});
            if (approveBillCount > 0) {
                calTasks.add(calPayRollTask);
            }
        });
        return calTasks;
    }

    /**
     * 生成审批单
     */
    protected void createApproveBill(Map<String, Object> returnData) {
        // 清除审批单缓存
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        // Clears bill data left in this page's app cache by an earlier run before a new creation
        // starts.
        appCache.remove("approveBillNo");
        appCache.remove("allCalTableIdList");

        // approveBillTplId is expected in the modal's return data; the other values default to
        // false or an empty string when absent.
        Long approveBillTplId = (Long) returnData.get("approveBillTplId");
        Boolean isAll = (Boolean) returnData.getOrDefault("isAll", Boolean.FALSE);
        Boolean isOnHold = (Boolean) returnData.getOrDefault("isOnHold", Boolean.FALSE);
        String calPersons = (String) returnData.getOrDefault("calPersons", "");
        String errorCustomMsg = (String) returnData.getOrDefault("errorCustomMsg", "");
        SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // Resolves the template's history row with boid equal to the chosen id, datastatus "1" and
        // the history-version filter; that row's id is passed on as approveBillTplHisId.
        QFilter approveBillTplHisFilter = new QFilter("boid", "=", approveBillTplId);
        approveBillTplHisFilter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(approveBillTplHisFilter);
        // 审批单模板历史版本ID
        DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("id", new QFilter[]{approveBillTplHisFilter});
        Long approveBillTplHisId = approveBillTplHisDy.getLong("id");
        // 构建异步线程的数据 计算任务上下文缓存
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // 获取页面缓存信息
        String createApproveBillParams = this.getPageCache().get("createApproveBillParams");
        Map<String, String> operationParams = JSON.parseObject(createApproveBillParams, new TypeReference<Map<String, String>>() {
        }, new Feature[0]);
        operationParams.put("approveBillTplId", String.valueOf(approveBillTplId));
        operationParams.put("approveBillTplHisId", String.valueOf(approveBillTplHisId));
        operationParams.put("isAll", String.valueOf(isAll));
        operationParams.put("isOnHold", String.valueOf(isOnHold));
        operationParams.put("calPersons", calPersons);
        operationParams.put("errorCustomMsg", errorCustomMsg);
        // 存缓存
        getPageCache().put("createApproveBillParams", JSON.toJSONString(operationParams));
        getView().getPageCache().put("calPayRollTaskContext",
                SerializationUtils.toJsonString(calPayRollTaskContext));


        // CallBackInvoke marks this as the second pass of the create operation, triggered from the
        // modal callback rather than by the user.
        OperateOption option = OperateOption.create();
        option.setVariableValue("CallBackInvoke", "true");
        getView().invokeOperation(CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey(), option);
    }

    /**
     * Removes this page's bill-related app-cache entries when the list page is released.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("approvePersonSet");
        appCache.remove("approveFileSet");
    }


    /**
     * 生成审批前校验扩展点，所有的扩展动作都在这执行
     */
    private void createBillDoValidate(CreateApproveBillValidateEvent event) {
        // CreateApproveBillExtPlugin is the built-in service given to the proxy for the
        // doPreValidate extension point. Extensions report back only by changing the event, which
        // parseDoPreValidate then reads.
        ICreateApproveBillExtService createApproveBillExtService = new CreateApproveBillExtPlugin();
        HRPluginProxy<ICreateApproveBillExtService> hrPluginProxy = HRPlugInProxyFactory
                .create(createApproveBillExtService, ICreateApproveBillExtService.class,
                        "kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService#doPreValidate", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.doPreValidate(event);
            return null;
        });
        logger.info("end doValidate event");
    }

    /**
     * 解析生成审前校验后的结果
     */
    private boolean parseDoPreValidate(List<CalPayRollTask> validDatas, CreateApproveBillValidateEvent createApproveBillValidateEvent) {
        // A cancelled event that carries a message shows that message and leaves validDatas as it
        // is. A cancelled event without one moves every task to the invalid list with its own
        // message. Otherwise only the tasks that received a message are removed. Example: tasks 1,
        // 2 and 3 with result {2: "x"} keep tasks 1 and 3, and the method returns true.
        boolean result;
        if (createApproveBillValidateEvent.isCancel()) {
            result = false;

            // 取消动作，最简单的，全部或失败给提示信息
            String errorMessage = createApproveBillValidateEvent.getErrorMessage();
            if (SWCStringUtils.isNotEmpty(errorMessage)) {
                getView().showErrorNotification(errorMessage);
            } else {
                // 取详细的错误信息，缓存起来
                Map<Long, String> validateResult = createApproveBillValidateEvent.getValidateResult();
                Iterator<CalPayRollTask> iterator = validDatas.iterator();
                while (iterator.hasNext()) {
                    CalPayRollTask calPayRollTask = iterator.next();
                    Long taskId = calPayRollTask.getCalPayRollTaskId();
                    // The per-task message may be null when the extension filled in only some
                    // tasks; the task is moved to the invalid list either way.
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(validateResult.get(taskId));
                    iterator.remove();
                    calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                    // 释放分布式锁
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                }
                showErrMsg();
            }
        } else {
            // Returns true even if every task is removed below, leaving validDatas empty.
            result = true;
            // 不取消动作，剔除校验失败的，并记录错误信息
            // 取详细的错误信息，缓存起来
            Map<Long, String> validateResult = createApproveBillValidateEvent.getValidateResult();
            Iterator<CalPayRollTask> iterator = validDatas.iterator();
            while (iterator.hasNext()) {
                CalPayRollTask calPayRollTask = iterator.next();
                Long taskId = calPayRollTask.getCalPayRollTaskId();
                if (SWCStringUtils.isNotEmpty(validateResult.get(taskId))) {
                    calPayRollTask.setValidatorResult(false);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(validateResult.get(taskId));
                    iterator.remove();
                    calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                    calPayRollTaskContext.getValidateCauseOfFailure().add(validateResult.get(taskId));
                    // 释放分布式锁
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                }
            }

        }
        return result;
    }

    /**
     * 获取已生成的审批单
     */
    private List<String> getCreatedApproveBillList(Map<String, String> operationParams) {
        // Looks up the approveBillNoSet in the app cache of the modal page id saved in the
        // parameters. Missing parameters or a missing set give an empty list; otherwise the set is
        // copied, so the order follows the set's iteration.
        if (operationParams == null) {
            return new ArrayList<>(10);
        }
        ISWCAppCache appCache = SWCAppCache.get(operationParams.get("pageId"));
        Set<String> approveNoSet = (Set<String>) appCache.get("approveBillNoSet", Set.class);
        if (approveNoSet == null) {
            return new ArrayList<>(10);
        }
        return new ArrayList<>(approveNoSet);
    }
}
