/*
 * Runs the two salary slip operations of this list, publishing and recovering, for the payroll
 * tasks the user selected. The parent list supplies the operation context, the distributed lock
 * and the error display. To publish, execute checks the encryption setup, then analyzeCalTaskList
 * counts the releasable calculation persons per task and puts the releasable task ids, counts,
 * country, org ids and default period into the page cache before opening a dialog. closedCallBack
 * reads those entries back when the release form closes. To recover, execute counts released
 * records and shows a confirmation, and accepting it starts the background recovery. Every failure
 * path cancels all valid tasks with a formatted message.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 工资条发放管理集合界面
 */
public class CalPayrollTaskSalarySlipList extends AbstractCalPayRollTaskList {

    private static final Log logger = LogFactory.getLog(CalPayrollTaskSalarySlipList.class);
    /**
     * Page cache keys for the default release period: the value is the epoch milliseconds as a
     * string when all enabled tasks share one period, otherwise an empty string.
     */
    private static final String CACHE_DEFAULT_STARTDATE = "defaultStartDate";
    private static final String CACHE_DEFAULT_ENDDATE = "defaultEndDate";

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Only these two operations are offered here, and hasPerm and execute branch on the same
        // two values.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATESALARY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_RECOVERSALARY);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        // Both operations check the current user's permission on hsas_calperson, using the
        // permission code of the operation itself; any other operation passes without a check.
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:
            case OP_RECOVERSALARY:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        "/UHMBBGZQ65X", "hsas_calperson",
                        calPersonOperationEnum.getPermission());
            default:
                return true;
        }
    }

    @Override
    protected void execute() {
        // Only tasks that survived per-task validation in beforeDoOperation are in the valid list,
        // so cancelled tasks are never analysed.
        List<Long> calPayRollTaskIds = calPayRollTaskContext.getValidDatas().stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:
                // A live lock named salaryslipparameterlock means, per the message, that the
                // salary slip encryption setting is being configured; publishing stops and the
                // operation lock is released until that lock is gone.
                DLockInfo lockInfo = DLock.getLockInfo("salaryslipparameterlock");
                if (null != lockInfo) {
                    String msg = ResManager.loadKDString("{0}：正在进行工资条数据加密方式配置，请稍后再试。", "CalPayrollTaskSalarySlipList_8", "swc-hsas-formplugin");
                    setCalTaskCancelMessage(msg);
                    releaseDistributedLock();
                    return;
                }
                // Publishing needs the salaryslip_encrypt parameter with an encryptlevel value; a
                // missing map or a missing value cancels every task with the same message.
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
                String encryptLevel = "";
                if (paramMap == null || paramMap.get("encryptlevel") == null) {
                    String msg = ResManager.loadKDString("{0}：发布工资条失败，请先进行工资条安全设置。", "CalPayrollTaskList_17", "swc-hsas-formplugin");
                    setCalTaskCancelMessage(msg);
                    releaseDistributedLock();
                    return;
                } else {
                    encryptLevel = paramMap.get("encryptlevel").toString();
                    // 只考虑密码加密
                    String encryptType = "1";

                    // Both values are cached for later dialogs; the type is always "1" here,
                    // whatever the level.
                    this.getPageCache().put("encryptlevel", encryptLevel);
                    this.getPageCache().put("encrypttype", encryptType);

                    // Level "1" also needs at least one hsas_secretkey record, so an empty key
                    // table cancels the publish.
                    if ("1".equals(encryptLevel)) {
                        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
                        if (helper.count() == 0) {
                            String msg = ResManager.loadKDString("{0}：发布工资条失败，请先进行工资条安全设置。", "CalPayrollTaskList_15", "swc-hsas-formplugin");
                            setCalTaskCancelMessage(msg);
                            releaseDistributedLock();
                            return;
                        }
                    }
                }
                // From here analyzeCalTaskList does the counting, caching and dialog opening;
                // execute returns right after.
                this.analyzeCalTaskList(calPayRollTaskIds);
                break;
            case OP_RECOVERSALARY:
                // getTaskList first drops the tasks without released records and releases their
                // locks, then getRecoverData counts over the rest and returns null when nothing
                // remains, which showSecondConfirm treats as failure.
                Map<String, String> resultMap = this.getRecoverData(this.getTaskList(calPayRollTaskIds));
                showSecondConfirm(resultMap, calPayRollTaskIds);
                break;
            default:
                break;
        }
    }

    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // Runs once per selected task; a missing or non-positive id skips all checks for that
        // task.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        if (taskId == null || taskId <= 0) {
            return;
        }
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:
            case OP_RECOVERSALARY:
                // A retro task is cancelled and a tip names the operation through {0}, since
                // neither publishing nor recovering is allowed on it.
                RetroCalService retroCalService = new RetroCalService();
                boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
                if (retroType) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView().showTipNotification(ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。",
                            "CalPayRollTaskApproveBillList_7", "swc-hsas-formplugin"
                            , calPersonOperationEnum.getOperationName()));
                    return;
                }
                //注意：该种类型的核算后场景不需要做
                SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                // A task with no after-calculation scheme passes. A task whose scheme id differs
                // from COMMON_SCHEME_ID is cancelled with a validator message and stays in the
                // selection as a cancelled task.
                DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                if (schemeAfterCalObj != null) {
                    Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                    if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin",schemeAfterCalObj.getString("number")));
                    }
                }
            // The two operation cases fall through to here, which does nothing further.
            default:
                break;
        }
    }

    /**
     * 工资条发放管理对话框回调函数
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A null result, e.g. a dialog closed without returning data, releases the lock and
        // returns before any branch.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData == null) {
            releaseDistributedLock();
            return;
        }
        if ((Boolean) returnData.get("isOk")) {
            // An accepted createsalary dialog, the partial-count confirmation, leads on to the
            // release form. The release form's own callback then publishes, and the recovery
            // confirmation starts the recovery.
            switch (actionId) {
                case "createsalary":
                    this.showReleaseSalaryViewForm();
                    break;
                case "releaseSalaryFormCloseCallBack":
                    // The success tip shows only when the helper reports true; the work itself
                    // runs in the background.
                    if (this.releaseSalarySlip(returnData)) {
                        String msg = ResManager.loadKDString("后台已开始进行发布工资条处理，请耐心等候。",
                                "CalPayrollTaskList_32", "swc-hsas-formplugin");
                        this.getView().showSuccessNotification(msg);
                    }
                    break;
                case "recoverSalarySlip":
                    this.recoverSalarySlip();
                    String msgRecover = ResManager.loadKDString("后台已开始进行工资条回收处理，请耐心等候。",
                            "CalPayrollTaskList_33", "swc-hsas-formplugin");
                    this.getView().showSuccessNotification(msgRecover);
                    break;
            }
        } else {
            // Rejecting any of these dialogs releases the distributed lock, so the selected tasks
            // are not left locked.
            releaseDistributedLock();
        }
    }

    private void analyzeCalTaskList(List<Long> calPayRollTaskIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("id", "in", calPayRollTaskIds);
        // Loads each task's country, org and period once; the loop below and the default-period
        // loop both walk this same collection.
        DynamicObjectCollection tasks = helper.queryOriginalCollection("id,number,country.id,org.id,startdate,enddate", new QFilter[]{qFilter});
        // The publish rule configured per task id; a task missing from this map can never count
        // any releasable persons.
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper.getReleaseSalarySlip(calPayRollTaskIds);
        List<Long> enableReleaseList = new ArrayList<>(calPayRollTaskIds.size());
        List<QFilter> permFilter = PaySalarySlipHelper.getPermFilter(CalPersonOperationEnum.OP_CREATESALARY.getPermission());
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryUnPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
        QFilter salaryPayedFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();
        // 发布工资条数量统计
        int payedTotalCount = 0;
        int unPayTotalCount = 0;
        int calPersonTotalCount = 0;
        // More than one distinct non-blank country cancels the whole selection. For tasks A and B
        // in country 1 and then C in country 2, the set reaches size 2 at C and the method
        // returns. Tasks with a blank country are ignored.
        Set<String> countrySet = new HashSet<>(tasks.size());
        String countryId = "";

        // 权限过滤策略
        Set<Long> orgIdSet = new HashSet<>(16);

        for (DynamicObject task : tasks) {
            long calTaskId = task.getLong("id");
            countryId = task.getString("country.id");
            orgIdSet.add(task.getLong("org.id"));
            if (StringUtils.isNotBlank(countryId)) {
                countrySet.add(countryId);
            }
            if (countrySet.size() > 1) {
                String msg = ResManager.loadKDString("{0}：发布工资条失败，该任务与其他所选核算任务国家/地区不一致。", "CalPayrollTaskList_34",
                        "swc-hsas-formplugin");
                this.setCalTaskCancelMessage(msg);
                releaseDistributedLock();
                return;
            }
            int payedNum = 0;
            int unPayNum = 0;
            // 配置的发布工资条规则
            ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(calTaskId);

            // 1.该任务的核算人员总数
            QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
            // Total persons of this task that the user may act on, with the permission filters
            // joined to the task filter.
            int total = calPersonHelper.count("hsas_calperson", "id",
                    PaySalarySlipHelper.getQFilterArray(new QFilter[]{calTaskFilter}, permFilter), WithDistinctable.get());
            calPersonTotalCount += total;
            // 2.可以发布的卡片
            if (releaseSalarySlipEnum != null) {
                // 核算记录条件
                QFilter calStatusFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonFilter(releaseSalarySlipEnum);
                // Paid and unpaid releasable persons are counted separately, both under the same
                // rule and permission filters; with no rule both stay 0.
                payedNum = calPersonHelper.count("hsas_calperson", "id",
                        PaySalarySlipHelper.getQFilterArray(new QFilter[]{calTaskFilter, calStatusFilter, salaryPayedFilter}, permFilter), WithDistinctable.get());
                unPayNum = calPersonHelper.count("hsas_calperson", "id",
                        PaySalarySlipHelper.getQFilterArray(new QFilter[]{calTaskFilter, calStatusFilter, salaryUnPayFilter}, permFilter), WithDistinctable.get());
            }
            // A task is releasable when either count is non-zero. Otherwise its per-task lock is
            // released at once, so only the enabled tasks stay locked.
            if (payedNum + unPayNum != 0) {
                enableReleaseList.add(calTaskId);
            } else {
                // 去除已进行分布式锁任务
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), calPersonOperationEnum.getOperationKey());
            }
            payedTotalCount += payedNum;
            unPayTotalCount += unPayNum;
        }
        // When no task qualifies, all valid tasks are cancelled with one message and nothing is
        // cached.
        if (enableReleaseList.size() == 0) {
            String msg = ResManager.loadKDString("{0}：发布工资条失败，所选数据已发布或不发布工资条、未达到或未设置发布时点。", "CalPayrollTaskSalarySlipList_0",
                    "swc-hsas-formplugin");
            setCalTaskCancelMessage(msg);
            return;
        }
        List<Long> orgIdList;
        // With several distinct orgs, the list comes from the permission service. A null result or
        // all-org permission gives an empty list, and a single org is passed through as-is.
        if (orgIdSet.size() > 1) {
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                    "29",
                    "/UHMBBGZQ65X",
                    "hsas_calperson",
                    CalPersonOperationEnum.OP_CREATESALARY.getPermission());
            if (permOrgs == null || permOrgs.hasAllOrgPerm() == true) {
                orgIdList = new ArrayList<>(10);
            } else {
                orgIdList = permOrgs.getHasPermOrgs();
            }
        } else {
            orgIdList = new ArrayList<>(orgIdSet);
        }

        // 添加缓存
        SWCPageCache cache = new SWCPageCache(this.getView());
        // The id list goes into the typed SWCPageCache; the rest are plain strings that
        // showReleaseSalaryViewForm parses back.
        cache.put("enableList", enableReleaseList);
        this.getView().getPageCache().put("unPayCount", String.valueOf(unPayTotalCount));
        this.getView().getPageCache().put("payedCount", String.valueOf(payedTotalCount));
        // countryId holds the last task's value; mixed non-blank countries were already rejected
        // above.
        this.getView().getPageCache().put("countryId", countryId);
        // 组织权限过滤
        this.getView().getPageCache().put("orgIdList", JSON.toJSONString(orgIdList));

        // 默认开始结束时间
        Date commonStartDate = null;
        Date commonEndDate = null;
        // Only enabled tasks are compared. The first sets the candidate period, and the first task
        // with a different start or end clears both and stops. So tasks with periods P, P and Q
        // give no default.
        for (DynamicObject task : tasks) {
            long calTaskId = task.getLong("id");
            if (!enableReleaseList.contains(calTaskId)) {
                continue;
            }

            Date taskStartDate = task.getDate("startdate");
            Date taskEndDate = task.getDate("enddate");
            if (commonStartDate == null && commonEndDate == null) {
                commonStartDate = taskStartDate;
                commonEndDate = taskEndDate;
            } else if (!Objects.equals(commonStartDate, taskStartDate) || !Objects.equals(commonEndDate, taskEndDate)) {
                commonStartDate = null;
                commonEndDate = null;
                break;
            }
        }
        if (commonStartDate != null && commonEndDate != null) {
            this.getView().getPageCache().put(CACHE_DEFAULT_STARTDATE, String.valueOf(commonStartDate.getTime()));
            this.getView().getPageCache().put(CACHE_DEFAULT_ENDDATE, String.valueOf(commonEndDate.getTime()));
        } else {
            this.getView().getPageCache().put(CACHE_DEFAULT_STARTDATE, "");
            this.getView().getPageCache().put(CACHE_DEFAULT_ENDDATE, "");
        }

        // When the releasable persons cover every counted person, the release form opens at once.
        // Example: 10 persons with 6 unpaid and 3 paid gives 9, so the confirmation opens first
        // and its callback uses the operation key.
        if (unPayTotalCount + payedTotalCount == calPersonTotalCount) {
            this.showReleaseSalaryViewForm();
        } else {
            FormShowParameter parameters = PaySalarySlipHelper.getPaySalConfirm(unPayTotalCount,
                    payedTotalCount, calPersonTotalCount, "payRollTask", calPayRollTaskIds.size());
            parameters.setCloseCallBack(new CloseCallBack(this,
                    this.calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey()));
            this.getView().showForm(parameters);
        }
    }

    private void showReleaseSalaryViewForm() {
        IPageCache pageCache = this.getPageCache();
        // Must run after analyzeCalTaskList: both counts are parsed with Integer.parseInt from the
        // cached strings it wrote.
        String unPayCount = pageCache.get("unPayCount");
        String payedCount = pageCache.get("payedCount");
        String countryId = pageCache.get("countryId");
        String orgString = pageCache.get("orgIdList");
        String defaultStartDate = pageCache.get(CACHE_DEFAULT_STARTDATE);
        String defaultEndDate = pageCache.get(CACHE_DEFAULT_ENDDATE);
        FormShowParameter releaseSalaryViewForm = PaySalarySlipHelper.
                getReleaseSalaryViewForm(Integer.parseInt(unPayCount), Integer.parseInt(payedCount));
        releaseSalaryViewForm.setCloseCallBack(new CloseCallBack(this, "releaseSalaryFormCloseCallBack"));
        releaseSalaryViewForm.setCustomParam("countryId", countryId);
        releaseSalaryViewForm.setCustomParam("orgIdList", orgString);
        releaseSalaryViewForm.setCustomParam(CACHE_DEFAULT_STARTDATE, defaultStartDate);
        releaseSalaryViewForm.setCustomParam(CACHE_DEFAULT_ENDDATE, defaultEndDate);

        List<Long> calTaskIds = getCalTaskIds();
        // 单个核算任务，预设发布模板；多个时为空
        if (calTaskIds.size() == 1) {
            List<Long> orgList = new ArrayList<>(10);
            if (SWCStringUtils.isNotEmpty(orgString)) {
                orgList = JSON.parseArray(orgString, Long.class);
            }
            releaseSalaryViewForm.setCustomParam("salaryViewId", PaySalarySlipHelper.getDefaultSalarySlipView(calTaskIds.get(0), orgList));
        } else {
            // With several tasks the view parameter is set to null explicitly, leaving the choice
            // to the user.
            releaseSalaryViewForm.setCustomParam("salaryViewId", null);
        }
        this.getView().showForm(releaseSalaryViewForm);
    }

    /**
     * 回收前校验
     */
    private List<Long> getTaskList(List<Long> selectIds) {
        // Keeps, in selection order, each task that has at least one released record the user may
        // recover. The others get their per-task lock released here, so they stay out of the
        // operation.
        List<Long> enableTaskList = new ArrayList<>(10);
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter(CalPersonOperationEnum.OP_RECOVERSALARY.getPermission());
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        for (Long taskId : selectIds) {
            QFilter qFilter = new QFilter("caltask.id", "=", taskId);
            int enableNum = calTableHelper.count("hsas_calperson", "id",
                    PaySalarySlipHelper.getQFilterArray(
                            new QFilter[]{qFilter, salaryFilter}, pFilter), WithDistinctable.get());
            // 不可用
            if (enableNum == 0) {
                // 去除已进行分布式锁任务
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
            } else {
                enableTaskList.add(taskId);
            }
        }
        return enableTaskList;
    }

    /**
     * 选择工资条记录中可回收
     */
    private Map<String ,String> getRecoverData(List<Long> selectIds) {
        // 通过任务ID获取核算人员数据
        if (selectIds == null || selectIds.size() == 0) {
            return null;
        }
        // Counts run over all surviving tasks at once, not per task, and use the recovery
        // permission filters.
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter(CalPersonOperationEnum.OP_RECOVERSALARY.getPermission());
        Map<String ,String> resultMap = new HashMap<>(3);
        int totalNum = 0;
        int enableNum = 0;
        int disenableNum = 0;
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        QFilter qFilter = new QFilter("caltask.id", "in", selectIds);
        // Both counts include only rows whose calmainid is 0, so total and enable are measured
        // over the same rows.
        qFilter.and(new QFilter("calmainid", "=", 0L));
        totalNum = calTableHelper.count("hsas_calperson", "id",
                PaySalarySlipHelper.getQFilterArray(new QFilter[]{qFilter}, pFilter), WithDistinctable.get());

        enableNum = calTableHelper.count("hsas_calperson", "id",
                PaySalarySlipHelper.getQFilterArray(
                        new QFilter[]{qFilter, salaryFilter}, pFilter), WithDistinctable.get());
        // Example: 8 matching records of which 5 are released gives disenable 3.
        disenableNum = totalNum - enableNum;
        resultMap.put("total", String.valueOf(totalNum));
        resultMap.put("enable", String.valueOf(enableNum));
        resultMap.put("disenable", String.valueOf(disenableNum));
        return resultMap;
    }

    /**
     * 弹出二次确认对话框
     */
    private void showSecondConfirm(Map<String ,String> resultMap, List<Long> selectIds) {
        String enableNum = "0";
        if (resultMap != null) {
            enableNum = resultMap.getOrDefault("enable", "0");
        }
        // A null map, meaning no task survived getTaskList, or zero released records cancels all
        // tasks and releases the lock.
        if (resultMap == null || "0".equals(enableNum)) {
            String msg = ResManager.loadKDString("{0}：回收工资条失败，所选核算任务中核算记录未发布工资条，或发布的工资条已回收或已失效。",
                    "CalPayrollTaskList_19", "swc-hsas-formplugin");
            setCalTaskCancelMessage(msg);
            releaseDistributedLock();
        } else {
            // Opens the modal hsas_recoverconfirm form with the counts as integers; calTableNum is
            // the number of surviving tasks, and accepting returns through the recoverSalarySlip
            // action.
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setCloseCallBack(new CloseCallBack(this, "recoverSalarySlip"));
            parameters.setCustomParam("totalNum", Integer.parseInt(resultMap.get("total")));
            parameters.setCustomParam("calTableNum", selectIds.size());
            parameters.setCustomParam("enable", Integer.parseInt(enableNum));
            parameters.setCustomParam("disenable", Integer.parseInt(resultMap.get("disenable")));
            parameters.setFormId("hsas_recoverconfirm");
            this.getView().showForm(parameters);
        }
    }

    /**
     * 发布工资条
     */
    private boolean releaseSalarySlip(Map<String, Object> returnData) {
        // Reads what the release form returned. A missing useview flag counts as false, and the
        // custom period may be null.
        SWCPageCache cache = new SWCPageCache(this.getView());
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) returnData.get("calSalarySlipView");
        // 配置发放模板
        Boolean isUseOldView;
        if (returnData.get("useview") == null) {
            isUseOldView = Boolean.FALSE;
        } else {
            isUseOldView = (Boolean) returnData.get("useview");
        }
        Date customStartDate = (Date) returnData.get("customStartDate");
        Date customEndDate = (Date) returnData.get("customEndDate");
        // Only the tasks that analyzeCalTaskList found releasable are published, not the whole
        // selection.
        List<Long> taskIdList = cache.get("enableList", List.class);
        // The helper gets the view, so it can report back to the user; its boolean result decides
        // whether closedCallBack shows the background tip.
        return PaySalarySlipHelper.releaseSalarySlip(this.getView(), dto, taskIdList, null,
                isUseOldView, Boolean.FALSE, Boolean.FALSE, customStartDate, customEndDate);
    }

    /**
     * 回收工资条
     */
    private void recoverSalarySlip() {
        // 通过任务ID获取核算人员数据
        List<Long> taskIds = this.getCalTaskIds();
        // Task ids come from getCalTaskIds, and the helper starts the background recovery for
        // them.
        PaySalarySlipHelper.recoverSalarySlip(taskIds, null);
    }

    /**
     * 设置核算任务取消原因
     */
    private void setCalTaskCancelMessage(String msg) {
        // Every valid task is also appended to the invalid list and marked cancelled. Its message
        // is built by putting the task number into {0}, e.g. task number T1 gives "T1：" followed
        // by the reason.
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        //遍历有效任务
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            //非法核算任务集合
            List<CalPayRollTask> calPayRollTasks = calPayRollTaskContext.getInvalidDatas();
            calPayRollTasks.add(calPayRollTask);

            //设置任务取消标识
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            //设置任务取消原因
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(msg, calPayRollTask.getNumber()));
        }
        //弹出核算任务取消提示框
        this.showErrMsg();
    }

}
