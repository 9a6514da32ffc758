/*
 * Handles two payroll-task operations on calculation records: generating salary approval bills and
 * viewing bills already generated. beforeDoOperation rejects retro tasks and tasks whose
 * post-calculation scheme has approval switched off. It then either opens the approval bill list
 * filtered to bills holding the task's persons, or filters eligible records and opens a modal
 * check page. That page's close callback re-invokes the create operation for each valid task with
 * CallBackInvoke set. afterDoOperation then reads the task context cached in the page, updates
 * task and bill lock status, and shows a result dialog whose closing opens the created bills.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class HSASCalTableListApproveBillPlugin extends AbstractCalPersonList {

    private static final Log LOGGER = LogFactory.getLog(HSASCalTableListApproveBillPlugin.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Only these two operations have branches in the switches below; any other value reaches a
        // default case and does nothing.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEAPPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean isSelectData() {
        // Returns false only for show detail; creation and every other operation return true, and
        // isCanSelectData builds on this split.
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected boolean isCanSelectData() {
        // Every operation for which isSelectData is true returns false here, so together the two
        // methods yield true exactly for OP_SHOWAPPROVEDETAIL.
        if (isSelectData()) {
            return false;
        }
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // Kept so the create branch can read the option variables passed with this operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // Task checks run only for a positive task id; otherwise control goes straight to the
        // dispatch switch below.
        if (taskId != null && taskId > 0L) {
            switch (calPersonOperationEnum) {
                case OP_SHOWAPPROVEDETAIL:
                case OP_CREATEAPPROVE:
                    RetroCalService retroCalService = new RetroCalService();
                    // Retro tasks are refused for both operations: the task is marked Cancel, the
                    // tip names the operation, and the method returns before dispatch.
                    boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
                    if (retroType) {
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        getView().showTipNotification(ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。", "CalPayRollTaskApproveBillList_7", "swc-hsas-formplugin", calPersonOperationEnum.getOperationName()));
                        return;
                    }
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    // The scheme's calapprove flag must be on; when no scheme object is found the
                    // check is skipped and the operation continues.
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    if (schemeAfterCalObj != null) {
                        boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                        if (!calapprove) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。", "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin", schemeAfterCalObj.getString("number")));
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                this.showApproveDetail(calPayRollTask);
                break;
            case OP_CREATEAPPROVE:
                OperateOption option = formOperate.getOption();
                // createApproveBill re-invokes this same operation with CallBackInvoke set;
                // detecting that variable here skips filtering and reopening the check page, so
                // the re-invoked operation runs instead of showing the dialog again.
                if (!option.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    dealCreateApproveInfo(calPayRollTask);
                }
                break;
            default:
        }
    }

    private void dealCreateApproveInfo(CalPayRollTask calPayRollTask) {
        // Filled by isHaveValidData as a side effect with ids of on-hold records.
        Set<String> calPersonOnHoldSet = new HashSet<>(16);
        Map<String, String> calPersonCalTableMap = isHaveValidData(calPayRollTask, calPersonOnHoldSet);
        // An empty map means no chosen record met the filters; the task is cancelled so nothing is
        // generated.
        if (calPersonCalTableMap.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("只可对核算状态为“审批不通过”或“已审核”、且档案未废弃的核算记录操作生成审批单。",
                    "HSASCalTableListApproveBillPlugin_4", "swc-hsas-formplugin"));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }
        // Confirm is set before the modal opens; actual generation happens later, from
        // closedCallBack.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        openApproveView(calPayRollTask, calPersonCalTableMap, calPersonOnHoldSet);
    }

    /**
     * 判断是否有可生成审批单的数据
     *
     * @param calPayRollTask
     * @param calPersonOnHoldSet
     * @return
     */
    private Map<String, String> isHaveValidData(CalPayRollTask calPayRollTask, Set<String> calPersonOnHoldSet) {
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // Keeps records among the task's persons whose salary file status is not E, whose
        // calstatus is audited or approval-not-passed, and that are not stop-pay. On-hold records
        // still pass and are also recorded. Example: persons 1, 2, 3 with 2 stop-pay and 3 on hold
        // give the map {1→r1, 3→r3} and the on-hold set {"3"}.
        QFilter filter = new QFilter("id", "in", calPersons);
        filter.and("salaryfile.status", "!=", "E");
        // 人员核算结果状态为 已审核或审批未通过 的业务数据
        QFilter filterStatus = new QFilter("calstatus", "in", Arrays.asList(
                CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
        // 去除停发人员
        filterStatus.and("onholdstatus", "not in",
                Collections.singletonList(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())));
        filter.and(filterStatus);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersonCol = calPersonHelper.queryOriginalCollection("id,calresultid,onholdstatus",
                new QFilter[]{filter});
        // Keys and values are both strings: person id mapped to its calresultid.
        Map<String, String> calPersonCalTableMap = new HashMap<>(calPersonCol.size());
        for (DynamicObject calPerson : calPersonCol) {
            calPersonCalTableMap.put(calPerson.getString("id"), calPerson.getString("calresultid"));
            // Compared as strings because onholdstatus is read with getString and the enum code
            // goes through String.valueOf.
            if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPerson.getString("onholdstatus"))) {
                calPersonOnHoldSet.add(calPerson.getString("id"));
            }
        }
        return calPersonCalTableMap;
    }

    /**
     * 打开审批单核对页面
     *
     * @param calPayRollTask
     * @param calPersonCalTableMap
     */
    private void openApproveView(CalPayRollTask calPayRollTask, Map<String, String> calPersonCalTableMap, Set<String> calPersonOnHoldSet) {
        FormShowParameter show = new FormShowParameter();
        // Opened as a modal without a title; everything that follows depends on how it closes.
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Stores the count of all persons in the task, not only those that passed the filters, so
        // it can exceed the map size.
        pageCache.put("totalSize", calPayRollTask.getCalPersons().size());
        // 核算人员ID -> 核算记录ID
        show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
        // The on-hold set is passed as a JSON string, while the map is passed as an object.
        show.setCustomParam("calPersonOnHoldSet", JSON.toJSONString(calPersonOnHoldSet));
        show.setCustomParam("calTaskId", calPayRollTask.getCalPayRollTaskId().toString());
        // Read once and reused for both the page parameters and the task's operation parameters
        // below.
        DynamicObject calTaskInfo = getCalTaskInfo(calPayRollTask.getCalPayRollTaskId(), "org.id,org.name,payrollgroup,calrulev.id");
        show.setCustomParam("payrollgroupId", calTaskInfo.getLong("payrollgroup.id"));
        show.setCustomParam("orgName", calTaskInfo.getString("org.name"));
        show.setCustomParam("orgId", calTaskInfo.getLong("org.id"));
        show.setCustomParam("calRuleVid", calTaskInfo.getString("calrulev.id"));
        // The action id routes the close event in closedCallBack either to createApproveBill or to
        // lock release.
        CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveviewclose");
        show.setCloseCallBack(closeCallBack);
        getView().showForm(show);
        // 参数放入核算任务上下文
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        operationParam.put("orgId", String.valueOf(calTaskInfo.getLong("org.id")));
        operationParam.put("payrollgroupId", String.valueOf(calTaskInfo.getLong("payrollgroup.id")));
        operationParam.put("orgName", calTaskInfo.getString("org.name"));
        operationParam.put("pageId", show.getPageId());
        operationParam.put("taskId", String.valueOf(calPayRollTask.getCalPayRollTaskId()));
    }

    /**
     * 查看审批结果，使用查询列表形式展示
     *
     * @param calPayRollTask
     */
    private void showApproveDetail(CalPayRollTask calPayRollTask) {
        // The user must hold the checked permission on hsas_approvebill; without it the task is
        // cancelled and no list opens.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_approvebill", "47150e89000000ac");
        if (!hasPerm) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(ResManager.loadKDString("您没有“薪资审批单”的“查询”权限。", "CalPayRollTaskApproveBillList_0", "swc-hsas-formplugin"));
            return;
        }
        calPayRollTask.getCalPayRollTaskId();
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_approvebill");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // No persons in scope and no bills linked to them both end with the same error; the cancel
        // flag is not set in either case.
        if (calPersons == null || calPersons.size() < 1) {
            getView().showErrorNotification(ResManager.loadKDString("权限内记录未生成审批单，无可查询数据。",
                    "HSASCalTableListApproveBillPlugin_14", "swc-hsas-formplugin"));
            return;
        }
        Set<Long> calApproveIdSet = this.getApproveIdSet(calPersons);
        if (calApproveIdSet.isEmpty()){
            getView().showErrorNotification(ResManager.loadKDString("权限内记录未生成审批单，无可查询数据。",
                    "HSASCalTableListApproveBillPlugin_14", "swc-hsas-formplugin"));
            return;
        }
        // The opened list is restricted to exactly the bill ids found, so bills of persons outside
        // the task do not appear.
        QFilter calApproveIdFilter = new QFilter("id", "in", calApproveIdSet);
        show.getListFilterParameter().setFilter(calApproveIdFilter);
        getView().showForm(show);
    }

    /**
     * 查询权限内人员生成的审批单id
     *
     * @param calPersons
     * @return
     */
    private Set<Long> getApproveIdSet(List<Long> calPersons) {
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        // Matches bills whose entry rows reference any of the persons; a bill linked to several of
        // them yields its id once because results go into a set.
        QFilter filter = new QFilter("calentryentity.calpersonid", "in", calPersons);
        DynamicObjectCollection approveCol = approveHelper.queryOriginalCollection("id",
                new QFilter[]{filter});
        return approveCol.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());

    }

    /**
     * 创建审批单回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the check page closed without confirming.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        String actId = closedCallBackEvent.getActionId();
        switch (actId) {
            case "calapproveviewclose":
                if (returnData == null) {
                    // Closing the check page without data releases the lock through
                    // releaseDistributedLock; returned data leads to generation instead.
                    this.releaseDistributedLock();
                } else {
                    this.createApproveBill(returnData);
                }
                break;
            case "createapproveresultclose":
                // The result dialog triggers the jump only when it returns data.
                if (returnData == null) {
                    return;
                }
                jumpApproveBillDetail();
                break;
            default:
                break;
        }
    }


    /**
     * 跳转至审批单查询界面
     */
    private void jumpApproveBillDetail() {
        // The numbers are those stored by afterDoOperation; a null result means none were stored,
        // and no list opens.
        List<String> approveBillNos = JSON.parseObject(getView().getPageCache().get("approveBillNoList"), List.class);
        if (approveBillNos == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_approvebill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list receives the numbers as a custom parameter, not as a filter.
        parameter.setCustomParam("defaultApproveBillNo", approveBillNos);
        getView().showForm(parameter);
    }

    /**
     * 生成审批单，从审批结果页面拿到参数，传到任务上下文，并调用审批单生成操作参数
     *
     * @param returnData - 生成审批单操作所需参数
     */
    private void createApproveBill(Map<String, Object> returnData) {
        // Clears approveBillNo and allCalTableIdList from the app cache keyed by this page's id
        // before a new run.
        IAppCache appCache = AppCache.get(getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("allCalTableIdList");
        // Missing flags default to false and missing strings to empty, so each option variable
        // below gets a value; the template id has no default.
        Long approveBillTplId = (Long) returnData.get("approveBillTplId");
        Boolean isAll = (Boolean) returnData.getOrDefault("isAll", Boolean.FALSE);
        Boolean isOnHold = (Boolean) returnData.getOrDefault("isOnHold", Boolean.FALSE);
        String calPersons = (String) returnData.getOrDefault("calPersons", "");
        String errorCustomMsg = (String) returnData.getOrDefault("errorCustomMsg", "");
        SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // Resolves the template's current history version from rows with the same boid and
        // datastatus 1, narrowed by the shared history-version filter; its id is passed on as
        // approveBillTplHisId.
        QFilter approveBillTplHisFilter = new QFilter("boid", "=", approveBillTplId);
        approveBillTplHisFilter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(approveBillTplHisFilter);
        DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("id",
                new QFilter[]{approveBillTplHisFilter});
        Long approveBillTplHisId = approveBillTplHisDy.getLong("id");
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        // 核算任务上下文放入页面缓存，供操作完成后读取
        this.getView().getPageCache().put("calPayRollTaskContextcreateapprove", SerializationUtils.toJsonString(calPayRollTaskContext));
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            Map<String, String> operationParam = validData.getOperationParam();
            operationParam.put("approveBillTplId", String.valueOf(approveBillTplId));
            operationParam.put("approveBillTplHisId", String.valueOf(approveBillTplHisId));
            operationParam.put("isAll", String.valueOf(isAll));
            operationParam.put("isOnHold", String.valueOf(isOnHold));
            operationParam.put("calPersons", calPersons);
            operationParam.put("errorCustomMsg", errorCustomMsg);
            OperateOption option = OperateOption.create();
            // Marks the call so beforeDoOperation skips the check page and the operation runs with
            // these variables.
            option.setVariableValue("CallBackInvoke", "true");
            option.setVariableValue("calTaskId", String.valueOf(validData.getCalPayRollTaskId()));
            // Every entry of the task's operation parameters also becomes an option variable of
            // the same name.
            operationParam.forEach(option::setVariableValue);
            // One operation call per valid task, each with its own option.
            this.getView().invokeOperation(CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey(), option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing result leaves nothing to update or report.
        if (operationResult == null) {
            return;
        }
        // 生成薪资审批单信息
        if (CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey().equals(opKey)) {
            String calPayRollTaskContextJson = this.getView().getPageCache().get("calPayRollTaskContextcreateapprove");
            // The context exists only after createApproveBill has cached it; without it nothing is
            // updated.
            if (calPayRollTaskContextJson == null) {
                return;
            }
            CalPayRollTaskContext taskContext = SerializationUtils.fromJsonString(calPayRollTaskContextJson, CalPayRollTaskContext.class);
            List<String> allApproveBillList = new ArrayList<>(10);
            for (CalPayRollTask validData : taskContext.getValidDatas()) {
                // For each task: refresh the task status, update the lock status of the bills it
                // produced, and collect their numbers for jumpApproveBillDetail.
                PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                List<String> approveBillList = this.getCreatedApproveBillList(validData);
                HSASCalApproveBillHelper.updateBillLockStatus(approveBillList);
                allApproveBillList.addAll(approveBillList);
            }
            this.getView().getPageCache().put("approveBillNoList", JSON.toJSONString(allApproveBillList));
            // The platform's own message is suppressed; the custom result dialog reports the
            // outcome instead.
            operationResult.setShowMessage(false);
            String operateName = ResManager.loadKDString("生成审批单", "HSASCalTableListApproveBillPlugin_7", "swc-hsas-formplugin");
            showCreatePayDetailResult(operationResult, operateName);
        }
    }

    /**
     * 显示审批单生成详情
     *
     * @param operationResult - 操作结果
     * @param operateName     -操作名称
     */
    private void showCreatePayDetailResult(OperationResult operationResult, String operateName) {
        // Failures are billCount minus successful pk ids. Example: 10 records with 7 successes
        // give a title reporting 10, 7 and 3.
        int total = operationResult.getBillCount();
        int successSize = operationResult.getSuccessPkIds().size();
        int fail = total - successSize;
        String format;
        if (fail == 0) {
            format = ResManager.loadKDString("共{0}条核算记录，成功生成审批单{1}条，失败{2}条。",
                    "HSASCalTableListApproveBillPlugin_11",
                    "swc-hsas-formplugin");
        } else {
            format = ResManager.loadKDString("共{0}条核算记录，成功生成审批单{1}条，失败{2}条。",
                    "HSASCalTableListApproveBillPlugin_9",
                    "swc-hsas-formplugin");
        }
        String title = MessageFormat.format(format, total, successSize, fail);
        this.showOperationResult(operationResult, operateName, title, successSize);

    }

    /**
     * 显示执行结果
     *
     * @param operationResult
     * @param operateName
     * @param title
     * @param successSize
     */
    private void showOperationResult(OperationResult operationResult, String operateName, String title, int successSize) {
        // Error and validation messages are both collected, in result order.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        List<String> failList = errorInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        FormShowParameter parameters = this.getCreateApproveOperationResult(operateName, title, failList, successSize);
        parameters.setCloseCallBack(new CloseCallBack(this, "createapproveresultclose"));
        this.getView().showForm(parameters);
    }

    private FormShowParameter getCreateApproveOperationResult(String operateName, String title, List<String> failList,
                                                              int successSize) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_creatapproveresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        // Only the first five messages are embedded in the HTML block; hasMore flags the rest, and
        // the full list is passed too. Example: 8 messages give five lines and hasMore true, while
        // 0 messages give an empty div.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(failList.get(i)).append("<br/>");
        }
        parameters.setCustomParam("hasMore", failList.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", failList);
        parameters.setCustomParam("successSize", successSize);
        return parameters;
    }

    /**
     * 获取当前核算任务上下文生成的薪资审批单（生成薪资审批单操作后赋值）
     *
     * @param validData
     * @return
     */
    private List<String> getCreatedApproveBillList(CalPayRollTask validData) {
        // Bill numbers come from the app cache keyed by the pageId stored in openApproveView; the
        // set becomes a list, and an empty list is returned when nothing was cached.
        ISWCAppCache appCache = SWCAppCache.get(validData.getOperationParam().get("pageId"));
        Set<String> approveNoSet = appCache.get("approveBillNoSet", Set.class);
        if (approveNoSet == null) {
            return new ArrayList<>(10);
        }
        return new ArrayList<>(approveNoSet);

    }
}
