/*
 * Drives the result-override actions on a payroll calculation task's person list: the salary item
 * transfer that leads to result override, the prorated result override, Excel import for either
 * kind, and the import-record, change-log and override-data views. beforeDoOperation picks a
 * branch by the chosen operation. Each write branch checks task and person state, caches the
 * selected persons or proration rows in the task's app cache under "calResultCover_<taskId>", and
 * opens a modal form with a close callback. closedCallBack routes the returned action id onward.
 * The salary item page chains to the override page. The import page triggers doImport, which reads
 * the Excel file on the calling thread and validates and writes the rows on a thread pool. Closing
 * the override list or the progress page refreshes the list, releases the lock and clears the
 * cached data. Cache keys carry the task id and this page id, so they must be removed on close and
 * on page release.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * <p>Description : 核算结果覆盖操作列表</p>
 */
public class CalPersonResultCoverOperateList extends AbstractCalPersonList {

    private static final Log logger = LogFactory.getLog(CalPersonResultCoverOperateList.class);
    /**
     * Key for the open type: openSalaryItemTransView puts it into the operation params, and
     * openCoverView reads it back from the data the salary item page returns.
     */
    private static final String SALARYITEM_COVER_OPEN_TYPE = "openType";
    /**
     * Action id of the import page's close callback; closedCallBack sends it to
     * openImportProcessView, which starts the import.
     */
    private static final String IMPORTDATA = "importData";
    /**
     * Action id of the import progress page's close callback; closedCallBack handles it the same
     * way as closing the override list: refresh, unlock, clear cache.
     */
    private static final String IMPORTINGDATA = "importingData";
    private static final int fixHeadHeight = 8;
    private static final int FIX_ROWS = 2;

    /**
     * 所选人员数上限为20000人
     */
    private static final int PERSON_SIZE = 20000;

    /**
     * Builds a new list on every call, naming the seven operations that the switch in
     * beforeDoOperation handles.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL_RESULT_COVER);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_IMPORT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_IMPORT_DATA);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_OP_LOG);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_COVER_DATA);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_PRORATION_COVER);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_IMPORT_PRORATION);
        return calPersonOperationEnums;
    }

    /**
     * Returns true only for the two override actions and the two imports, which write results; the
     * three view operations fall to the default branch and return false.
     */
    @Override
    protected boolean operationMutex() {
        boolean flag = false;
        switch (calPersonOperationEnum) {
            case OP_CAL_RESULT_COVER:
            case OP_PRORATION_COVER:
            case OP_IMPORT:
            case OP_IMPORT_PRORATION:
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * Returns false for the two imports and the three views, which work on the whole task. Only
     * the two override actions need checked rows, which they read through
     * calPayRollTask.getCalPersons().
     */
    @Override
    protected boolean isSelectData() {
        boolean flag = true;
        switch (calPersonOperationEnum) {
            case OP_IMPORT:
            case OP_IMPORT_PRORATION:
            case OP_VIEW_IMPORT_DATA:
            case OP_VIEW_OP_LOG:
            case OP_VIEW_COVER_DATA:
                // 无需勾选数据
                flag = false;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * The base handling runs first. Any action id other than the four handled here gets only that
     * base handling.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("hsas_coversalaryitem".equals(actionId)) {
            // The salary item page closed; openCoverView decides from its returned data whether to
            // open the override list.
            openCoverView(event);
        } else if ("hsas_calresultcoverlist".equals(actionId) || IMPORTINGDATA.equals(actionId)) {
            // The list is refreshed so it shows the overridden or imported results; then the task
            // lock and the page's cached person, proration and import id entries are released.
            getView().invokeOperation("refresh");
            releaseDistributedLock();
            cleanCachePersonData();
        } else if (IMPORTDATA.equals(actionId)) {
            openImportProcessView(event);
        }
    }

    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // 缓存核算人员的页面id
        cachePageId();
        // “核算结果覆盖”的校验
        switch (calPersonOperationEnum) {
            // 薪资项目金额转移
            case OP_CAL_RESULT_COVER:
                // cachePageId has already run for every branch. It stores this page id even when
                // the checks below stop the operation.
                checkAndOpenItemTransView(calPayRollTask);
                break;
            case OP_PRORATION_COVER:
                // The prorated override checks for running calculations itself, inside
                // checkAndOpenCoverView; the salary item transfer does that check inside
                // checkCalStatusAndCacheData.
                checkAndOpenCoverView(calPayRollTask);
                break;
            case OP_IMPORT:
                // The plain import runs no running-task check before caching and opening, unlike
                // the prorated import below.
                checkAndOpenImportView(calPayRollTask);
                break;
            case OP_IMPORT_PRORATION:
                checkAndOpenProrationImportView(calPayRollTask);
                break;
            case OP_VIEW_IMPORT_DATA:
                // The three view operations open a new tab or list and leave the task's cancel
                // state unchanged.
                openViewImportDataList();
                break;
            case OP_VIEW_OP_LOG:
                openViewOpLogList();
                break;
            case OP_VIEW_COVER_DATA:
                // 查看覆盖数据列表
                openViewCoverDataList();
                break;
            default:
                break;
        }
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        // Base release handling runs before the cached person, proration and import id entries of
        // this page are removed, so entries keyed by this page id do not outlive it.
        super.pageRelease(eventObject);

        this.cleanCachePersonData();
    }

    /**
     * 校验并缓存导入的人员数据，打开分段结果覆盖导入页面
     */
    private void checkAndOpenProrationImportView(CalPayRollTask calPayRollTask) {
        // 检查状态为等待核算完成，取消核算中...中的任务，禁止导入
        if (checkLock(calPayRollTask.getCalPayRollTaskId())) {
            // checkLock has already shown a tip. Returning here means nothing is cached, no page
            // opens, and the cancel state is not set to Confirm.
            return;
        }
        // 缓存引入的人员数据
        checkAndCachePersonIdForImport(calPayRollTask);

        // The value "1" marks a prorated import. doImport and importData choose the
        // "prorationcoverimport_%s" progress key for any value other than "2".
        openImportPage("1");

        // 设置避免更新核算任务单的状态为锁定
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
    }

    /**
     * The import page opens even when checkAndCachePersonIdForImport found no valid person or hit
     * an error, because that method returns nothing.
     */
    private void checkAndOpenImportView(CalPayRollTask calPayRollTask) {
        // 缓存引入的人员数据
        checkAndCachePersonIdForImport(calPayRollTask);

        // The value "2" marks a result-override import and selects the "resultcoverimport_%s"
        // progress key in doImport and importData.
        openImportPage("2");

        // 设置避免更新核算任务单的状态为锁定
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
    }

    /**
     * 校验并缓存分段结果覆盖数据，打开覆盖页面
     */
    private void checkAndOpenCoverView(CalPayRollTask calPayRollTask) {
        // 存在计算中或计算回滚中的数据时，不允许覆盖
        if (checkResultCovering(calPayRollTask.getCalPayRollTaskId())) {
            // The tip is shown by checkDoingCalOrCancelTask. The cancel state stays untouched on
            // this path.
            return;
        }

        // 检查引入的人员数据
        try {
            // Because needWarn is true and selectAll is false, every rejection shows a message,
            // sets Cancel and returns false. Only a true result sets Confirm and opens the
            // override list with coverType "1".
            boolean check = checkAndCacheProrationData(calPayRollTask, true, false);
            if (check) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                // 打开计算结果覆盖列表
                openCaLResultCoverView("1");
            }
        } catch (Exception exception) {
            // An exception here is only logged; the user sees only the messages that were already
            // shown.
            logger.error("proration cover error", exception);
        }
    }

    /**
     * 校验并缓存薪资项目金额转移数据，打开转移页面
     */
    private void checkAndOpenItemTransView(CalPayRollTask calPayRollTask) {
        // Clears the transfer, item index and search text entries this page left from an earlier
        // transfer, before a new check caches fresh data.
        cleanCache();
        // 检查引入的人员数据
        boolean flag = checkCalStatusAndCacheData(calPayRollTask, true, false);
        // With needWarn true, false covers a running task, no rows returned, invalid statuses,
        // more than PERSON_SIZE persons and a failed cache step; each of these already showed a
        // message.
        if (flag) {
            // 已经检查并缓存了引入人员数据,设置避免更新核算任务单的状态为锁定
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            // 打开薪资项目金额转移界面
            openSalaryItemTransView(calPayRollTask, "1");
        }
    }

    /**
     * 打开导入的效验页面
     */
    private void openImportProcessView(ClosedCallBackEvent event) {
        // A null return means the import page closed without data. In that case the person cache
        // is cleared, the task lock is released and the action lock under the import operation key
        // is released. If isOk is false, nothing is done at all.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // 当前核算任务Id
        Long calTaskId = this.getCalTaskId();
        if (event.getReturnData() != null) {
            // 如果是导入确定返回操作时，执行导入
            if ((boolean) returnData.get("isOk")) {
                String coverType = String.valueOf(returnData.get("coverType"));
                String url = String.valueOf(returnData.get("url"));
                String fullPath = String.valueOf(returnData.get("fullPath"));
                String pageId = getView().getPageId();
                // doImport returns as soon as the sheet is read and the background import is
                // scheduled, so the row total is known before any row is processed. The progress
                // page follows the work by traceId and total.
                int total;
                try {
                    total = doImport(coverType, url, fullPath, calTaskId, pageId);
                } catch (RuntimeException exception) {
                    getView().showErrorNotification(exception.getMessage());
                    cleanCachePersonData();
                    releaseDistributedLock();
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                            CalPersonOperationEnum.OP_IMPORT.getOperationKey());
                    return;
                }
                openImportingView(total, coverType);
            }
        } else {
            // 导入数据返回操作或导入窗口系统关闭时，清除缓存引入的人员数据
            cleanCachePersonData();
            // 解锁核算任务单
            releaseDistributedLock();
            // 解锁核算动作（导入）
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_IMPORT.getOperationKey());
        }
    }


    /**
     * 根据打开界面类型，打开覆盖页面
     */
    private void openCoverView(ClosedCallBackEvent event) {
        // Only isOk with open type "1" leads on, opening the override list with coverType "2". Any
        // other open type, or isOk false, does nothing. A null return unlocks the task and clears
        // the person cache.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            // 确定返回且打开类型为1时，打开覆盖页面
            if ((boolean) returnData.get("isOk")) {
                // The open type is compared in its string form, so a returned Integer 1 and a
                // String "1" both match.
                if (SWCStringUtils.equals("1", returnData.get(SALARYITEM_COVER_OPEN_TYPE).toString())) {
                    openCaLResultCoverView("2");
                }
            }
        } else {
            // 解锁核算任务单和动作
            releaseDistributedLock();
            cleanCachePersonData();
        }
    }

    /**
     * 导入
     */
    public int doImport(String coverType, String url, String fullPath, Long taskId, String pageId) {
        // Runs on the request thread. It reads the file, creates the import log, sets up the
        // progress entry, then hands the rows to asynDoImport and returns the number of data rows.
        // Header rows are not counted.
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        // Localized name stored on the import log record that is created below.
        String billFormName = ResManager.loadKDString("计算结果覆盖导入", "CalPersonResultCoverOperateList_5", "swc-hsas-formplugin", new Object[0]);
        // 是否有启用扣缴个税
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        // Start time, used only for the cost logged after the sheet is read.
        long st = System.currentTimeMillis();
        logger.info("CalPersonResultCoverOperateList.readExcelData begin");
        // 读取excel头部信息，数据信息
        readExcelData(url, dataHead, dataRow);
        // The log key comes from getCacheKey as "IMPORT_hsas_calperson_<pageId>", cut to 50
        // characters; openViewImportDataList filters on that same prefix. The record count is the
        // number of data rows.
        Object logId = HSASCalTableImportLogHelper.create(getCacheKey("hsas_calperson", pageId), billFormName, taskId, coverType, dataRow.size());
        String cacheKey;
        // "2" selects the result-override progress key; any other value, including "1", selects
        // the prorated key. importData repeats the same choice when the header check fails.
        if (SWCStringUtils.equals("2", coverType)) {
            cacheKey = "resultcoverimport_%s";
        } else {
            cacheKey = "prorationcoverimport_%s";
        }
        // The progress entry is created for the full row count under this traceId before the
        // background task starts updating it.
        CalResultCoverHelper.initImportProgressMap(getTraceId(), dataRow.size(), cacheKey);
        logger.info("CalPersonResultCoverOperateList.readExcelData finish,cost:{} ms", (System.currentTimeMillis() - st));
        // 组装描述信息
        Map<String, String> exportDescInfo = CalResultCoverHelper.assembleExportDescInfo(taskId);
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        // 异步去校验导入的模板,后面导入数据
        asynDoImport(coverType, taxCalEnable, dataHead, dataRow, logId, exportDescInfo, fullPath, taskId, Integer.parseInt(taskMap.get("precision") + ""));
        // If the file could not be read, readExcelData throws before the log is created or the
        // background import starts.
        return dataRow.size();
    }

    /**
     * 校验结果是否可以覆盖
     */
    private boolean checkResultCovering(Long taskId) {
        //校验中、正在执行核算或取消操作中...之外的状态,都可以进行应用金额等操作
        if (checkDoingCalOrCancelTask(taskId)) {
            // Delegates to checkDoingCalOrCancelTask: true means the task is blocked and the tip
            // has already been shown.
            return true;
        }
        return false;
    }

    /**
     * 检查核算任务单是否在计算中或者取消核算完成等待中
     */
    private boolean checkDoingCalOrCancelTask(Long taskId) {
        // The helper decides whether any of the task's data is being calculated or rolled back.
        // Only on true is the tip shown and true returned.
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            // 正在计算或回滚中的不允许进入覆盖导入
            getView().showTipNotification(ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。",
                    "CalPersonResultCoverOperateList_25", "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * Same rule as checkResultCovering; used by the prorated import to block it while calculation
     * or rollback is running.
     */
    private boolean checkLock(Long taskId) {
        //校验中、正在执行核算或取消操作中...之外的状态,都可以进行应用金额等操作
        if (checkDoingCalOrCancelTask(taskId)) {
            return true;
        }
        return false;
    }

    /**
     * 异步导入
     */
    private void asynDoImport(String coverType, Boolean taxCalEnable, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, Object logId, Map<String, String> exportDescInfo, String fullPath, long taskId, int precision) {
        // The RequestContext is captured on the calling thread, because the pool thread does not
        // carry it. executeOnce queues the work on the named pool, and this method returns without
        // waiting.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("IMPORT_RESULT_COVER_POOL", () -> {
            String traceId = getTraceId();
            logger.info("asynDoImport,traceId={}", traceId);
            // The copied context must be set before importData, so that the service calls and the
            // op log run under the caller's user and tenant.
            RequestContext.copyAndSet(ctx);
            importData(traceId, coverType, taxCalEnable, dataHead, dataRow, logId, exportDescInfo, fullPath, taskId, precision);
        });
    }

    /**
     * Runs on the pool thread. errDataList, salaryItemMap and importData are handed to
     * CalResultCoverImportService, which fills them. The order is: header check, import, error
     * workbook, rollback of the persons that received data, task status update, success log. An
     * exception after the import skips the rest and is logged as a failed import.
     */
    public void importData(String traceId, String coverType, Boolean taxCalEnable, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
                           Object logId, Map<String, String> exportDescInfo, String fullPath, long taskId, int precision) {
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        Map<String, Map<String, String>> salaryItemMap = new HashMap<>(16);
        Map<Long, List<Long>> importData = new HashMap<>(16);
        CalResultCoverImportService importService = new CalResultCoverImportService(traceId, coverType, dataRow, dataHead, errDataList, importData, taskId, salaryItemMap, precision, taxCalEnable);

        // A failed header check ends the run before any row is written.
        boolean checkHeadFlag = importService.checkDataHead(taxCalEnable, dataHead, dataRow, logId, exportDescInfo, fullPath, errDataList, salaryItemMap);
        if (!checkHeadFlag) {
            // The failure op log is written before the progress entry is closed out.
            logImportLog(false);
            // 表头校验失败时，更新导入进度后返回
            String cacheKey;
            if (SWCStringUtils.equals("2", coverType)) {
                cacheKey = "resultcoverimport_%s";
            } else {
                cacheKey = "prorationcoverimport_%s";
            }
            // Marks the progress as 0 done out of the full row count, so the progress page can
            // finish on a header failure.
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, dataRow.size(), cacheKey);
            return;
        }

        importService.doImport();
        logger.info("import finish.errDataList.size:{}", errDataList.size());

        try {
            // dataHead.get(2) is the third header row collected by readExcelData, whose row
            // numbers 0 to 2 went into dataHead.
            importService.genErrDataExcel(taxCalEnable, exportDescInfo, salaryItemMap, dataHead.get(2), dataRow, errDataList, fullPath, logId);

            // 触发任务回退
            if (importData.size() > 0) {
                List<Long> personIds = new ArrayList<>(importData.keySet());
                CalResultCoverHelper.checkAndCalBack(personIds, taskId);
            }

            // 更新核算任务单状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
            logImportLog(true);
        } catch (Exception exception) {
            logger.error("importService.genErrDataExcel error", exception);
            logImportLog(false);
        }
    }

    /**
     * 记录导入日志
     */
    public void logImportLog(boolean success) {
        // Picks the success or failure description, then always logs under the import operation
        // key, so prorated imports are logged as imports too.
        MultiLangEnumBridge opDescBridge;
        if (success) {
            opDescBridge = new MultiLangEnumBridge("导入成功。",
                    "CalPersonResultCoverOperateList_19", "swc-hsas-formplugin");
        } else {
            opDescBridge = new MultiLangEnumBridge("导入失败。",
                    "CalPersonResultCoverOperateList_20", "swc-hsas-formplugin");
        }
        try {
            // 导入数据
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                    "导入数据", "CalPersonOperationEnum_42", "swc-hsbp-common");
            SWCOpLogServiceHelper.addOpLog(this.getView(),
                    CalPersonOperationEnum.OP_IMPORT.getOperationKey(), opNameBridge, null, opDescBridge, null);
        } catch (Exception exception) {
            // A failure to write the op log is swallowed and logged at info level without the
            // exception, so it never stops the import.
            logger.info("addLog error");
        }
    }

    /**
     * 读取excel的头部信息和数据信息
     */
    public void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        // Streams the attachment at url through ExcelReader. Rows whose number is at most 2 go to
        // dataHead and every later row goes to dataRow, in sheet order.
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the attachment stream even when parsing throws.
        try (final InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // 表头
                    if (row.getRowNum() <= 2) {
                        dataHead.add(row.getData());
                    } else {
                        dataRow.add(row.getData());
                    }
                }

            });
        } catch (Exception ex) {
            // Any read or parse error is logged and rethrown, so no import runs on partial rows.
            logger.error(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * 导入日志的缓存键，最长50个字符
     */
    private String getCacheKey(String formId, String pageid) {
        // Example: "IMPORT_" (7) + "hsas_calperson" (14) + "_" (1) is 22 characters. A
        // 40-character pageId gives 62 characters, which is cut to 50, keeping the first 28
        // characters of the page id. Shorter keys stay whole.
        String cacheKey = String.format("IMPORT_%s_%s", formId, pageid);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    /**
     * 清除缓存的人员数据
     */
    private void cleanCachePersonData() {
        // 当前核算任务Id
        Long calTaskId = this.getCalTaskId();
        // The three keys match those written by assembleAndCacheCalPersonData,
        // checkAndCacheProrationData and checkAndCachePersonIdForImport. Only this page's entries
        // for the current task are removed.
        String pageId = getView().getPageId();
        // 缓存Map
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String cachePersonDataKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", calTaskId, pageId);
        String cacheProrationDataKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", calTaskId, pageId);
        String cacheProrationIdDataKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", calTaskId, pageId);
        appCache.remove(cachePersonDataKey);
        appCache.remove(cacheProrationDataKey);
        appCache.remove(cacheProrationIdDataKey);
    }

    /**
     * 缓存导入数据的人员id
     */
    private void checkAndCachePersonIdForImport(CalPayRollTask calPayRollTask) {

        // Builds the person id list the import page works on. With tax enabled, persons whose
        // declare status is "1" are dropped first. The rest are filtered for validity, sorted for
        // the task, and cached under resultCoverImportKey for this page. An empty result returns
        // quietly with nothing cached.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        // 根据列表取到核算人员
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();

        // taxCalEnable is a Boolean that is unboxed here for the branch.
        if (taxCalEnable) {
            Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, calPersonsIdList);
            logger.info("decareStatusMap:{}", JSONObject.toJSONString(declareStatusMap));
            for (Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
                if (SWCStringUtils.equals("1", entry.getValue())) {
                    // The key is a Long, so List.remove(Object) runs and removes the id by value,
                    // not by index.
                    calPersonsIdList.remove(entry.getKey());
                }
            }
        }

        // 获取有效的核算人员id列表
        List<Long> validPersonIdList = CalResultCoverHelper.getValidPersonIdList(calPersonsIdList, taxCalEnable);

        // No message is shown when no person is valid; the caller opens the import page anyway.
        if (validPersonIdList.size() == 0) {
            return;
        }

        try {
            // Sorting happens before caching, so the import page reads the ids in the task's
            // person order.
            validPersonIdList = CalResultCoverHelper.getSortedPersonIdList(validPersonIdList, taskId);

            String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
            String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, getView().getPageId());
            ISWCAppCache appCache = SWCAppCache.get(appKey);
            appCache.put(cacheKey, validPersonIdList);

        } catch (Exception exception) {
            logger.error("checkAndCachePersonIdForImport_error", exception);
            getView().showErrorNotification(exception.getMessage());
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
        }

    }

    /**
     * 检查引入的人员和分段事件信息并缓存
     */
    private boolean checkAndCacheProrationData(CalPayRollTask calPayRollTask, boolean needWarn, boolean selectAll) {
        // 当前核算任务Id
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // 是否有启用扣缴个税
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        // 根据列表取到核算人员
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();

        // 获取核算人员信息列表（包含分类信息）
        // 开启‘选择全部’，calPersonsIdList为空
        DynamicObject[] calPersons = CalResultCoverHelper.getCalPersonData(calPersonsIdList, taskId, selectAll, "2DXPSF5JTISP");
        // An empty result rejects only when needWarn is true. Otherwise a null or empty array goes
        // on to checkValidCalPersonList.
        if (needWarn && (calPersons == null || calPersons.length == 0)) {
            // 您没有勾选数据的“计算结果覆盖”权限，请联系管理员。
            String msg = ResManager.loadKDString("您没有勾选数据的“计算结果覆盖”权限，请联系管理员。", "CalPersonResultCoverOperateList_22",
                    "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(msg);
            return false;
        }

        // The helper keeps only the persons whose status allows override, taking the tax flag into
        // account. When none remain and needWarn is false, the method returns true with nothing
        // cached.
        List<DynamicObject> validCalPersonList = CalResultCoverHelper.checkValidCalPersonList(taskId, taxCalEnable, calPersons);
        if (validCalPersonList.size() == 0) {
            if (!needWarn) {
                return true;
            }
            showPersonStatusErrorMsg(calPayRollTask, taxCalEnable);
            return false;
        }
        // The ids of the valid persons restrict the proration item query below.
        List<Long> validPersonIdList = validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // 获取最新的计算规则归档版本
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // calrulev is the task's calculation rule version; its id selects which proration items
        // and cover rules apply.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // 获取核算人员的分段事件记录数据
        List<DynamicObject> personProrationItemList = CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), validPersonIdList, selectAll, taskId);
        // 如果核算人员中没有分段事件，并且核算人员中所有人员的核算规则中覆盖策略内容为空，则提示不做分段结果覆盖处理
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            // Without warnings, an empty proration list also returns true with nothing cached.
            if (!needWarn) {
                return true;
            }
            String msg = ResManager.loadKDString("勾选的核算人员不存在分段事件或没有可覆盖的薪酬项目，无需做分段结果覆盖处理。", "CalPersonResultCoverOperateList_6",
                    "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showTipNotification(msg);
            return false;
        }
        // 组装分段结果覆盖的数据列表
        try {
            // Each assembled row carries an "idstr" key; the list-page filter below matches on it.
            List<Map<String, String>> prorationItemCoverDataList = CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, personProrationItemList, selectAll);
            logger.info("prorationItemCoverDataList:{}", prorationItemCoverDataList);

            // Only the prorated result list narrows the data to its checked grid rows. Any other
            // list caches every assembled row.
            String formId = ((IListView) getView()).getBillFormId();
            if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
                // 选择行
                AbstractGrid.GridState gridState = ((ListView) getView()).getGridState();
                int[] selectedRowIndex = gridState.getSelectedRows();
                // 当前分页
                Integer currentPageIndex = gridState.getCurrentPageIndex();
                // 分页行数
                Integer pageRows = gridState.getPageRows();
                // Example: page 3 with 50 rows per page gives a start of 100. A selected row 105
                // then looks up key "5" in the page-cached index map.
                int startRowIndex = (currentPageIndex - 1) * pageRows;

                SWCPageCache swcPageCache = new SWCPageCache(getView());
                // The map from in-page row index (as a string) to idstr is read from this view's
                // page cache under "prorationListRowIndexIdStrMap".
                Map<String, String> indexIdStrMap = swcPageCache.get("prorationListRowIndexIdStrMap", Map.class);
                logger.info("indexIdStrMap:{}", indexIdStrMap.toString());

                List<String> idStrList = new ArrayList<>(selectedRowIndex.length);
                if (selectedRowIndex.length > 0) {
                    for (int rowIndex : selectedRowIndex) {
                        // A row index with no entry in the map adds null, which matches no
                        // assembled row.
                        idStrList.add(indexIdStrMap.get((rowIndex - startRowIndex) + ""));
                    }
                }

                // Drops every assembled row whose idstr is not among the checked rows. The
                // iterator's remove avoids a ConcurrentModificationException.
                Iterator<Map<String, String>> iterator = prorationItemCoverDataList.iterator();
                while (iterator.hasNext()) {
                    Map<String, String> next = iterator.next();
                    String idstr = next.get("idstr");
                    if (!idStrList.contains(idstr)) {
                        iterator.remove();
                    }
                }

                // If no checked row is still allowed, the operation is cancelled with a tip
                // instead of opening an empty override list.
                if (prorationItemCoverDataList.size() == 0) {
                    // 勾选的数据均不允许分段结果覆盖，请重新勾选。
                    String msg = ResManager.loadKDString("勾选的数据均不允许分段结果覆盖，请重新勾选。", "CalPersonResultCoverOperateList_26",
                            "swc-hsas-formplugin", new Object[0]);

                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    getView().showTipNotification(msg);
                    return false;
                }
            }

            // 缓存Map
            String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
            // Cached per task and page, so two list pages on the same task keep separate proration
            // data; cleanCachePersonData removes this entry.
            String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, getView().getPageId());
            ISWCAppCache appCache = SWCAppCache.get(appKey);
            appCache.put(cacheKey, prorationItemCoverDataList);
        } catch (Exception exception) {
            // The error is shown, the operation cancelled and the action lock released, and false
            // is returned, so no list opens.
            logger.error("checkAndCacheProrationData_error", exception);
            getView().showErrorNotification(exception.getMessage());
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
            return false;
        }

        return true;
    }

    /**
     * 清除缓存的人员薪资项目应用/转移金额数据
     */
    private void cleanCache() {
        // 当前核算任务Id
        Long calTaskId = this.getCalTaskId();
        // These are the salary item transfer, item index and search text entries, keyed by task
        // and page. cleanCachePersonData does not touch them.
        String cachePageId = this.getView().getPageId();

        // 缓存Map
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, cachePageId);
        String itemIndexcacheKey = String.format(Locale.ROOT, "itemIndex_%d_%s", calTaskId, cachePageId);
        String curSearchTextcacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", calTaskId, cachePageId);
        appCache.remove(cacheKey);
        appCache.remove(itemIndexcacheKey);
        appCache.remove(curSearchTextcacheKey);
    }

    /**
     * 缓存核算人员页面的页面id
     */
    private void cachePageId() {
        // 当前核算任务Id
        Long calTaskId = this.getCalTaskId();
        // 缓存Map
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", calTaskId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // This key holds only the task id, so whichever page last started any operation on the
        // task overwrites the stored page id.
        String cacheKey = String.format(Locale.ROOT, "calPersonPageId_%d", calTaskId);
        appCache.put(cacheKey, getView().getPageId());
    }

    /**
     * 打开导入处理界面
     */
    private void openImportingView(int total, String coverType) {
        // Opens the modal progress page with the task id, traceId, row total and cover type. Its
        // close callback refreshes the list, unlocks the task and clears the cache.
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_resultcoverimportret");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long calTaskId = this.getCalTaskId();
        String traceId = getTraceId();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("taskId", calTaskId);
        params.put("traceId", traceId);
        params.put("total", total);
        params.put("coverType", coverType);
        showParameter.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, IMPORTINGDATA);
        showParameter.setCloseCallBack(closeCallBack);
        // 打开导入进度处理界面
        view.showForm(showParameter);
    }

    // 打开结果覆盖导入页面
    private void openImportPage(String coverType) {

        // Gathers the description, sort columns, precision and task name the import page needs.
        // Its close callback, IMPORTDATA, returns the file location and isOk, and
        // openImportProcessView uses them to start the import.
        Long calTaskId = this.getCalTaskId();
        String pageId = this.getView().getPageId();
        // 组装描述信息
        Map<String, String> exportDescInfo = CalResultCoverHelper.assembleExportDescInfo(calTaskId);
        // 人员排序列
        Map<String, String> personSortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(calTaskId);
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_resultcoverimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("taskId", calTaskId);
        formShowParameter.setCustomParam("pageId", pageId);
        formShowParameter.setCustomParam("exportDescInfo", exportDescInfo);
        // precision is converted through its string form into an int, whatever type the helper map
        // holds.
        formShowParameter.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        formShowParameter.setCustomParam("personSortColumnMap", personSortColumnMap);
        formShowParameter.setCustomParam("coverType", coverType);
        formShowParameter.setCustomParam("taskName", taskMap.get("name"));
        formShowParameter.setCustomParam("traceId", this.getTraceId());
        // 导入提交以及进行后续的监听处理
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 查看覆盖数据列表
     */
    private void openViewCoverDataList() {
        // Works on the first valid task in the context, not on getCalTaskId, and passes the rule
        // version id and the checked persons to the override data tab.
        FormShowParameter showParameter = new FormShowParameter();
        // 当前选择的任务
        CalPayRollTask calPayRollTask = calPayRollTaskContext.getValidDatas().get(0);
        // 获取最新的计算规则归档版本
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        // The page id is built from this page id and the task id, so opening again from the same
        // page and task gives the same id.
        showParameter.setPageId("viewcoverdata" + this.getView().getPageId() + this.getCalTaskId());
        showParameter.setFormId("hsas_resultcoverdataview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("calRuleVid", calRuleHisObj.getLong("id"));
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        showParameter.setCustomParam("taskId", calPayRollTask.getCalPayRollTaskId());
        showParameter.setCustomParam("selectedPersonList", calPayRollTask.getCalPersons());
        String formId = ((IListView) this.getView()).getBillFormId();
        String pageType;
        // The prorated result list always sends "prorationResultDetailPage"; any other list passes
        // on the pageType it was opened with.
        if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
            pageType = "prorationResultDetailPage";
        } else {
            pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        }
        showParameter.setCustomParam("pageType", pageType);
        this.getView().showForm(showParameter);
    }

    // 查看修改日志列表
    private void openViewOpLogList() {
        // Opens the change-log tab with the cover salary items of the task's rule version, plus
        // the task's precision and currency id.
        FormShowParameter showParameter = new FormShowParameter();
        // 当前核算任务Id
        Long calTaskId = this.getCalTaskId();
        String pageId = this.getView().getPageId();
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);

        CalResultCoverService coverService = new CalResultCoverService();
        long calRuleVid = task.getDynamicObject("calrulev").getLong("id");
        Map<Long, Map<String, String>> salaryItemMap = coverService.assembleCoverSalaryItemMap(calRuleVid);

        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);

        // As with the other views, the page id is fixed per source page and task.
        showParameter.setPageId("viewoplog" + pageId + calTaskId);
        showParameter.setFormId("hsas_retcoveroplog");
        showParameter.setCaption(ResManager.loadKDString("修改日志列表", "CalPersonResultCoverOperateList_0", "swc-hsas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("taskId", calTaskId);
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        // currencyId is converted through its string form into a long.
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("salaryItemMap", salaryItemMap);
        String formId = ((IListView) this.getView()).getBillFormId();
        String pageType;
        if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
            pageType = "prorationResultDetailPage";
        } else {
            pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        }
        showParameter.setCustomParam("pageType", pageType);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取核算期间名称
     */
    private String getTaskPeriodName(Long calTaskId) {
        // Reads the period name through the "period.name" property of the task record; used only
        // as the period caption of the override list.
        CalResultCoverService coverService = new CalResultCoverService();
        DynamicObject taskInfo = coverService.getCalTaskInfo(calTaskId);
        String periodName = taskInfo.getString("period.name");
        return periodName;
    }

    // 查看导入数据列表
    private void openViewImportDataList() {
        // Opens a generic list of import log records. It is limited to billno values starting with
        // "IMPORT_hsas_calperson", created by the current user for this task, so another user's
        // imports never appear.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setPageId("viewimportdata" + this.getView().getPageId() + this.getCalTaskId());
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_caltableimportlog");
        showParameter.setCustomParam("taskId", this.getCalTaskId());
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        // The prefix matches the key built by getCacheKey in doImport, whatever page id follows
        // it.
        QFilter filter = new QFilter("billno", "like", "IMPORT_hsas_calperson%");
        long userId = RequestContext.get().getCurrUserId();
        filter.and("creator", "=", Long.valueOf(userId));
        filter.and("caltask", "=", this.getCalTaskId());
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the modal salary item transfer page. The rule version id, page id and open type are
     * put into the task's operation param map, while the page itself gets the task id and person
     * page id as custom params.
     */
    private void openSalaryItemTransView(CalPayRollTask calPayRollTask, String openType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_coversalaryitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_coversalaryitem"));
        showParameter.setCustomParam("taskId", calPayRollTask.getCalPayRollTaskId());
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // 获取最新的计算规则归档版本
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        operationParam.put("pageId", this.getView().getPageId());
        // Every shown call passes "1", the open type that openCoverView checks before opening the
        // override list.
        operationParam.put(SALARYITEM_COVER_OPEN_TYPE, openType);
        // 打开薪资项目转移页面
        this.getView().showForm(showParameter);
    }

    /**
     * type "1" comes from the prorated override and "2" from the salary item page. The task is the
     * first valid one in the context. Precision, currency id, name, period and sort columns are
     * passed so the page can format and order its rows.
     */
    private void openCaLResultCoverView(String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calresultcoverlist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);// 模态
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calresultcoverlist"));

        // 当前选择的任务
        CalPayRollTask calPayRollTask = this.getCalPayRollTaskContext().getValidDatas().get(0);
        String pageId = this.getView().getPageId();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        String traceId = getTraceId();

        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        // 人员排序列
        Map<String, String> personSortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(taskId);

        showParameter.setCustomParam("taskId", taskId);
        // 传参 精度precision、币种id currencyId
        showParameter.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        // 将列表的pageId填入 “计算结果覆盖”界面以便获取列表的选择的行数
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("coverType", type);
        showParameter.setCustomParam("taskName", calPayRollTask.getName());
        showParameter.setCustomParam("periodName", getTaskPeriodName(taskId));
        showParameter.setCustomParam("personSortColumnMap", personSortColumnMap);
        showParameter.setCustomParam("source", "1");
        showParameter.setCustomParam("traceId", traceId);
        // Appending an empty string turns the currency name into a String, giving "null" when the
        // map has no value.
        showParameter.setCustomParam("currencyName", taskMap.get("currencyname") + "");
        // 打开计算结果覆盖页面
        this.getView().showForm(showParameter);
    }

    /**
     * 调整计算结果覆盖的入口，进行中或正在执行核算回滚操作者时，不允许操作
     */
    private boolean checkCalStatusAndCacheData(CalPayRollTask calPayRollTask, boolean needWarn, boolean selectAll) {

        // 无论能否进入都删除已缓存的的人员数据
        cleanCachePersonData();
        // 当前核算任务Id
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        //校验中、正在执行核算或取消操作中...之外的状态,都可以进行应用金额等操作
        if (checkDoingCalOrCancelTask(taskId)) {
            // A running calculation or rollback stops the operation here after the tip; the cancel
            // state is not set to Cancel on this path.
            return false;
        }

        // 是否有启用扣缴个税
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        // 根据列表取到核算人员
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();
        // 获取核算人员信息列表（包含分类信息）
        // 开启‘选择全部’，calPersonsIdList为空
        DynamicObject[] calPersons = CalResultCoverHelper.getCalPersonData(calPersonsIdList, taskId, selectAll, "2DXPSF5JTISP");
        // The permission message is shown only when needWarn is true; otherwise an empty result
        // goes on to the status filter.
        if (needWarn && (calPersons == null || calPersons.length == 0)) {
            // 您没有勾选数据的“计算结果覆盖”权限，请联系管理员。
            String msg = ResManager.loadKDString("您没有勾选数据的“计算结果覆盖”权限，请联系管理员。", "CalPersonResultCoverOperateList_22",
                    "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(msg);
            return false;
        }

        // 检查核算任务单中是否有有效的人员数据
        List<DynamicObject> validCalPersonList;
        // With selectAll, every returned row is taken as valid without the status and tax check.
        if (!selectAll) {
            validCalPersonList = CalResultCoverHelper.checkValidCalPersonList(taskId, taxCalEnable, calPersons);
        } else {
            validCalPersonList = Arrays.asList(calPersons);
        }

        if (validCalPersonList.size() == 0) {
            // With no valid person and no warning wanted, this returns true with nothing cached.
            if (!needWarn) {
                return true;
            }
            // 核算状态验证提示
            showPersonStatusErrorMsg(calPayRollTask, taxCalEnable);
            return false;
        }

        // 所选人员不能超过上限
        if (needWarn && validCalPersonList.size() > PERSON_SIZE) {
            // The limit applies only with needWarn; for example 20001 persons are rejected and
            // exactly 20000 pass. This rejection does not set Cancel.
            String msg = ResManager.loadKDString("所选数据不能超过{0}行，请重新选择。", "CalPersonResultCoverOperateList_21",
                    "swc-hsas-formplugin", PERSON_SIZE);
            getView().showTipNotification(msg);
            return false;
        }

        // 获取核算人员信息列表
        try {
            // Builds the per-person data for the transfer page and caches it under
            // personSimpleData for this task and page.
            assembleAndCacheCalPersonData(validCalPersonList, calPayRollTask, selectAll);
        } catch (Exception exception) {
            logger.error("assembleAndCacheCalPersonData_error", exception);
            getView().showErrorNotification(exception.getMessage());
            // 不可做计算结果覆盖处理
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
            // On failure the operation is cancelled, the action lock released and false returned,
            // so no page opens.
            return false;
        }

        return true;
    }

    /**
     * The allowed statuses differ only by the tax lock condition. Both paths set Cancel before
     * showing the error.
     */
    private void showPersonStatusErrorMsg(CalPayRollTask calPayRollTask, Boolean taxCalEnable) {
        String msg;
        if (taxCalEnable) {
            msg = ResManager.loadKDString("只有核算状态为“未计算”、“税前计算完成”、“计算完成（且个税未锁定）”、“失败（且个税未锁定）”时，才允许结果覆盖。", "CalPersonResultCoverOperateList_3",
                    "swc-hsas-formplugin", new Object[0]);
        } else {
            msg = ResManager.loadKDString("只有核算状态为“未计算”、“税前计算完成”、“计算完成”、“失败”时，才允许结果覆盖。", "CalPersonResultCoverOperateList_1",
                    "swc-hsas-formplugin", new Object[0]);
        }
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        getView().showErrorNotification(msg);
    }

    /**
     * 组装缓存的人员数据
     */
    private Map<String, Map<String, String>> assembleAndCacheCalPersonData(List<DynamicObject> validCalPersonList, CalPayRollTask calPayRollTask, boolean selectAll) {
        // 当前核算任务Id
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // The helper builds the per-person data from the valid rows, honoring selectAll. It is
        // cached per task and page, and cleanCachePersonData removes it.
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper.assembleCalPersonSimpleDataMap(validCalPersonList, taskId, selectAll);
        // 缓存Map
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, getView().getPageId());
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        appCache.put(cacheKey, calPersonSimpleDataMap);

        // The only caller here ignores the returned map; what matters is the cached copy.
        return calPersonSimpleDataMap;
    }

}
