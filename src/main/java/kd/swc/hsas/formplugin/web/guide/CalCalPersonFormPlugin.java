/*
 * Runs the calculation dialog for one or more payroll calculation tasks, from listing eligible
 * persons to starting the calculation in the background. initEntry filters each task's persons by
 * data rule, fills the summary rows, drops tasks with nobody eligible and saves the task context
 * as JSON in the parent view's page cache, which every later step reads back. Before startcal or
 * confirm, beforeDoOperation checks permission, selected states and, for small batches,
 * certificates, and may cancel to ask about new formula versions; confirmCallBack records the
 * answer per task and re-invokes the operation with a flag that skips the checks. afterDoOperation
 * then hands the work to a thread pool, returns the task counts and a cache UUID to the parent and
 * closes; the worker reports progress, check results and errors through application caches keyed
 * by that UUID.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * Keeps no instance state besides constants; everything shared between events lives in the
 * dialog's or the parent's page cache, or in application caches.
 */
public class CalCalPersonFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CalCalPersonFormPlugin.class);
    /**
     * Operation keys handled here; each is paired with its own confirm callback ID, so the
     * operation re-invoked after the version prompt matches the one first pressed.
     */
    public static final String START_CAL = "startcal"; // 开始计算按钮
    public static final String CONFIRM_CAL = "confirm"; // 确定按钮
    /**
     * Callback IDs for the new-version prompt; confirmCallBack re-invokes confirm only for the
     * open-tax ID and startcal for any other ID.
     */
    public static final String CONFIRM_NEWVERSOIN = "confirm_newversion";// 计算公式有新版本,统一使用新版本
    public static final String OPENTAX_CONFIRM_NEWVERSOIN = "opeantax_confirm_newversion";// 计算公式有新版本,统一使用新版本
    /**
     * Column keys of entryentity, added to the TableValueSetter by initEntry in this order, which
     * must match the order of values in each row.
     */
    public static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname"; //薪酬福利核算任务
    public static final String CAL_PERSON_COUNT = "calpersoncount"; //任务人数
    public static final String CAN_OPERATION_COUNT = "canoperationcount"; //可执行核算人数
    public static final String NOT_OPERATION_COUNT = "notoperationcount"; //不可执行核算人数

    /**
     * Permission item passed to hasPerm together with the app and entity identifiers.
     */
    private static final String CAL_PERMID = "4730fc9f000025ae";//计算权限点id

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the two calculation keys are intercepted; other operations pass through untouched.
        if (SWCStringUtils.equals(operate.getOperateKey(), START_CAL)) {
            beforeCalOperation(args, operate, START_CAL, CONFIRM_NEWVERSOIN);
        } else if (SWCStringUtils.equals(CONFIRM_CAL, operate.getOperateKey())) {
            beforeCalOperation(args, operate, CONFIRM_CAL, OPENTAX_CONFIRM_NEWVERSOIN);
        }
    }

    /**
     * 检查计算权限
     */
    private boolean checkCalPerms(){
        logger.info("checkCalPerms begin");
        // On a missing permission it shows the error and returns false, and the caller cancels the
        // operation.
        if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X","hsas_calperson",CAL_PERMID)){
            getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“计算”权限，请联系管理员。","CalCalPersonFormPlugin_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        logger.info("checkCalPerms end");
        return true;
    }

    private void beforeCalOperation(BeforeDoOperationEventArgs args, FormOperate operate, String operationCode, String callBackCode) {

        logger.info("beforeCalOperation begin,key:{}", operate.getOperateKey());
        // Set on every pass, including the re-invoked one, before any check can cancel.
        operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        // The operation-code variable is set only when confirmCallBack re-invokes the operation,
        // so its presence skips every check and the version prompt and lets the operation run
        // straight into afterDoOperation.
        if (!operate.getOption().tryGetVariableValue(operationCode, new RefObject())) {
            // The task list read here holds only tasks with at least one eligible person, because
            // initEntry removed the others before saving the context.
            CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
            List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();

            if(!checkCalPerms()){
                args.setCancel(true);
                return;
            }

            //校验任务中的复选框
            if (checkChoose(operationCode)) {
                args.setCancel(true);
                return;
            }

            // Sums eligible persons over all tasks, for example tasks with 3 and 5 persons give 8;
            // a total of 0 cancels without any message.
            int canCalTotalCount = 0;
            for (CalPayRollTask validData : validDatas) {
                canCalTotalCount += validData.getCalPersons().size();
            }
            if (canCalTotalCount == 0) {
                args.setCancel(true);
                return;
            }

            //超过同步校验人数上限的走异步校验.
            if(canCalTotalCount <= CalConstants.SYN_CHECK_CERT_MAX_KEY){
                if(!checkCert(validDatas)){
                    args.setCancel(true);
                    return;
                }
            }

            // Set when any task reports a new formula or grade version; one prompt then covers all
            // tasks.
            boolean flag = false;
            for (CalPayRollTask validData : validDatas) {
                // 初始化收入项计算公式版本和非税收入计算公式等级版本
                SWCPageCache swcPageCache = new SWCPageCache(getView());
                Map<String, Object> versionData = new HashMap<>(16);
                String confirmMessage = CalHelper.initCalFormulaGradeInfo(validData, versionData);
                // Version data is stored per task ID in the dialog's page cache; confirmCallBack
                // and asynDoCal read and update it under the same key.
                swcPageCache.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                if (SWCStringUtils.isNotEmpty(confirmMessage)) {
                    flag = true;
                }
            }
            // Cancelling here stops the first pass; the real run happens only after
            // confirmCallBack re-invokes the operation with the skip flag.
            if (flag) {
                args.setCancel(true);
                getView().showConfirm(ResManager.loadKDString("有计算元素产生新版本，是否全部应用新版本参与计算。", "CalCalPersonFormPlugin_1", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackCode, this));
            }
        }
    }

    /**
     * Returns true to block the operation; startcal always passes, and only confirm validates the
     * four state fields.
     */
    private boolean checkChoose(String operationCode) {
        if (!SWCStringUtils.equals(operationCode, CONFIRM_CAL)) {
            return false;
        }
        String unCalState = (String) getModel().getValue("uncalstate");
        String partialCaledState = (String) getModel().getValue("partialcaledstate");
        String errorState = (String) getModel().getValue("errorstate");
        String caledState = (String) getModel().getValue("caledstate");
        // An empty value in any of the four fields blocks the operation.
        if (SWCStringUtils.isEmpty(unCalState) || SWCStringUtils.isEmpty(partialCaledState) || SWCStringUtils.isEmpty(errorState) || SWCStringUtils.isEmpty(caledState)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择至少一种核算状态的核算记录执行计算操作。", "CalCalPersonFormPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        // All four fields at "0" also block; for example "0", "0", "0", "1" passes because one
        // state is selected.
        if (SWCStringUtils.equals(unCalState, "0") && SWCStringUtils.equals(partialCaledState, "0") && SWCStringUtils.equals(errorState, "0")
                && SWCStringUtils.equals(caledState, "0")) {
            getView().showErrorNotification(ResManager.loadKDString("请选择至少一种核算状态的核算记录执行计算操作。", "CalCalPersonFormPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Runs after the operation, which is only reached when beforeDoOperation did not cancel.
        if (SWCStringUtils.equals(operate.getOperateKey(), START_CAL) || SWCStringUtils.equals(operate.getOperateKey(), CONFIRM_CAL)) {
            afterCalOperation(operate.getOperateKey());
        }
    }

    /**
     * Builds the state-to-mode map passed to CalHelper.startCal: startcal uses fixed values for
     * every state, while confirm copies the four field values as selected on the page.
     */
    private Map<String, String> getCalModeMap(String operateKey) {
        Map<String, String> calModeMap = new HashMap<>(4);
        if ("startcal".equals(operateKey)) {
            calModeMap.put("uncalstate", "4");
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
        } else {
            // 确定计算按页面勾选的核算状态
            String unCalState = (String) getModel().getValue("uncalstate");
            String partialCaledState = (String) getModel().getValue("partialcaledstate");
            String errorState = (String) getModel().getValue("errorstate");
            String caledState = (String) getModel().getValue("caledstate");
            calModeMap.put("uncalstate", unCalState);
            calModeMap.put("partialcaledstate", partialCaledState);
            calModeMap.put("errorstate", errorState);
            calModeMap.put("caledstate", caledState);
        }
        return calModeMap;
    }

    /**
     * 真实计算入口
     */
    private void afterCalOperation(String operateKey) {
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Map<String, String> calModeMap = getCalModeMap(operateKey);
        boolean resultCheck = getModel().getDataEntity().getBoolean("resultcheck");
        boolean resetProration = getModel().getDataEntity().getBoolean("prorationevent");
        // A fresh UUID per run keys all caches the worker writes and is returned to the parent so
        // it can find progress and results.
        String cacheUUID = UUID.randomUUID().toString();
        RequestContext ctx = RequestContext.get();

        ThreadPools.executeOnce("GET_DO_CAL_POOL", () -> {
            // The worker thread gets a copy of the caller's request context, so context lookups
            // inside asynDoCal, such as the current user ID, see the same request.
            RequestContext.copyAndSet(ctx);
            logger.info("asynDoCal,traceId={}", ctx.getTraceId());
            asynDoCal(cacheUUID, calPersonOperationEnum, validDatas, swcPageCache, calModeMap, resultCheck, calPayRollTaskContext,resetProration);
        });

        // Writes the context back to the parent page cache so the parent sees the task list used
        // for this run.
        setCalPayRollTaskContext(calPayRollTaskContext);
        Map<String, Object> backData = new HashMap<>(2);
        // Maps task ID to eligible-person count, for example {1001 → 3, 1002 → 5}, giving the
        // parent the size of each task's work.
        Map<Long, Integer> taskPersonCountMap = new HashMap<>(16);
        for (CalPayRollTask validData : validDatas) {
            taskPersonCountMap.put(validData.getCalPayRollTaskId(), validData.getCalPersons().size());
        }
        backData.put("taskInfo", taskPersonCountMap);
        backData.put("cacheUUID", cacheUUID);
        if (CONFIRM_CAL.equals(operateKey)) {
            backData.put("isOneCalTaskForTax", Boolean.TRUE);
        }

        // Flag is set in the parent's page cache before the data is returned and the dialog
        // closes.
        getView().getParentView().getPageCache().put("invokeOperation", "true");
        getView().returnDataToParent(backData);
        getView().close();
    }

    /**
     * Runs on the pool thread; per task it checks for a running or mutually exclusive calculation,
     * starts the calculation with that task's chosen versions and logs it, then publishes the
     * parameters, the failed-person count and any errors to caches keyed by cacheUUID.
     */
    private void asynDoCal(String cacheUUID, CalPersonOperationEnum calPersonOperationEnum, List<CalPayRollTask> validDatas, SWCPageCache swcPageCache, Map<String, String> calModeMap, boolean resultCheck, CalPayRollTaskContext calPayRollTaskContext, boolean resetProration) {
        //超过同步校验人数上限时,在此处做校验.
        int calPersonCount = validDatas.stream().mapToInt(validData -> validData.getCalPersons().size()).sum();
        if(calPersonCount > CalConstants.SYN_CHECK_CERT_MAX_KEY){
            if(!asynCheckCert(validDatas, cacheUUID)){
                return;
            }
        }
        // One batch number per run ties the request-parameter cache written below to every
        // startCal call of this run.
        String batchNum = CalRequestHelper.getBatchNum();
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));
        StringBuilder errorMsg = new StringBuilder();

        // 将算薪需要的其他参数也放到缓存里面
        Map<String, Object> calRequestParams = new HashMap<>(16);
        calRequestParams.put("cacheUUID", cacheUUID);
        calRequestParams.put("traceId", calPayRollTaskContext.getTraceId());
        calRequestCache.put("cal_param", calRequestParams);
        getView().getFormShowParameter();
        String resultMsg = ResManager.loadKDString("计算成功", "CalCalPersonFormPlugin_4", "swc-hsas-formplugin", new Object[0]);
        // 计算核算
        List<Map<String, Object>> calParamList = new ArrayList<>(10);
        // 锁定过或者正在核算中的人要从核算进度条的总数量中扣减
        int checkFailCount = 0;
        for (CalPayRollTask validData : validDatas) {
            try {
                // A busy or conflicting task has its lock released, its persons counted as failed
                // and its reason appended to errorMsg; continue also skips the operation log for
                // it.
                if(!checkIsCaling(validData, errorMsg)){
                    checkFailCount += validData.getCalPersons().size();
                    //释放锁
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()),calPersonOperationEnum.getOperationKey());
                    logger.error("the task is caling, taskNumber = {}", validData.getNumber());
                    continue;
                }
                logger.info("asynDoCal begin,taskId={},time={}", validData.getCalPayRollTaskId(), System.currentTimeMillis());
                // Reads the version map stored by beforeCalOperation, possibly changed by
                // confirmCallBack, and passes its formula_grade_verion entry to startCal.
                Map<String, Object> versionData = (Map<String, Object>) swcPageCache.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                Map<String, Object> map = CalHelper.startCal(validData, (Map<String, List<Long>>) versionData.get("formula_grade_verion"), calModeMap, resultCheck, batchNum, cacheUUID,resetProration);
                calParamList.add(map);
                logger.info("asynDoCal end,taskId={},time={}", validData.getCalPayRollTaskId(), System.currentTimeMillis());
            } catch (Exception e) {
                //释放锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()),calPersonOperationEnum.getOperationKey());
                logger.error("startCal error", e);
                errorMsg.append(e.getMessage());
                resultMsg = e.getMessage();
                checkFailCount += validData.getCalPersons().size();
            }
            // 记录操作日志
            addLog(getView().getParentView(), resultMsg);
        }
        // 锁定的人要从总数量中扣减
        CalHelper.cacheFinishPerson(cacheUUID, checkFailCount);
        ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        calParamCache.put("cal_param", calParamList);
        if (errorMsg.length() > 0) {
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
            appCache.put("cal_param", errorMsg.toString());
        }
    }

    /**
     * Returns false and appends a line to errorMsg when the task conflicts with another operation
     * or already has a record in the calculating state; the mutex check runs first and stops at
     * its own message.
     */
    private boolean checkIsCaling(CalPayRollTask calPayRollTask, StringBuilder errorMsg) {
        String calingMsg = ResManager.loadKDString("%s正在计算中，请稍候。", "CalCalPersonFormPlugin_6", "swc-hsas-formplugin", new Object[0]);
        String mutexMsg = null;
        mutexMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.OP_CAL);
        if (SWCStringUtils.isNotEmpty(mutexMsg)) {
            errorMsg.append(mutexMsg).append("\n");
            return false;
        }
        if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "1", null)) {
            // The loaded message holds a %s that receives the task number.
            errorMsg.append(String.format(Locale.ROOT, calingMsg, calPayRollTask.getNumber())).append("\n");
            return false;
        }
        return true;
    }

    /**
     * Logs only when the parent is the hsas_calpersonlist form and otherwise does nothing; the log
     * always uses the startcal key and the fixed success description.
     */
    private void addLog(IFormView view, String msg) {
        if (view == null) {
            return;
        }
        if (!"hsas_calpersonlist".equals(view.getEntityId())) {
            return;
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("计算", "CalCalPersonFormPlugin_3", "swc-hsas-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("计算成功", "CalCalPersonFormPlugin_4", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(getView(), START_CAL, opNameBridge, null, opDescBridge);
    }

    /**
     * Handles the new-version prompt: Yes builds a new calculation version for every task that has
     * a cache-key map, any other answer falls back to the previous versions or builds one when
     * none exist; in every case the operation is re-invoked with its skip flag.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (SWCStringUtils.equals(event.getCallBackId(), CONFIRM_NEWVERSOIN) || SWCStringUtils.equals(event.getCallBackId(), OPENTAX_CONFIRM_NEWVERSOIN)) {
            CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
            List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
            CalTableCalService calService = new CalTableCalService();
            SWCPageCache page = new SWCPageCache(getView());
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                for (CalPayRollTask validData : validDatas) {
                    Map<String, Object> versionData = (Map<String, Object>) page.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                    Map<String, Object> formulaAndGradeMap = (Map<String, Object>) versionData.get("formula_grade_cachekey");
                    // Tasks without a cache-key map keep their version data unchanged.
                    if (formulaAndGradeMap != null) {
                        // The new version number is stored in the map before cacheVersionData,
                        // which receives both the version data and this map.
                        String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                        formulaAndGradeMap.put("calVersionNo", calVersionNo);
                        calService.cacheVersionData(versionData, formulaAndGradeMap, true);
                        page.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                    }
                }
            } else {
                for (CalPayRollTask validData : validDatas) {
                    Map<String, Object> versionData = (Map<String, Object>) page.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                    // 改为守薪版本
                    Map<String, List<Long>> collection = (Map<String, List<Long>>) versionData.get("formula_grade_verionold");
                    // Tasks without previous versions are left as they are.
                    if (collection != null) {
                        // Previous versions count as present only when the map holds a non-empty
                        // formulaBaseIdList; otherwise a version is built exactly as for Yes.
                        boolean exist = checkDataExist(collection);
                        if (exist) {
                            versionData.put("formula_grade_verion", collection);
                        } else {
                            // 当守薪版本不存在时，使用创建最新版本一致的服务来创建当前版本。
                            Map<String, Object> formulaAndGradeMap = (Map<String, Object>) versionData.get("formula_grade_cachekey");
                            String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                            formulaAndGradeMap.put("calVersionNo", calVersionNo);
                            calService.cacheVersionData(versionData, formulaAndGradeMap, true);
                        }
                        page.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                    }
                }
            }
        }
        // beforeCalOperation looks for this variable, so the re-invoked operation skips the checks
        // and the prompt.
        OperateOption operateOption = OperateOption.create();
        if (SWCStringUtils.equals(event.getCallBackId(), OPENTAX_CONFIRM_NEWVERSOIN)) {
            operateOption.setVariableValue(CONFIRM_CAL, "true");
            getView().invokeOperation(CONFIRM_CAL, operateOption);
        } else {
            operateOption.setVariableValue(START_CAL, "true");
            getView().invokeOperation(CalCalPersonFormPlugin.START_CAL, operateOption);
        }
    }

    /**
     * For each task, filterCalData applies the operation's data-rule filter to find eligible
     * persons, which replace the task's person list; each row shows total, eligible and their
     * difference, for example 10 and 7 give 3. Returns the eligible total and saves the context.
     */
    public int initEntry(CalPayRollTaskContext calPayRollTaskContext) {
        long startTime = System.currentTimeMillis();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME);
        tableValueSetter.addField(CAL_PERSON_COUNT);
        tableValueSetter.addField(CAN_OPERATION_COUNT);
        tableValueSetter.addField(NOT_OPERATION_COUNT);
        Iterator<CalPayRollTask> iterator = calPayRollTaskContext.getValidDatas().iterator();
        // The data-rule filter is fetched once and reused for every task.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", calPersonOperationEnum.getPermission());
        int sumValidatorCalPersons = 0;
        while (iterator.hasNext()) {
            CalPayRollTask validData = iterator.next();
            Long calPayRollTaskId = validData.getCalPayRollTaskId();
            int calPersonCount = validData.getCountCalPersons();
            List<Long> calPersonIds = CalPayRollTaskCalHelper.filterCalData(calPayRollTaskId, calPersonOperationEnum, validData.getOpenTaxCal(), authorizedDataRuleQFilter);
            validData.setCalPersons(calPersonIds);
            int validatorCalPersonCount = calPersonIds.size();
            tableValueSetter.addRow(new Object[]{validData.getName(), calPersonCount, validatorCalPersonCount, calPersonCount - validatorCalPersonCount});
            // A task with no eligible person still gets its row, but its lock is released and it
            // is removed from the saved context, so later steps never see it.
            if (validatorCalPersonCount == 0) {
                //释放锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                iterator.remove();
            }
            sumValidatorCalPersons += validatorCalPersonCount;
        }
        // All rows are created in one batch after the loop, using the values collected above.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        logger.info("多核算任务查询并创建分录耗时：{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        setCalPayRollTaskContext(calPayRollTaskContext);
        logger.info("多核算任务缓存上下文对象耗时：{}", System.currentTimeMillis() - startTime);
        return sumValidatorCalPersons;
    }

    /**
     * False for an empty map or when formulaBaseIdList is missing or empty.
     */
    private boolean checkDataExist(Map<String, List<Long>> collection) {
        if (collection.size() == 0) {
            return false;
        }
        List<Long> baseIdsList = collection.get("formulaBaseIdList");
        return !CollectionUtils.isEmpty(baseIdsList);
    }

    /**
     * Deserializes a fresh copy on each call, so changes to the context last only if
     * setCalPayRollTaskContext writes it back.
     */
    public CalPayRollTaskContext getCalPayRollTaskContext() {
        return SerializationUtils.fromJsonString(getView().getParentView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
    }

    public void setCalPayRollTaskContext(CalPayRollTaskContext calPayRollTaskContext) {
        getView().getParentView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
    }

    /**
     * 计算前校验入口，校验结果不为true时，弹窗信息提示结果，并中断计算。
     */
    @SuppressWarnings("unchecked")
    protected boolean checkCert(List<CalPayRollTask> validDatas) {
        if (CollectionUtils.isEmpty(validDatas)){
            return true;
        }

        // 计算名单id
        Set<Long> calPersonIdSet = new HashSet<>(16);
        for (CalPayRollTask calTask : validDatas) {
            if (CollectionUtils.isNotEmpty(calTask.getCalPersons())) {
                calPersonIdSet.addAll(calTask.getCalPersons());
            }
        }

        if(CollectionUtils.isEmpty(calPersonIdSet)){
            return true;
        }

        // 校验入口
        Map<String, Object> result = CalHelper.checkCert(new ArrayList<>(calPersonIdSet),validDatas);

        // 存在提示信息、错误信息
        CalHelper.handlePrompts(result, this.getView());
        // 校验结果
        return (boolean) result.get("success");
    }

    /**
     * 异步计算前校验
     */
    private boolean asynCheckCert(List<CalPayRollTask> validDatas, String cacheUUID) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        Map<String,Object> currentResult = null;
        Integer finishCheckCertCount = 0;
        for (CalPayRollTask calPayRollTask : validDatas) {
            Map<String,Object> result = CalHelper.checkCert(new ArrayList<>(calPayRollTask.getCalPersons()),
                    Lists.newArrayList(calPayRollTask));
            boolean success = (boolean)result.get("success");
            String msg = (String)result.get("msg");
            String infoType = (String)result.get("infoType");
            finishCheckCertCount += calPayRollTask.getCalPersons().size();
            appCache.put(String.format(Locale.ROOT,"finish_check_cert_%s",cacheUUID),finishCheckCertCount);
            if(!success){
                appCache.put(String.format(Locale.ROOT,"check_cert_fail_%s",cacheUUID),"1");
                appCache.put(String.format(Locale.ROOT,"check_cert_result_%s",cacheUUID),result);
                return false;
            }
            if(SWCStringUtils.isEmpty(msg)){
                currentResult = result;
                continue;
            }
            if(currentResult == null){
                currentResult = result;
                continue;
            }
            int compareResult = CalHelper.compareInfoLevel((String)currentResult.get("infoType"),infoType);
            if(compareResult < 0){
                currentResult = result;
            }else if(compareResult == 0){
                List<String> currentMessageList = (List<String>)currentResult.getOrDefault("messageList",new ArrayList<>(10));
                List<String> messageList = (List<String>)result.getOrDefault("messageList",new ArrayList<>(10));
                for (String message : messageList) {
                    if(!currentMessageList.contains(message)){
                        currentMessageList.add(message);
                    }
                }
                currentResult.put("messageList",currentMessageList);
            }
        }
        if(currentResult == null){
            return false;
        }
        // The kept result's messages are joined with newlines into msg, for example ["a", "b"]
        // becomes "a\nb", before the result is cached for the parent to read.
        List<String> messageList = (List<String>)currentResult.getOrDefault("messageList",new ArrayList<>(10));
        StringBuilder sb = new StringBuilder();
        for (String message : messageList) {
            if(sb.length() > 0){
                sb.append('\n');
            }
            sb.append(message);
        }
        currentResult.put("msg",sb.toString());
        appCache.put(String.format(Locale.ROOT,"check_cert_result_%s",cacheUUID),currentResult);
        return true;
    }
}
