/*
 * Exports the salary detail results of one payroll calculation task to an Excel workbook, but only
 * after the list's export operation succeeds. The UI-thread method collects the selected person
 * ids, the task record, the item and person column definitions, the headers and the currency
 * setting. It then opens a modal progress form and a background task. One async job builds a
 * streaming workbook with summary rows and headers, then hands each page of persons to a second
 * pool whose workers query the data and write rows under a shared lock. A latch counted down by
 * every page gates the total row, the column widths and the file write, and each finished page
 * pushes its progress into the page cache and the background task.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.salarydeatilresult.export.SalaryDetailResultExportHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsas.formplugin.web.salarydetailresult.dto.SalaryResultTplExportDto;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 这个类负责将工资明细结果列表中的数据导出到Excel文件中。
 */
public class SalaryDetailListExportPlugin extends AbstractCalPersonListViewBasePlugin {
    private final static Log logger = LogFactory.getLog(SalaryDetailListExportPlugin.class);
    /**
     * Operation key that starts the export; every other operation passes through afterDoOperation
     * without effect.
     */
    private final static String EXPORT = "donothing_export";
    /**
     * PROGRESS and COMPLETE are prefixes joined with the download task id to form page cache keys,
     * so each export keeps its own progress percent and completed row count.
     */
    private final static String PROGRESS = "progress";
    private final static String COMPLETE = "complete";
    private final static String MODULE_NAME = "swc-hsas-formplugin";

    /**
     * 在操作执行后执行相关逻辑的方法，此处用于处理导出操作。
     *
     * @param args 操作执行后的事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();

        OperationResult operationResult = args.getOperationResult();
        // A missing result ends handling here, and a failed operation or any other key falls
        // through without exporting.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()){
            if (EXPORT.equals(opKey)) {
                doExport();
            }
        }
    }

    /**
     * 处理导出操作的主要逻辑。
     */
    private void doExport() {
        logger.info("start to export SalaryDetailResult info!");
        HSASCalResultTplService service = new HSASCalResultTplService();
        // A fresh BillList is bound to the current list view only to read which rows the user
        // selected; each primary key is cast to Long, so the ids must be Long values.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        // 从选中的列表获取行存储到数组selectRows中
        for (int index = 0; index < size; index++) {
            selectRows[index] = (Long) selectedRows.get(index).getPrimaryKeyValue();
        }
        // The task id read from the form's custom params is reused for the person filters, the
        // task query and the export DTO.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        QFilter[] filters = getQueryFilters(calTaskId, selectRows);
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String parentPageId = this.getView().getPageId();
        // The template id is read from the app cache under "<pageId>_calResultTplCache"; when it
        // is absent the export stops silently, and a value of 0 selects the branch without a
        // template below.
        Long calResultTplId = appCache.get(parentPageId + "_" + "calResultTplCache", Long.class);
        // 未取到结果模板缓存时不导出
        if (calResultTplId == null) {
            return;
        }
        String pageId = this.getView().getPageId();
        // 用于获取工资项目信息、人员列表信息及导出表头
        SalaryDetailResultListHelper tplHelper = new SalaryDetailResultListHelper();
        // 获取算薪任务的信息
        DynamicObject taskInfo = getTaskInfo(calTaskId);
        // Without task info there is no file name and no summary rows, so the export stops here.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return;
        }
        Map<String, Map<String, Object>> gridItemInfo = null;
        Map<String, String> calPersonInfo = null;

        // When the id is 0, salary items come from the task itself and person columns come from
        // the list view id in the custom params; otherwise both come from the configured template.
        if (calResultTplId == 0) {
            gridItemInfo = tplHelper.getSalaryItemByCalTaskId(calTaskId);
            String calListViewIdStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
            calPersonInfo = tplHelper.getCalPersonTplInfo(calTaskId, calListViewIdStr, getView());

        } else {// 配置模板
            // 从模板中获取工资项目信息
            gridItemInfo = tplHelper.getCalResultTplInfo(calResultTplId, this.getView(), calTaskId);
            // 从模板中获取人员信息
            calPersonInfo = tplHelper.getCalPersonListInfo(calResultTplId, this.getView());
        }
        logger.info("export get gridItemInfo is:{}", gridItemInfo);
        logger.info("export get calPersonInfo is:{}", calPersonInfo);
        // 根据工资项目和人员信息生成导出表头
        Map<String, String> headers =  tplHelper.getExportHeaders(false, gridItemInfo, calPersonInfo, calResultTplId);
        logger.info("export get getExportHeaders is:{}", headers);
        // Currency display defaults to shown when the service returns no user format.
        Boolean showCurrency = Boolean.TRUE;
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        Map<String, String> currencyFormat = inteService.getCurrencyFormat(RequestContext.get().getCurrUserId());
        if (currencyFormat != null) {
            String cnyShowPrefix = currencyFormat.get("cnyShowPrefix");
            // 3指的是不显示
            if ("3".equals(cnyShowPrefix)) {
                showCurrency = Boolean.FALSE;
            } else {
                showCurrency = Boolean.TRUE;
            }
        }
        // 从当前页面缓存中获取showcurrency
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Even when the user format allows currency, the final flag is the page cache value
        // "showcurrency", which defaults to false when absent. The result is therefore true only
        // if both allow it: a prefix of "1" with no cached flag still gives false.
        if (showCurrency) {
            showCurrency = pageCache.get("showcurrency", Boolean.class);
            showCurrency = (showCurrency != null) ? showCurrency : Boolean.FALSE;
        }
        logger.info("export get showCurrency is:{}", showCurrency);
        // The sort string cached on the page may be null; it is passed unchanged to every page
        // query.
        String orderStr = pageCache.get("orderStr", String.class);
        logger.info("export get orderStr is:{}", orderStr);

        SalaryResultTplExportDto.Builder builder = new SalaryResultTplExportDto.Builder();
        builder.setFilters(filters)
                .setCalTaskId(calTaskId)
                .setGridItemInfo(gridItemInfo)
                .setTaskInfo(taskInfo)
                .setHeaders(headers)
                .setService(service)
                .setPageId(pageId)
                .setShowCurrency(showCurrency);

        // One generated id links the page cache keys, the app cache entry, the progress form and
        // the background task custom data.
        String downLoadTaskId = TaskUtil.getExportTaskID();
        logger.info("export get downLoadTaskId is:{}", downLoadTaskId);
        doExport(builder, downLoadTaskId, calPersonInfo, orderStr);
    }

    /**
     * 负责导出操作的主要逻辑。
     */
    private void doExport(SalaryResultTplExportDto.Builder builder, String downLoadTaskId, Map<String, String> calPersonInfo, String orderStr) {
        // The batch size is both the page size of each query and the workbook row window. It falls
        // back to 300 when the parameter is absent or not an integer; for example "abc" throws
        // NumberFormatException, which is logged and replaced.
        Integer batchSize = null;
        try {
            String systemParamKey = "salarydetailresult_export_batchsize";
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(systemParamKey);
            Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            String batchSizeStr = MapUtils.getString(systemParam, systemParamKey, "300"); // 默认值为 "300"
            batchSize = Integer.parseInt(batchSizeStr);
        } catch (Exception e) {
            logger.error("batch_query_system param error!", e);
            batchSize = 300; // 设置默认值
        } finally {
            if (batchSize == null) {
                batchSize = 300; // 最终确保有值
            }
        }

        SalaryResultTplExportDto dto = builder.build();
        SalaryDetailResultListService service = new SalaryDetailResultListService();
        QFilter[] filters = dto.getFilters();
        // Counts the persons that match the same filters the page queries use, so this number
        // sizes the pages, the progress and the position of the total row.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load",
	        "hsas_calperson", filters);
        // 计算总共多少页面
        int totalPages = (int) Math.ceil(totalElements * 1.0 / batchSize);
        // The latch holds one count per page, and every worker counts down in finally, so failed
        // pages still release the wait below.
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        // The progress form and background task are created before the async job starts, so they
        // exist before any worker reports progress.
        String floatingTaskId = openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);

        Long calTaskId = dto.getCalTaskId();
        DynamicObject taskInfo = dto.getTaskInfo();
        Map<String, Map<String, Object>> gridItemInfo = dto.getGridItemInfo();
        Map<String, String> headers = dto.getHeaders();
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded into four digits; 7 March gives "0307". Locale.ROOT keeps
        // the digits ASCII whatever the user locale is. The resulting file name is also used as
        // the sheet name.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = MessageFormat.format(ResManager.loadKDString("薪资明细结果表导出_{0}_{1}", "SalaryDetailListExportPlugin_0", MODULE_NAME), taskInfo.getString("name"), date);
        // 异步数据库获取数据，然后创建一个workbook，将数据写入到excel当中
        RequestContext ctx = RequestContext.get();
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        progressInfo.setFloatingTaskId(floatingTaskId);
        Boolean isShowCurrency = dto.getShowCurrency();
        //合计值汇总
        Map<String, Object> totalValMap = new ConcurrentHashMap<>(16);

        // The currency comes from the task's payroll group version and is passed to every page
        // query.
        DynamicObject currencyObj = taskInfo.getDynamicObject("payrollgroupv.currency");
        // 记录每列的列宽
        Map<Integer, Integer> columnWidthMap = new HashMap<>(headers.size());
        // 打印batchSize的日志
        logger.info("salarydetailresult export batchSize is:{}", batchSize);
        // 供lambda中使用的批量大小
        final int row_access_windows_size = batchSize;
        final int pageSize = batchSize;
        // 记录是否有页查询或写入失败
        AtomicBoolean pageFailed = new AtomicBoolean(false);
        // 设置线程池，异步执行薪资明细结果表的导出操作
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
            // 当前context设置到异步导出方法中的子线程里面
            RequestContext.copyAndSet(ctx);
            // 声明一个stopwatch，作用是记录程序的运行时间。
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            // 记录导出开始
            logger.info("starting export data: {}", stopWatch.toString());
            // Try-with-resources closes the workbook when the async job ends, including when the
            // latch wait times out.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(row_access_windows_size)) {
                // 第一步：创建一个工作表
                SXSSFSheet sheet = wb.createSheet();
                // A window of -1 keeps every row in memory. Pages finish in any order, and the
                // total row and widths are set only after all pages are done.
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);
                // 导出辅助类
                SalaryDetailResultExportHelper helper = new SalaryDetailResultExportHelper();
                // 写入任务摘要行，之后空一行
                int rowIndex = helper.writeAbstractRows(sheet, taskInfo, columnWidthMap, 0);
                logger.info("export get rowindex columnWidthMap is:{}, rowIndex is:{}", columnWidthMap, rowIndex);
                // 写入表头
                rowIndex = helper.write2ExportHead(sheet, headers, gridItemInfo, columnWidthMap, rowIndex + 1);
                // 写入表头后事件，目的是：提供插件点供开发者在表头写入后进行自定义操作。
                AfterBuildHeadEvent afterBuildHeadEvent = new AfterBuildHeadEvent(sheet, taskInfo, gridItemInfo, headers, rowIndex);
                // Extensions may add rows below the header, so the data start index is taken back
                // from the event rather than from write2ExportHead.
                rowIndex = invokeAfterBuildHead(afterBuildHeadEvent);
                // An effectively final copy is needed by the worker lambdas and the total row
                // position.
                int currRowIndex = rowIndex;
                // 创建一个锁，防止多个线程同时写入数据
                Lock lock = new ReentrantLock();
                // 每页数据交由线程池并行查询，写入时加锁
                for (int i = 0; i < totalPages; i++) {
                    int currentPage = i;
                    // Each page is queried and written on its own pool thread; the outer job waits
                    // on them only through the latch.
                    SWCThreadPoolFactory.getCalresultExportNewThreadpool().execute(() -> {
                        boolean locked = false;
                        try {
                            RequestContext.copyAndSet(ctx);
                            // 通过service获取当前页的数据，返回一个List<Map<String, Object>> 类型的data
                            // 合计值累加到totalValMap中
                            List<Map<String, Object>> data = service.getExportData(filters, gridItemInfo, calTaskId, calPersonInfo, isShowCurrency, currencyObj, currentPage, pageSize, totalValMap, orderStr);
                            logger.info("export get export data end");
                            // 将查询到的薪资明细数据写入到工作簿里面
                            lock.lock();
                            // This flag lets finally unlock only when the lock was actually taken;
                            // a failed query skips both the write and the unlock.
                            locked = true;
                            // Rows are placed by page number, not by the order pages finish. For
                            // example, page 2 with a page size of 300 and data starting at row 5
                            // begins at row 605.
                            helper.write2ExportContent(sheet, currentPage * pageSize + currRowIndex, null, null, data, headers, gridItemInfo, columnWidthMap,false);
                            logger.info("export write export data end");
                        } catch (Exception e) {
                            pageFailed.set(true);
                            logger.error("CalTableExportPlugin.doExportAll.error. ", e);
                        } finally {
                            if (locked) {
                                lock.unlock();
                            }
                            // Counting down before reporting makes the progress below include this
                            // page.
                            countDownLatch.countDown();
                            // 异步导出进度
                            SWCPageCache pageCache = new SWCPageCache(this.getView());
                            // For example, 3 pages with 1 still open gives 66.666…, which
                            // HALF_EVEN rounding turns into 66.67.
                            double percent = (totalPages - countDownLatch.getCount())* 100.0 / totalPages;
                            double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                            long complete = 0;
                            // 不足100条时直接按总数计
                            if (totalElements < 100) {
                                complete = totalElements;
                            } else {
                                // 按已完成页数计算已完成条数
                                complete = (totalPages - countDownLatch.getCount()) * pageSize;
                                if (complete > totalElements) {
                                    complete = totalElements;
                                }
                            }
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            pageCache.saveChanges();
                            logger.info("export write getFloatingCustom start");
                            Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
                            logger.info("export write getFloatingCustom end");
                            // The background task receives the percent truncated to an int,
                            // together with fresh custom data.
                            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (int) progress, "", customData);
                            // The page that brings the completed count to the total marks the
                            // background task completed when no page has failed; for exports under
                            // 100 persons that is the first page to finish.
                            if (complete >= totalElements && !pageFailed.get()) {
                                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", customData);
                            }
                            logger.info("export write feedbackProgress end");
                            // The shared progressInfo also records the progress in the task cache
                            // keyed by the download id.
                            TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int) complete, downLoadTaskId);
                            logger.info("export write addTaskInfoToCache end");

                        }
                    });
                }
                // 30分钟内所有页成功完成才写入合计行并导出，否则反馈失败
                if(countDownLatch.await(30, TimeUnit.MINUTES) && !pageFailed.get()){
                    // 写入合计行并刷新sheet
                    Map<String, Object> totalRowMap = new HashMap<>(16);
                    // 获取表头中的key
                    List<Map<String, String>> headList = helper.HeadMapToListMap(headers, gridItemInfo);
                    // The first header column receives the localized total label in place of a
                    // value.
                    totalRowMap.put(headList.get(0).get("key"), ResManager.loadKDString("合计", "SalaryDetailResultListService_0", "swc-hsas-business"));
                    for (Map.Entry<String, Object> entry : totalValMap.entrySet()) {
                        String key = entry.getKey();
                        // Keys ending in "_sign" are copied unchanged. Other keys lose the text
                        // after their last underscore and are summed into that column, so "a_1"
                        // and "a_2" both add to "a"; null values are skipped.
                        if (key.endsWith("_sign")) {
                            totalRowMap.put(key, entry.getValue());
                            continue;
                        }
                        String columnKey = key.substring(0, key.lastIndexOf('_'));
                        if (entry.getValue() == null) {
                            continue;
                        }
                        // Summed values are cast to BigDecimal, so every non-sign entry in
                        // totalValMap must hold one.
                        BigDecimal totalVal = (BigDecimal) totalRowMap.get(columnKey);
                        if (totalVal == null) {
                            totalVal = BigDecimal.ZERO;
                        }
                        totalVal = totalVal.add((BigDecimal) entry.getValue());
                        totalRowMap.put(columnKey, totalVal);
                    }
                    //直接创建excel行写入数据
                    int beginIndex = totalElements + currRowIndex;
                    SXSSFRow contentRow = sheet.createRow(beginIndex);

                    //写数据
                    logger.info("export start total headList start");
                    // Styles are cached by key, so cells that share item info and sign reuse one
                    // CellStyle instead of creating a new one for each cell.
                    Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
                    for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                        SXSSFCell columnCell = contentRow.createCell(columnIndex);
                        String key = headList.get(columnIndex).get("key");
                        // Columns with no key or no total value are left as empty cells.
                        if (null == key) {
                            continue;
                        }
                        Object value = totalRowMap.get(key);
                        if (value == null) {
                            continue;
                        }
                        String dataType = "";
                        // Only the label is a String; every summed value is written as an amount.
                        if (value instanceof String) {
                            dataType = "text";
                        } else {
                            dataType = "amount";
                        }
                        // 获取当前列的最大长度
                        if (value != null) {
                            logger.info("export start total getColumnWidth start");
                            int columnWidth = SalaryDetailResultExportHelper.getColumnWidth(String.valueOf(value));
                            // The column is widened only when the total text is wider than the
                            // width the header and data rows recorded.
                            if (columnWidth > columnWidthMap.get(columnIndex)) {
                                columnWidthMap.put(columnIndex, columnWidth);
                            }
                            logger.info("export start total getColumnWidth end");
                        }

                        logger.info("export start total getItemInfo start");
                        // 取得item的信息
                        Map<String, Object> itemInfo = SalaryDetailResultExportHelper.getItemInfo(gridItemInfo, key);
                        // The sign stored beside the total is used for both the style key and the
                        // cell value parsing.
                        String sign = (String) totalRowMap.get(key + "_sign");
                        String cellStyleKey = SalaryDetailResultExportHelper.getCellStyleKey(itemInfo, sign);
                        CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                        if (defaultStyle == null) {
                            defaultStyle = SalaryDetailResultExportHelper.getDefaultCellStyle(itemInfo, sign, wb);
                            cellStyleMap.put(cellStyleKey, defaultStyle);
                        }
                        Integer scale = 0;
                        boolean isNeedConvert = false;
                        if (itemInfo != null) {
                            scale = (Integer) itemInfo.get("scale");
                        }
                        // Items with a scale above 12 set the conversion flag, which is passed to
                        // both the value parsing and the cell type.
                        if (scale != null && scale > 12) {
                            isNeedConvert = true;
                        }
                        SalaryDetailResultExportHelper.parseCellValue(columnCell, value, dataType, isNeedConvert, sign);
                        columnCell.setCellType(SalaryDetailResultExportHelper.getCellType(dataType, isNeedConvert));
                        columnCell.setCellStyle(defaultStyle);
                    }
                    // The recorded widths are applied here; flushAll then multiplies each current
                    // width by four.
                    for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                        Integer columnWidth = columnWidthMap.get(columnIndex);
                        if (columnWidth != null) {
                            sheet.setColumnWidth(columnIndex, columnWidth);
                        }
                    }

                    logger.info("export start flushAll start");
                    // 刷新工作簿并写出文件
                    flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements);
                    logger.info("export start flushAll end");
                } else {
                    pageFailed.set(true);
                    HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "FAILED", "", getFloatingCustom(downLoadTaskId));
                }
            } catch (Exception e) {
                logger.error("CalTableExportPlugin.SXSSFWorkbook.error. ", e);
            }
        });
    }
    /**
     * 调用SDK，调用插件：afterBuildHead插件方法
     */
    private int invokeAfterBuildHead(AfterBuildHeadEvent arg) {
        // The built-in implementation is wrapped by the proxy under the afterBuildHead extension
        // point name, and the callback runs afterBuildHead on the plugin the proxy chooses.
        ISalaryDetailResultExportExtPlugin iSalaryDetailResultExportPlugin = new SalaryDetailResultExportExtPlugin();
        HRPluginProxy<ISalaryDetailResultExportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                iSalaryDetailResultExportPlugin,
                ISalaryDetailResultExportExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin#afterBuildHead",
                null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.afterBuildHead(arg);
            return null;
        });
        // Returns the row index as the event holds it after the plugins have run.
        return arg.getCurrRowIndex();
    }

    /**
     * Sets the final column widths, writes the workbook and records the result. Each width becomes
     * its current value times four, capped at 32640: 5000 becomes 20000, and 9000 becomes 32640.
     * The percent is 100 when there are no pages and otherwise comes from the latch. Only at 100
     * or more are the url, progress and count stored in the page cache and the background task
     * marked completed. The task cache always records the full total as completed.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages, StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId, CalTableExportProgressInfo progressInfo, int totalElements) throws IOException {
        String url;
        // 设置表格列宽
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        int maxWidth = 32640;
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i) * 4 > maxWidth ? maxWidth : sheet.getColumnWidth(i) * 4;
            sheet.setColumnWidth(i, columnWidth);
        }
        // 一次性写入sheet
        url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Double percent;
        if (totalPages <= 0) {
            percent = 100.0;
        } else {
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }
        String floatingTaskId  = progressInfo.getFloatingTaskId();
        if(!StringUtils.isEmpty(floatingTaskId)){
            Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, percent.intValue(), "", customData);
        }
        if(percent.intValue() >= 100){
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
            //全部成功通知一次
            if(!StringUtils.isEmpty(floatingTaskId)){
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", null);
            }
        }
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);
        stopWatch.stop();
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * 打开导出进度条窗口。
     *
     * @param totalCount      总体数据量
     * @param totalPages      总页数
     * @param countDownLatch  用于等待任务完成的计数器
     * @param downLoadTaskId  下载任务的唯一标识符
     */
    private String openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch, String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        // 设置弹窗窗口参数
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        String caption = ResManager.loadKDString("薪资明细结果表导出进度", "SalaryResultListExportPlugin_1", MODULE_NAME);
        para.setCaption(caption);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With no pages the progress starts at 100. Otherwise the latch is still full when the
        // form opens, so the progress and completed values computed here are both 0.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            pageCache.put(PROGRESS + downLoadTaskId, ((totalPages - countDownLatch.getCount()) / totalPages));
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100);
        }
        pageCache.saveChanges();
        Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
        String taskName = ResManager.loadKDString("导出 - 薪资明细结果表", "SalaryResultListExportPlugin_2", MODULE_NAME);
        // Creates a background task tied to the page id and carrying the custom data; the returned
        // id is cached and returned to the caller for progress updates.
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_exportsalarydetaillist", taskName, true, pageId, customData);
        // 缓存任务ID
        this.cacheFloatingTaskId(downLoadTaskId, floatingTaskId);
        // The close callback named "openExportProgressBar" routes the progress form's closing back
        // to this plugin.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
        return floatingTaskId;
    }

    /**
     * 获取任务信息
     * 这个函数的作用是获取当前算薪任务的基本信息
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        // Queries the single payroll task by id, with the fields used for the file name, the
        // summary rows and the currency.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,simplename,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.bsled,paysubjectv.name,paysubjectv.bsed,paysubjectv.bsled,payrolldate,calcount,aftercal,periodcategory,period.name,payrollgroupv.currency.amtprecision,STARTDATE,ENDDATE,payrollgroupv.currency.name,payrollgroupv.currency.number,exratedate";

        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = new QFilter[]{taskFilter};
        DynamicObject taskInfo = helper.queryOne(field, filters);
        return taskInfo;
    }

    /**
     * 缓存异步任务ID
     */
    private void cacheFloatingTaskId(String downLoadTaskId, String floatingTaskId) {
        // The app cache is keyed per download task id and holds the plugin class name and the
        // floating task id, so code that has only the download id can look both up.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
        appCache.put("className", SalaryDetailListExportPlugin.class.getName());
        appCache.put("floatingTaskId", floatingTaskId);
    }

    /**
     * 获取后台任务的CustomData
     *
     * @param downLoadTaskId 下载任务的唯一标识符
     */
    private Map<String, Object> getFloatingCustom(String downLoadTaskId) {
        // Each call builds a new map with the download id and the localized caption; it is sent
        // with every progress and status feedback.
        Map<String, Object> customData = new HashMap<>(2);
        customData.put("downLoadTaskId", downLoadTaskId);
        String caption = ResManager.loadKDString("薪资明细结果表导出进度", "SalaryResultListExportPlugin_1",
                "swc-hsas-formplugin");
        customData.put("caption", caption);
        return customData;
    }

}
