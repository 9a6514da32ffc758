/*
 * A list page plugin drives a historical-data import task through its stages: import,
 * pre-processing, data checking, audit and reverse audit, writing in, and reverse writing. Each
 * button is first gated by a permission check in beforeDoOperation, then by the task's stored
 * status and by any verify record still marked as processing. Long-running stages save a verify
 * record in its own transaction and register a background task under that record's id. The work is
 * then handed to a thread pool or a remote service, and a modal progress page opens. Its close
 * callback refreshes the list, so verify records and task status form the shared state between
 * stages.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.importtaskguide.DataPreDealTask;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.constants.ImportTaskConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 历史数据迁移向导操作列表页面插件
 */
public class ImportTaskGuideOpereateBillList extends SWCCoreBaseBillList {

    /**
     * Shared logger for every instance; it records transaction and remote-call failures with the
     * full exception.
     */
    private static final Log logger = LogFactory.getLog(ImportTaskGuideOpereateBillList.class);

    /**
     * Operation keys that the list buttons send. beforeDoOperation and checkHaveButtonPerm switch
     * on them, so renaming one here without renaming the button's key makes the button do nothing.
     */
    private static final String DONOTHING_DATAPREDEAL = "donothing_datapredeal";
    private static final String DONOTHING_CHECK = "donothing_check";
    private static final String DONOTHING_IMPORT = "donothing_import";
    /**
     * The actions from here down are close-callback ids, not operation keys. closedCallBack
     * matches them to decide which finished dialog is reporting back.
     */
    private static final String IMPORTDATA = "importData";
    private static final String CHECKPROGRESS = "checkprogress";
    private static final String DATAPREDEAL = "dataPreDeal";
    private static final String IMPORTINGDATA = "importingData";
    /**
     * 查看报告
     */
    private static final String VIEW_VERIFYREPORT = "donothing_viewverifyreport";
    /**
     * 审核
     */
    private static final String AUDIT = "donothing_audit";
    /**
     * 反审核
     */
    private static final String UNAUDIT = "donothing_unaudit";

    /**
     * 写入
     */
    private static final String WRITEIN = "donothing_writein";

    /**
     * 反写入
     */
    private static final String UNWRITEIN = "donothing_unwritein";

    /**
     * MessageFormat pattern whose {0} is the verify record id. It is the cache key for the JSON
     * set of calculation task ids touched by a reverse write.
     */
    private static String UNWRITE_PARAM_CALTASK = "unwrite_param_caltask_{0}";

    /**
     * MessageFormat pattern with {0} as the verify record id and {1} as a calculation task id. It
     * is the cache key for the JSON list of batch indexes belonging to that calculation task.
     */
    private static String UNWRITE_PARAM_TEMPORARY_BATCH = "unwrite_param_temporary_batch_{0}_{1}";

    /**
     * MessageFormat pattern with {0} as the verify record id and {1} as a global batch index. It
     * is the cache key for one JSON chunk of at most 10000 temporary data ids.
     */
    private static String UNWRITE_PARAM_TEMPORARYID = "unwrite_param_temporaryid_{0}_{1}";

    /**
     * Operation types "0" and "1" are the ones saveVerifyRecord stores for pre-processing and
     * checking. The report list filters on them when opened from the dealandcheck tab.
     */
    private final static Set<String> OPERATIONTYPE_SET_DEALANDCHECK = new HashSet<>(2);

    /**
     * Operation types "2" and "3" are the ones stored for writing in and reverse writing. The
     * report list filters on them when opened from the approveandwrite tab.
     */
    private final static Set<String> OPERATIONTYPE_SET_APPROVEANDWRITE = new HashSet<>(2);

    static {
        OPERATIONTYPE_SET_DEALANDCHECK.add("0");
        OPERATIONTYPE_SET_DEALANDCHECK.add("1");
        OPERATIONTYPE_SET_APPROVEANDWRITE.add("2");
        OPERATIONTYPE_SET_APPROVEANDWRITE.add("3");
    }

    /**
     * Every button passes through here. Permission is checked first, then each key runs its own
     * guard or action. Write-in and reverse write-in always cancel the framework operation,
     * because the whole job is started from this plugin.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The task id, creator and template id come from custom params set by whoever opened this
        // list. The creator arrives as a String and is parsed to a Long only when pre-processing
        // runs.
        Long importTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("importTaskId");
        String creatorId = (String)this.getView().getFormShowParameter().getCustomParam("creator");
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();

        // 没有按钮权限
        if (!checkHaveButtonPerm(opKey)) {
            args.setCancel(true);
            return;
        }
        // This is null when the option already carries the batchop_completed variable. The audit
        // and reverse-audit status checks below therefore run only when that marker is absent, and
        // are skipped on the completion pass.
        OperateOption operateOption = this.batchOpCompleted(formOperate);
        switch (opKey) {
            case DONOTHING_IMPORT:
                // 导入
                opeanImportStartPage();
                break;
            case DONOTHING_DATAPREDEAL:
                // 数据预处理
                Long migrationtplId = (Long)this.getView().getFormShowParameter().getCustomParam("migrationtplId");
                preDealData(importTaskId, args,Long.parseLong(creatorId),migrationtplId);
                break;
            case DONOTHING_CHECK:
                // 数据校验
                checkData(importTaskId, args);
                break;
            // Delete is refused if the task is closed, or if a verify record for it is still
            // processing. checkIsRunning shows its own tip when it blocks.
            case "delete":
                // 如果当前任务已关闭，不可以删除操作。
                if (checkTaskStatus(false, true)) {
                    args.setCancel(true);
                    break;
                }
                if (checkIsRunning(importTaskId)) {// 如果当前任务有其他后台任务在执行，不可以删除操作。
                    args.setCancel(true);
                }
                break;
            case VIEW_VERIFYREPORT:
                // 查看报告
                if (checkTaskStatus(false, true)) {
                    return;
                }
                openVerifyReportView();
                break;
            // Audit goes ahead if at least one selected row is in status "3", which the tip text
            // calls check succeeded. Reverse audit below needs status "4", which it calls audited.
            case AUDIT:
                // 审核，校验选中数据状态为校验成功
                if (operateOption != null && !checkUpdateStatusData(getSelectedDataIdList(), "3")) {
                    args.setCancel(true);
                }
                break;
            case UNAUDIT:
                // 反审核，校验选中数据状态为已审核
                if (operateOption != null && !checkUpdateStatusData(getSelectedDataIdList(), "4")) {
                    args.setCancel(true);
                }
                break;
            default:
                // These two keys are not listed as cases, so they are matched in the default
                // branch. The cancel afterwards stops the framework from running a standard
                // operation for them.
                if (WRITEIN.equals(opKey)) {
                    writeIn(importTaskId);
                    args.setCancel(true);
                } else if (UNWRITEIN.equals(opKey)) {
                    // 反写入
                    unWriteIn(importTaskId, getSelectedDataIdList());
                    args.setCancel(true);
                }
        }
    }

    /**
     * This runs only after the operation has gone ahead. After a delete, the task status is
     * recomputed through the single-argument overload, because removed rows can change it. Audit
     * and reverse audit only notify and refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if ("delete".equals(opKey)) {
            Long importTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("importTaskId");
            ImportTaskUtils.updateImportTaskStatus(importTaskId);
        } else if (AUDIT.equals(opKey)) {// 审核
            this.getView().showSuccessNotification(
                ResManager.loadKDString("审核成功。", "ImportTaskGuideOpereateBillList_31", "swc-hsas-formplugin"));
            this.getView().invokeOperation("refresh");
        } else if (UNAUDIT.equals(opKey)) {// 反审核
            this.getView().showSuccessNotification(
                ResManager.loadKDString("反审核成功。", "ImportTaskGuideOpereateBillList_32", "swc-hsas-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 数据校验
     *
     * @param importTaskId
     * @param args
     */
    private void checkData(Long importTaskId, BeforeDoOperationEventArgs args) {
        // checkTaskStatus(true, true) blocks both while another stage is running and once the task
        // is closed, and it shows its own message. Here the method just stops.
        boolean isClosed = checkTaskStatus(true, true);
        if (isClosed) {
            return;
        }
        // 如果当前任务有其他后台任务在执行，不可以执行校验。
        if (checkIsRunning(importTaskId)) {
            args.setCancel(true);
            return;
        }
        // Only rows in data status "1" or "2" are checked. The error text treats these as
        // pre-processed. If none match, the operation is cancelled before any record or background
        // task is created.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask.id", "=", importTaskId);
        filter.and("datastatus", "in", Arrays.asList("1", "2"));
        int count = helper.count(new QFilter[] {filter});
        if (count == 0) {
            args.setCancel(true);
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("所有数据的数据状态都不是已预处理状态，无法进行执行校验。",
                        "ImportTaskGuideOpereateBillList_6", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Date startTime = new Date();
        String writeTaskType = (String)this.getView().getFormShowParameter().getCustomParam("writetasktype");
        // 保存校验记录信息
        Long verifyRecordId = saveVerifyRecord(count, importTaskId, startTime, "1", "4");
        // 创建后台任务
        Map<String, Object> params = new HashMap<>(16);
        String name =
            ResManager.loadKDString("历史数据迁移任务执行校验-%s", "ImportTaskGuideOpereateBillList_3", "swc-hsas-formplugin");
        String importTaskName = (String)this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", count);
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "4");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
            "swc_hsas_importtaskguide_datacheck", name, true, this.getView().getPageId(), params);
        // The background task id is cached under a key built only from the verify record id. Code
        // that holds just that id can find the task again.
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        appCache.put("bgTaskId", bgTaskId);
        // 异步校验
        SWCMServiceUtils.invokeSWCService("hscs", "IImportTaskService", "hisDataCheck",
            new Object[] {verifyRecordId, importTaskId, writeTaskType});

        // 打开进度条
        String caption = ResManager.loadKDString("数据校验", "ImportTaskGuideOpereateBillList_18", "swc-hsas-formplugin");
        openProgressPage(count, importTaskId, "4", CHECKPROGRESS, caption, verifyRecordId.toString());
    }

    /**
     * 当前任务有其他后台任务在执行，不可以进行操作
     *
     * @param importTaskId
     * @return
     */
    private boolean checkIsRunning(Long importTaskId) {
        // Looks for any verify record of this task whose status is still "1", the value
        // saveVerifyRecord writes as in progress. Only the first match picks the message: "1"
        // check, "0" pre-processing, "3" reverse write, and any other type is reported as writing
        // in. Returning true means the caller must stop.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        filter.and("status", "=", "1");
        DynamicObjectCollection records =
            helper.queryOriginalCollection("operationtype", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(records)) {
            return false;
        }
        DynamicObject record = records.get(0);
        String operationType = record.getString("operationtype");
        String msg;
        if (SWCStringUtils.equals(operationType, "1")) {
            msg = ResManager.loadKDString("当前任务后台执行校验中，请稍后再试。", "ImportTaskGuideOpereateBillList_13",
                "swc-hsas-formplugin");
        } else if (SWCStringUtils.equals(operationType, "0")) {
            msg = ResManager.loadKDString("当前任务后台执行预处理中，请稍后再试。", "ImportTaskGuideOpereateBillList_14",
                "swc-hsas-formplugin");
        } else if (SWCStringUtils.equals(operationType, "3")) {
            msg = ResManager.loadKDString("当前任务后台执行反写中，请稍后再试。", "ImportTaskGuideOpereateBillList_15",
                "swc-hsas-formplugin");
        } else {
            msg = ResManager.loadKDString("当前任务后台执行写入中，请稍后再试。", "ImportTaskGuideOpereateBillList_16",
                "swc-hsas-formplugin");
        }
        this.getView().showTipNotification(msg);
        return true;
    }

    /**
     * 保存校验记录信息
     *
     * @param totalCount
     * @param importTaskId
     * @param startTime
     * @param operationType
     * @param taskStatus
     * @return
     */
    private Long saveVerifyRecord(int totalCount, Long importTaskId, Date startTime,
        String operationType, String taskStatus) {
        // Builds a new verify record with status "1" (processing), a report number and audit
        // fields. It saves it together with the new task status in one new transaction, so the
        // record and the status change commit or roll back as a pair.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        DynamicObject obj = helper.generateEmptyDynamicObject();
        // The id is taken before saving so it can be returned straight away. Callers use it as the
        // key for caches, background task params and progress pages.
        Long verifyRecordId = DB.genLongId("t_hsas_verifyrecord");
        obj.set("id", verifyRecordId);
        obj.set("reportnum", CalHelper.getReportNum());
        obj.set("importtask", importTaskId);
        obj.set("totalcount", totalCount);
        obj.set("starttime", startTime);
        obj.set("status", "1");// 处理中
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime", new Date());
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifytime", new Date());
        obj.set("operationtype", operationType);
        // 开启事务
        TXHandle txHandle = TX.requiresNew();
        // On any failure the transaction is marked for rollback and the error is rethrown as a
        // KDBizException carrying the full stack trace. The caller aborts before creating a
        // background task.
        try {
            helper.saveOne(obj);
            // 更新任务状态
            ImportTaskUtils.updateImportTaskStatus(importTaskId, taskStatus);
        } catch (Exception e) {
            logger.error("save error,", e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
        return verifyRecordId;
    }

    /**
     * 预处理
     *
     * @param importTaskId
     * @param args
     * @param creatorId
     * @param migrationtplId
     */
    private void preDealData(Long importTaskId, BeforeDoOperationEventArgs args, Long creatorId,
        Long migrationtplId) {
        // Pre-processing only applies to rows in data status "0", which the error text calls
        // imported. The task must be neither running nor closed.
        boolean isClosed = checkTaskStatus(true, true);
        if (isClosed) {
            return;
        }
        if (checkIsRunning(importTaskId)) {
            // 如果当前任务有其他后台任务在执行，不可以执行预处理。
            args.setCancel(true);
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // 查找导入状态的数据，将其放入线程池
        String fields = "id";
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        filter.and("datastatus", "=", "0");
        // The ids are sorted by payroll group, scene, period type name and period name descending.
        // Each 1000-id chunk handed to the pool therefore holds neighbouring rows of the same
        // group and period wherever possible.
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter},
            "payrollgroup,payrollscene,periodtypename,periodname desc");
        if (result.size() == 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(
                ResManager.loadKDString("所有数据的数据状态都不是已导入状态，无法进行数据预处理。", "ImportTaskGuideOpereateBillList_0",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The same helper is pointed at a different entity to load the default employee group. Its
        // name is passed to every DataPreDealTask.
        helper.setEntityName("hbss_empgroup");
        DynamicObject empObj = helper.queryOriginalOne("id,name", ImportTaskConstants.DEFAULT_EMPGROUPID);
        String writeTaskType = (String)this.getView().getFormShowParameter().getCustomParam("writetasktype");
        List<Long> idList =
            result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 保存校验记录信息
        Long verifyRecordId = saveVerifyRecord(result.size(), importTaskId, new Date(), "0", "3");
        // saveVerifyRecord has already set status "3" inside its transaction. This second call
        // sets the same value again outside it.
        ImportTaskUtils.updateImportTaskStatus(importTaskId, "3");
        // 创建后台任务
        Map<String, Object> params = new HashMap<>(16);
        String name =
            ResManager.loadKDString("历史数据迁移任务数据预处理-%s", "ImportTaskGuideOpereateBillList_4", "swc-hsas-formplugin");
        String importTaskNameTemp = (String)this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT, name, importTaskNameTemp);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", result.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "3");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
            "swc_hsas_importtaskguide_predeal", name, true, this.getView().getPageId(), params);
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        appCache.put("bgTaskId", bgTaskId);
        // This is read once here and passed to every chunk, so all worker tasks of one run use the
        // same setting.
        boolean isMulTimeOnePeriod = getMulTimeOnePeriodValue(migrationtplId);
        // For example, 2500 ids become chunks of 1000, 1000 and 500, which is three
        // DataPreDealTask submissions. The current RequestContext is handed over because the tasks
        // run on pool threads.
        List<List<Long>> splitIdList = SWCListUtils.split(idList, 1000);
        for (List<Long> tempIdList : splitIdList) {
            SWCThreadPoolFactory.getHisdataIntegrateThreadpool()
                .submit(new DataPreDealTask(tempIdList, creatorId, RequestContext.get(),
                    importTaskId, verifyRecordId, writeTaskType, empObj.getString("name"),isMulTimeOnePeriod));
        }

        // 数据预处理看板
        String caption = ResManager.loadKDString("数据预处理看板", "ImportTaskGuideOpereateBillList_17", "swc-hsas-formplugin");
        openProgressPage(result.size(), importTaskId, "3", DATAPREDEAL, caption,
            String.valueOf(verifyRecordId));
    }

    /**
     * 获取迁移模板的“一个期间多次”参数
     *
     * @return 是/否
     */
    private boolean getMulTimeOnePeriodValue(Long migrationtplId) {
        // Reads the template's ismultimeoneperiod flag. A missing template, including an id that
        // matches nothing, yields false.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        DynamicObject tplData = helper.queryOriginalOne("id,ismultimeoneperiod", migrationtplId);
        if (tplData == null) {
            return false;
        }
        return tplData.getBoolean("ismultimeoneperiod");
    }


    /**
     * 导入页面
     */
    private void opeanImportStartPage() {
        // 如果当前任务已关闭，不可以执行导入操作。
        if (checkTaskStatus(false, true)) {
            return;
        }
        // Opens the import dialog as a modal and forwards this list's task name, template id, task
        // id, write task type and org id. The dialog works on the same task.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(false);
        formShowParameter.setFormId("hsas_taskguideimport");
        // 设置为模态弹窗
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 一些参数 任务名称/方案id
        formShowParameter.setCustomParam("importTaskName",
            this.getView().getFormShowParameter().getCustomParam("importTaskName"));
        formShowParameter.setCustomParam("migrationtplId",
            this.getView().getFormShowParameter().getCustomParam("migrationtplId"));
        formShowParameter.setCustomParam("importTaskId",
            this.getView().getFormShowParameter().getCustomParam("importTaskId"));
        formShowParameter.setCustomParam("writetasktype",
            this.getView().getFormShowParameter().getCustomParam("writetasktype"));
        formShowParameter.setCustomParam("orgId",
            this.getView().getFormShowParameter().getCustomParam("orgId"));
        // The IMPORTDATA callback id lets closedCallBack receive the import result and open the
        // import progress page.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验按钮权限
     *
     * @param opKey 操作key
     * @return
     */
    private boolean checkHaveButtonPerm(String opKey) {
        // Each guarded key is tied to one permission item of hsas_importtask under the same app
        // id. A denied check shows an error and returns false. Keys not listed, such as refresh,
        // are always allowed.
        boolean flag = true;
        switch (opKey) {
            case DONOTHING_IMPORT:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "2PAWH9DYXXLZ")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“导入”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_1", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case "delete":
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "4715e1f1000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“删除”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_2", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case DONOTHING_DATAPREDEAL:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "2PAWI4KR1R18")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“数据预处理”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_21", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case DONOTHING_CHECK:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "2PAWOQ7PIDRD")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“执行校验”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_22", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case VIEW_VERIFYREPORT:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "2PAWR=M+=PVS")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“查看报告”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_23", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case WRITEIN:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "2PAWPH3B1PUM")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“写入历史数据”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_24", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case UNWRITEIN:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "2PAWQHQVKI08")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“反写入历史数据”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_25", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case AUDIT:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "47162f66000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“审核”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_26", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case UNAUDIT:
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_importtask", "47165e8e000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "无“历史数据迁移任务”的“反审核”权限，请联系管理员。",
                        "ImportTaskGuideOpereateBillList_27", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            default:
                break;
        }
        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the callback id given when each dialog was opened. The import dialog
        // chains into a progress page, and every progress page simply refreshes the list when it
        // closes.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 导入成功回调
        if (IMPORTDATA.equals(actionId)) {
            // A null result means the import dialog was closed without returning data, so no
            // progress page is shown.
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // isOk , totalCount , 导入任务id , cacheKey
            boolean isOk = (boolean)returnData.get("isOk");
            if (isOk) {
                // totalCount is parsed from its string form, so either a number or a numeric
                // string is accepted.
                int totalCount = Integer.parseInt(returnData.get("totalCount").toString());
                Long importTaskId = (Long)returnData.get("importTaskId");
                String cacheKey = (String)returnData.get("cacheKey");
                String caption =
                    ResManager.loadKDString("导入看板", "ImportTaskGuideOpereateBillList_33", "swc-hsas-formplugin");
                // Progress type "22" marks the import board. For this type, the cache key from the
                // import dialog is passed in the verifyId slot instead of a verify record id.
                openProgressPage(totalCount, importTaskId, "22", IMPORTINGDATA, caption, cacheKey);
            }
        } else if (IMPORTINGDATA.equals(actionId)) {// 导入结束的回调
            this.getView().invokeOperation("refresh");
        } else if (CHECKPROGRESS.equals(actionId) || DATAPREDEAL.equals(actionId)) {
            this.getView().invokeOperation("refresh");
        } else {// 微服务结束的回调
            if (WRITEIN.equals(actionId)) {
                this.getView().invokeOperation("refresh");
            } else if (UNWRITEIN.equals(actionId)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }


    /**
     * 查看报告
     */
    private void openVerifyReportView() {
        // Opens the verify record list in a new main tab, limited to this task's records and
        // sorted newest start time first.
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("hsas_verifyrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递是在哪个历史数据迁移任务执行的校验，传递导入任务的id
        Long importTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("importTaskId");
        show.setCustomParam("importTaskId", importTaskId);
        // 拼接过滤条件传入执行校验报告
        QFilter filter = new QFilter("importtask.id", "=", importTaskId);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        String tabKey = (String)this.getView().getFormShowParameter().getCustomParam("tabKey");
        QFilter operationTypeFilter = null;
        // The tab key from the opening page decides which operation types appear. Any other key
        // adds no type filter, so every record of the task is listed.
        switch (tabKey) {
            case "dealandcheck":
                operationTypeFilter = new QFilter("operationtype", "in", OPERATIONTYPE_SET_DEALANDCHECK);
                break;
            case "approveandwrite":
                operationTypeFilter = new QFilter("operationtype", "in", OPERATIONTYPE_SET_APPROVEANDWRITE);
                break;
            default:
                break;
        }
        if (operationTypeFilter != null) {
            filters.add(operationTypeFilter);
        }
        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        // Appending the task id gives each task's report list its own page id.
        show.setPageId(this.getView().getPageId() + '_' + importTaskId);

        this.getView().showForm(show);
    }

    /**
     * 获取当前选中行数据
     *
     * @return
     */
    private List<Long> getSelectedDataIdList() {
        // Only works when the view is a ListView. Primary keys are cast to Long, so the list
        // entity must use long ids.
        ListSelectedRowCollection listSelectedData = ((ListView)this.getView()).getSelectedRows();
        List<Long> selectedIdList = listSelectedData.stream()
            .map(selectData -> (Long)selectData.getPrimaryKeyValue()).collect(Collectors.toList());
        return selectedIdList;
    }

    /**
     * 校验选中的数据是否满足状态前置条件
     *
     * @param selectedDataIdList 选中行数据id
     * @param fromStatus 需满足的数据状态
     * @return true：存在满足数据状态条件的数据，false：不满足数据条件
     */
    private boolean checkUpdateStatusData(List<Long> selectedDataIdList, String fromStatus) {
        // 判断任务状态
        if (checkTaskStatus(true, true)) {
            return false;
        }
        if (CollectionUtils.isEmpty(selectedDataIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "ImportTaskGuideOpereateBillList_10", "swc-hsas-formplugin"));
            return false;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("id", "in", selectedDataIdList);
        // 满足需执行操作的数据状态
        filter.and(new QFilter("datastatus", "=", fromStatus));
        // The count covers only selected rows already in the required status. One matching row
        // among many selected is enough to return true. Rows in other statuses do not block the
        // operation here.
        boolean checkResult = helper.count(new QFilter[] {filter}) > 0;
        if (!checkResult) {
            if (SWCStringUtils.equals(fromStatus, "4")) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("仅能反审核数据状态为已审核的数据。",
                            "ImportTaskGuideOpereateBillList_28", "swc-hsas-formplugin"));
            } else if (SWCStringUtils.equals(fromStatus, "3")) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("仅能审核数据状态为校验成功的数据。",
                            "ImportTaskGuideOpereateBillList_29", "swc-hsas-formplugin"));
            }
        }
        return checkResult;
    }

    /**
     * 判断写入历史数据的数据状态，调用微服务完成写入
     *
     * @param importTaskId 导入任务id
     */
    private void writeIn(Long importTaskId) {
        // 判断任务状态
        if (checkTaskStatus(true, true)) {
            return;
        }
        // 如果当前任务有其他后台任务在执行，不可以执行写入操作。
        if (checkIsRunning(importTaskId)) {
            return;
        }
        // Write-in takes every temporary row of the task, not the selection. Each row must be in
        // status "4", which the error text calls audited, or in status "5".
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        DynamicObjectCollection temporaryDatas =
            helper.queryOriginalCollection("id,datastatus", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(temporaryDatas)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("暂无数据。", "ImportTaskGuideOpereateBillList_30", "swc-hsas-formplugin"));
            return;
        }
        // 满足需执行数据状态前置条件的id集合
        List<Long> effectiveIdList = new ArrayList<>(temporaryDatas.size());
        // 判断是否满足前置状态
        for (DynamicObject temporaryData : temporaryDatas) {
            // Rows in "4" are collected for writing. Rows in "5", the status reverse write later
            // selects, are skipped. Any other status aborts the whole write with an error and
            // creates nothing.
            String dataStatus = temporaryData.getString("datastatus");
            if (SWCStringUtils.equals("4", dataStatus)) {
                effectiveIdList.add(temporaryData.getLong("id"));
            } else if (!SWCStringUtils.equals(dataStatus, "5")) {
                // 导入记录中不满足写入历史数据的数据条件(数据状态为已审核)，整个写入操作中断，提示“导入记录的数据状态均为“已审核”才可进行写入。”
                this.getView().showErrorNotification(ResManager.loadKDString("导入记录的数据状态均为“已审核”才可进行写入。",
                    "ImportTaskGuideOpereateBillList_11", "swc-hsas-formplugin"));
                return;
            }
        }
        // This is reached when every row is already in "5". In that case nothing is left to write,
        // and the same no-data tip as for an empty task is shown.
        if (CollectionUtils.isEmpty(effectiveIdList)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("暂无数据。", "ImportTaskGuideOpereateBillList_30", "swc-hsas-formplugin"));
            return;
        }
        // 更新导入任务状态，保存校验信息
        Date startTime = new Date();
        // Operation type "2" and task status "5" are the values checkTaskStatus and checkIsRunning
        // report as writing in progress.
        Long verifyRecordId =
            saveVerifyRecord(effectiveIdList.size(), importTaskId, startTime, "2", "5");
        // 创建后台任务
        Map<String, Object> params = new HashMap<>(16);
        String name =
            ResManager.loadKDString("历史数据迁移任务写入-%s", "ImportTaskGuideOpereateBillList_5", "swc-hsas-formplugin");
        String importTaskName = (String)this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", effectiveIdList.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "5");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
            "swc_hsas_importtaskguide_write", name, true, this.getView().getPageId(), params);
        ISWCAppCache bgAppCache =
            SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        bgAppCache.put("bgTaskId", bgTaskId);
        TXHandle txHandle = TX.requiresNew();
        boolean isFail = false;
        try {
            helper.setEntityName("hsas_importtask");
            // Progress counters are reset under a key derived from the verify record id before the
            // remote writeIn call. Whatever the call does with them is then tracked from zero with
            // the cancel flag off.
            ISWCAppCache appCache = SWCAppCache
                .get(MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(verifyRecordId)));
            appCache.put("totalCount", effectiveIdList.size());
            appCache.put("failCount", 0);
            appCache.put("successCount", 0);
            appCache.put("isCancel", Boolean.FALSE);
            // 调用微服务进行写入
            SWCMServiceUtils.invokeSWCService("hscs", "IImportTaskService", "writeIn",
                new Object[] {importTaskId, verifyRecordId});
        } catch (Exception exception) {
            logger.error("调用写入服务失败：", exception);
            txHandle.markRollback();
            this.getView().showErrorNotification(
                ResManager.loadKDString("调用微服务失败，请联系相关人员处理。", "ImportTaskGuideOpereateBillList_12",
                    "swc-hsas-formplugin"));
            isFail = true;
        } finally {
            txHandle.close();
        }
        if (isFail) {
            DeleteServiceHelper.delete("hsas_verifyrecord", new QFilter[] {new QFilter("id", "=", verifyRecordId)});
            ImportTaskUtils.updateImportTaskStatus(importTaskId);
        }
        if (!isFail) {
            // 打开进度条
            String caption = ResManager.loadKDString("写入看板", "ImportTaskGuideOpereateBillList_19", "swc-hsas-formplugin");
            openProgressPage(effectiveIdList.size(), importTaskId, "5", WRITEIN, caption,
                String.valueOf(verifyRecordId));
        }
    }

    /**
     * 反写入
     *
     * @param importTaskId 导入任务
     * @param selectedDataIdList 选中的业务数据id
     */
    private void unWriteIn(Long importTaskId, List<Long> selectedDataIdList) {
        // 判断任务状态
        if (checkTaskStatus(true, true)) {
            return;
        }
        // 如果当前任务有其他后台任务在执行，不可以执行反写入操作。
        if (checkIsRunning(importTaskId)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        // Only the selected rows of this task that are in status "5" are reversed. If none
        // qualify, the method returns with no message.
        filter.and(new QFilter("id", "in", selectedDataIdList));
        filter.and("datastatus", "=", "5");
        DynamicObjectCollection temporaryDatas = helper
            .queryOriginalCollection("id,datastatus,caltask.id", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(temporaryDatas)) {
            return;
        }
        // 查询此时导入任务的状态
        helper.setEntityName("hsas_importtask");
        // The task status from before the reverse write is stored in the progress cache as
        // preTaskStatus. It is read before saveVerifyRecord replaces it with "6".
        DynamicObject importTask =
            helper.queryOriginalOne("taskstatus", new QFilter[] {new QFilter("id", "=", importTaskId)});
        String preTaskStatus = importTask.getString("taskstatus");
        Date startTime = new Date();
        Long verifyRecordId = saveVerifyRecord(temporaryDatas.size(), importTaskId, startTime, "3", "6");
        // 创建后台任务
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("历史数据迁移任务反写入-%s", "ImportTaskGuideOpereateBillList_34", "swc-hsas-formplugin");
        String importTaskName = (String)this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", temporaryDatas.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "6");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
            "swc_hsas_importtaskguide_unwrite", name, true, this.getView().getPageId(), params);
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        bgAppCache.put("bgTaskId", bgTaskId);
        boolean isFail = false;
        // The counters, cancel flag, previous status and batched id lists all sit in one cache
        // entry keyed by the verify record id. The remote unWriteIn call receives only the task id
        // and verify record id.
        try {
            ISWCAppCache appCache = SWCAppCache
                .get(MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId)));
            appCache.put("totalCount", temporaryDatas.size());
            appCache.put("isCancel", Boolean.FALSE);
            appCache.put("failCount", 0);
            appCache.put("successCount", 0);
            appCache.put("preTaskStatus", preTaskStatus);
            // 缓存反写参数
            cacheUnWriteParam(appCache, verifyRecordId, temporaryDatas);
            // 调用微服务
            SWCMServiceUtils.invokeSWCService("hscs", "IImportTaskService", "unWriteIn",
                new Object[] {importTaskId, verifyRecordId});
        } catch (Exception exception) {
            logger.error("调用反写服务失败：", exception);
            this.getView().showErrorNotification(
                ResManager.loadKDString("调用微服务失败，请联系相关人员处理。", "ImportTaskGuideOpereateBillList_12",
                    "swc-hsas-formplugin"));
            isFail = true;
            // When the remote call fails, the task status is reset to "1" so the task no longer
            // shows as reverse writing.
            ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
            DeleteServiceHelper.delete("hsas_verifyrecord", new QFilter[] {new QFilter("id", "=", verifyRecordId)});
        }
        if (!isFail) {
            // 打开进度条
            String caption =
                ResManager.loadKDString("反写入看板", "ImportTaskGuideOpereateBillList_20", "swc-hsas-formplugin");
            openProgressPage(temporaryDatas.size(), importTaskId, "6", UNWRITEIN, caption,
                String.valueOf(verifyRecordId));
        }
    }

    /**
     * 按核算任务分批缓存反写参数
     */
    private void cacheUnWriteParam(ISWCAppCache appCache, Long verifyRecordId,
                                   DynamicObjectCollection temporaryDatas) {
        // Groups the temporary ids by calculation task id. A row without a calculation task is
        // grouped under whatever getLong returns for the empty value.
        Map<Long, List<Long>> temporaryIdListMap = new HashMap<>(16);
        Set<Long> calTaskIdSet = new HashSet<>(16);
        for (DynamicObject temporaryData : temporaryDatas) {
            Long calTaskId = temporaryData.getLong("caltask.id");
            calTaskIdSet.add(calTaskId);
            Long temporaryId = temporaryData.getLong("id");
            List<Long> temporaryIdList =
                temporaryIdListMap.computeIfAbsent(calTaskId, key -> new ArrayList<>(10));
            temporaryIdList.add(temporaryId);
        }
        // Cache failures are only logged, so the remote call in unWriteIn still runs even if some
        // keys were not written.
        try {
            appCache.put(MessageFormat.format(UNWRITE_PARAM_CALTASK, String.valueOf(verifyRecordId)),
                JSONUtils.toString(calTaskIdSet));
            int batchIndex = 0;
            for (Map.Entry<Long, List<Long>> entry : temporaryIdListMap.entrySet()) {
                Long calTaskId = entry.getKey();
                List<Long> temporaryIdList = entry.getValue();
                if (CollectionUtils.isEmpty(temporaryIdList)) {
                    continue;
                }
                // Batch indexes run across all calculation tasks rather than restarting for each
                // one. For example, 25000 ids give batchCount 3 and chunks [0,10000),
                // [10000,20000) and [20000,25000). The next calculation task starts at index 3.
                int batchCount = temporaryIdList.size() / 10000 + 1;
                List<Integer> batchIndexList = new ArrayList<>(batchCount);
                for (int index = 0; index < batchCount; index++) {
                    int startIndex = index * 10000;
                    int endIndex = startIndex + 10000;
                    if (endIndex > temporaryIdList.size()) {
                        endIndex = temporaryIdList.size();
                    }
                    // subList returns a view, which is serialised to JSON right away. Nothing
                    // holds on to the view afterwards.
                    List<Long> partIdList = temporaryIdList.subList(startIndex, endIndex);
                    batchIndexList.add(batchIndex);
                    appCache
                        .put(
                            MessageFormat.format(UNWRITE_PARAM_TEMPORARYID,
                                String.valueOf(verifyRecordId), String.valueOf(batchIndex)),
                            JSONUtils.toString(partIdList));
                    batchIndex++;
                }
                // The batch indexes of one calculation task are stored under that task's id. A
                // reader can walk from the calculation task set to its batch list and then to each
                // id chunk.
                appCache.put(
                    MessageFormat.format(UNWRITE_PARAM_TEMPORARY_BATCH,
                        String.valueOf(verifyRecordId), String.valueOf(calTaskId)),
                    JSONUtils.toString(batchIndexList));
            }
        } catch (Exception exception) {
            logger.error("缓存反写参数信息失败", exception);
        }

    }

    /**
     * 打开进度页面
     *
     * @param totalCount 总条数
     * @param importTaskId 导入任务id
     * @param progressType 进度页面模式标识，3：数据预处理
     * @param callBackId 回调id
     * @param caption 标题
     * @param verifyId 校验记录id
     */
    private void openProgressPage(int totalCount, Long importTaskId, String progressType,
        String callBackId, String caption, String verifyId) {
        // Every stage shares this one modal progress form and is told apart by progressType: "22"
        // import, "3" pre-processing, "4" check, "5" write, "6" reverse write. The callbackId
        // chooses which branch of closedCallBack runs when the form closes.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_datacheckprogress");
        // 设置为模态弹窗
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("importTaskId", importTaskId);
        formShowParameter.setCustomParam("totalCount", totalCount);
        // 校验记录id
        formShowParameter.setCustomParam("verifyId", verifyId);
        // The start time shown is when the page opens, taken separately from the start time in the
        // background task params.
        formShowParameter.setCustomParam("startTime",
            SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        formShowParameter.setCustomParam("progressType", progressType);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据任务状态判断是否允许操作
     *
     * @param checkIsRunning
     *            是否判断后台处理中状态
     * @param checkIsClosed
     *            是否判断关闭状态
     * @return true：不允许操作
     */
    private boolean checkTaskStatus(boolean checkIsRunning, boolean checkIsClosed) {
        // Reads the current task status from the database on every call, so a status changed by
        // another user or a background job is seen. Returning true means the caller must stop, and
        // the message has already been shown.
        Long importTaskId =
            (Long)this.getView().getFormShowParameter().getCustomParam("importTaskId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = helper.queryOriginalOne("id,taskstatus",
            new QFilter[] {new QFilter("id", "=", importTaskId)});
        String taskStatus = importTask.getString("taskstatus");
        // 预处理，执行校验，写入，反写入，清除中间表数据【任务处理中】状态下均无法操作
        String msg = null;
        // This parameter is a flag and not the checkIsRunning method. Statuses "4", "3", "6", "5"
        // and "9" are treated as a stage running in the background.
        if (checkIsRunning) {
            if (SWCStringUtils.equals(taskStatus, "4")) {
                msg = ResManager.loadKDString("当前任务后台执行校验中，请稍后再试。", "ImportTaskGuideOpereateBillList_13",
                    "swc-hsas-formplugin");
            } else if (SWCStringUtils.equals(taskStatus, "3")) {
                msg = ResManager.loadKDString("当前任务后台执行预处理中，请稍后再试。", "ImportTaskGuideOpereateBillList_14",
                    "swc-hsas-formplugin");
            } else if (SWCStringUtils.equals(taskStatus, "6")) {
                msg = ResManager.loadKDString("当前任务后台执行反写中，请稍后再试。", "ImportTaskGuideOpereateBillList_15",
                    "swc-hsas-formplugin");
            } else if (SWCStringUtils.equals(taskStatus, "5")) {
                msg = ResManager.loadKDString("当前任务后台执行写入中，请稍后再试。", "ImportTaskGuideOpereateBillList_16",
                    "swc-hsas-formplugin");
            } else if (SWCStringUtils.equals(taskStatus, "9")) {
                msg = ResManager.loadKDString("当前任务后台执行清除中间表数据中，请稍后再试。", "ImportTaskGuideOpereateBillList_36",
                    "swc-hsas-formplugin");
            }
            // 校验任务状态
            if (msg != null) {
                // 提示异常信息
                this.getView().showTipNotification(msg);
                return true;
            }
        }

        // 判断是否关闭
        if (checkIsClosed) {
            // Statuses "7" and "8" both mean closed. This check runs only after the running check,
            // so a running task reports that first.
            if (SWCStringUtils.equals(taskStatus, "7") || SWCStringUtils.equals(taskStatus, "8")) {
                msg = ResManager.loadKDString("任务已关闭，无法操作。", "ImportTaskGuideOpereateBillList_35",
                    "swc-hsas-formplugin");
                this.getView().showErrorNotification(msg);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the operation's option unless it carries the batchop_completed variable, in which
     * case null is returned.
     */
    private OperateOption batchOpCompleted(FormOperate formOperate) {
        OperateOption operateOption = formOperate.getOption();
        if (operateOption.tryGetVariableValue("batchop_completed", new RefObject<Object>())) {
            logger.info("operate batch execute completed");
            return null;
        }
        return operateOption;
    }
}
