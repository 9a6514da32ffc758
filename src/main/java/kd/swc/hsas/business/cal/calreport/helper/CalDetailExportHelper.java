/*
 * Builds field-to-caption header maps for three entities and exports matching rows to one xlsx
 * file. The export queues one pool task per page, and each task loads PAGE_SIZE rows into its own
 * slot of a page list, then counts down a latch. The calling thread waits on that latch, then
 * writes the header row and the pages in page order to a streaming workbook, updating progress in
 * the view's page cache, writes the file and starts a download. The latch must count exactly
 * totalPages: a larger count blocks forever and a smaller one lets writing start before all pages
 * are loaded.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 计算报告的明细导出：按页（每页 100 条）读出明细写入一个 xlsx 文件，
 * 进度写入发起页面的页面缓存（progress、complete、url 加导出任务标识），完成后下载。
 */
public class CalDetailExportHelper {
    private static final Log LOG = LogFactory.getLog(CalDetailExportHelper.class);
    private static final String MODULE = "swc-hsas-business";
    /**
     * Used both as the number of rows loaded per page and as the number of rows the streaming
     * workbook keeps in memory.
     */
    private static final int PAGE_SIZE = 100;

    /** 计算明细（hsas_caldetail）的导出列。 */
    public Map<String, String> getExportHeaders() {
        Map<String, String> headers = personHeaders();
        headers.put("failtype", ResManager.loadKDString("失败类型", "CalDetailExportHelper_3", MODULE, new Object[0]));
        headers.put("errorelement", ResManager.loadKDString("失败要素", "CalDetailExportHelper_4", MODULE, new Object[0]));
        headers.put("failmsg", ResManager.loadKDString("失败原因", "CalDetailExportHelper_5", MODULE, new Object[0]));
        return headers;
    }

    /** 公式输出消息（hsas_calmessage）的导出列。 */
    public Map<String, String> getCalMessageExportHeaders() {
        Map<String, String> headers = personHeaders();
        headers.put("formula.name", ResManager.loadKDString("公式", "CalDetailExportHelper_6", MODULE, new Object[0]));
        headers.put("message", ResManager.loadKDString("输出消息", "CalDetailExportHelper_7", MODULE, new Object[0]));
        return headers;
    }

    /** 计算提示消息（hsas_caltipmessage）的导出列。 */
    public Map<String, String> getCalTipsMessageExportHeaders() {
        Map<String, String> headers = personHeaders();
        headers.put("type", ResManager.loadKDString("提示类型", "CalDetailExportHelper_8", MODULE, new Object[0]));
        headers.put("message", ResManager.loadKDString("提示信息", "CalDetailExportHelper_9", MODULE, new Object[0]));
        return headers;
    }

    /**
     * These three columns lead every export. A LinkedHashMap keeps insertion order, so the columns
     * that callers add afterwards follow them in the order they are put.
     */
    private static Map<String, String> personHeaders() {
        Map<String, String> headers = new LinkedHashMap<>(8);
        headers.put("filenumber", ResManager.loadKDString("档案编号", "CalDetailExportHelper_0", MODULE, new Object[0]));
        headers.put("name", ResManager.loadKDString("姓名", "CalDetailExportHelper_1", MODULE, new Object[0]));
        headers.put("empnumber", ResManager.loadKDString("工号", "CalDetailExportHelper_2", MODULE, new Object[0]));
        return headers;
    }

    /** 多线程导出计算明细：每页一个任务，各页完成时计数器减一，全部完成后写文件。 */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages, QFilter[] filters,
            CountDownLatch countDownLatch, IFormView view, int totalCount, String downLoadTaskId, String formId) {
        LOG.info("mutiThreadExport begin, form={}, pages={}", formId, totalPages);
        // formId appears only in the log line; the given context is handed on so that the worker
        // threads can adopt it.
        export("hsas_caldetail", fileName, headers, filters, totalPages, countDownLatch, view, totalCount, downLoadTaskId, ctx);
    }

    /** 导出公式输出消息。 */
    public void exportCalMessageData(String fileName, CalDetailExportDto dto, int totalPages, CountDownLatch countDownLatch,
            IFormView view, int totalCount, String downLoadTaskId) {
        export("hsas_calmessage", fileName, dto.getHeaders(), dto.getFilters(), totalPages, countDownLatch, view, totalCount,
                downLoadTaskId, RequestContext.get());
    }

    /** 导出计算提示消息。 */
    public void exportCalTipsMessageData(String fileName, CalDetailExportDto dto, int totalPages, IFormView view, int totalCount,
            String downLoadTaskId) {
        // This path creates its own latch sized to totalPages, so callers cannot pass a mismatched
        // count.
        export("hsas_caltipmessage", fileName, dto.getHeaders(), dto.getFilters(), totalPages, new CountDownLatch(totalPages), view,
                totalCount, downLoadTaskId, RequestContext.get());
    }

    private void export(String entity, String fileName, Map<String, String> headers, QFilter[] filters, int totalPages,
            CountDownLatch countDownLatch, IFormView view, int totalCount, String downLoadTaskId, RequestContext ctx) {
        SWCPageCache pageCache = new SWCPageCache(view);
        // One empty list is added per page before its task is queued, so each task fills only its
        // own index and rows keep page order whatever order the tasks finish in.
        List<List<DynamicObject>> pages = new ArrayList<>(totalPages);
        Executor pool = SWCThreadPoolFactory.getCommonExportThreadpool();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        for (int i = 0; i < totalPages; i++) {
            pages.add(new ArrayList<>());
            int page = i;
            pool.execute(() -> {
                // Pool threads do not carry the caller's request context, so each task installs a
                // copy before loading data.
                RequestContext.copyAndSet(ctx);
                try {
                    // The header keys double as the select list, for example
                    // "filenumber,name,empnumber,failtype,errorelement,failmsg". The page index
                    // and PAGE_SIZE pick the slice, sorted by id so that pages do not overlap.
                    for (DynamicObject row : BusinessDataServiceHelper.load(entity, String.join(",", headers.keySet()), filters, "id asc",
                            page, PAGE_SIZE)) {
                        pages.get(page).add(row);
                    }
                } catch (RuntimeException e) {
                    // Only the first failure is kept; later ones are dropped.
                    failure.compareAndSet(null, e);
                } finally {
                    // The count goes down in finally, so a failed load still releases the waiting
                    // thread instead of blocking it.
                    countDownLatch.countDown();
                }
            });
        }
        try (SXSSFWorkbook wb = new SXSSFWorkbook(PAGE_SIZE)) {
            // The wait is inside try-with-resources, so the workbook is closed on every exit,
            // including the early return on failure.
            countDownLatch.await();
            // One failed page cancels the whole export. An error is shown, and no file, progress
            // or url is written.
            if (failure.get() != null) {
                LOG.error("export " + entity + " failed", failure.get());
                view.showErrorNotification(ResManager.loadKDString("导出失败：", "CalDetailExportHelper_10", MODULE, new Object[0])
                        + failure.get().getMessage());
                return;
            }
            Sheet sheet = wb.createSheet(fileName);
            Row head = sheet.createRow(0);
            int col = 0;
            // Captions fill row 0. Data rows start at 1 and read fields in the same key order, so
            // each value sits under its caption.
            for (String caption : headers.values()) {
                head.createCell(col++).setCellValue(caption);
            }
            int rowIndex = 1;
            int complete = 0;
            for (List<DynamicObject> page : pages) {
                for (DynamicObject data : page) {
                    Row row = sheet.createRow(rowIndex++);
                    col = 0;
                    for (String field : headers.keySet()) {
                        // Each cell is written as text, and a null value becomes an empty cell.
                        String value = data.getString(field);
                        row.createCell(col++).setCellValue(value == null ? "" : value);
                    }
                }
                complete += page.size();
                pageCache.put("complete" + downLoadTaskId, complete);
                // Progress is an integer percentage after each page. With totalCount 1000, after
                // three full pages complete is 300 and progress is 300*100/1000 = 30. A total of 0
                // maps straight to 100 to avoid dividing by zero.
                pageCache.put("progress" + downLoadTaskId, totalCount == 0 ? 100 : complete * 100 / totalCount);
            }
            String url = SWCExportDataHelper.writeFile(wb, fileName);
            // Set to 100 after the file is written, so integer rounding in the page loop cannot
            // leave it short.
            pageCache.put("progress" + downLoadTaskId, 100);
            pageCache.put("url" + downLoadTaskId, url);
            view.download(url);
        } catch (IOException e) {
            LOG.error("export " + entity + " failed", e);
            view.showErrorNotification(ResManager.loadKDString("导出失败：", "CalDetailExportHelper_10", MODULE, new Object[0]) + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method ends with no file and no
            // notification.
            Thread.currentThread().interrupt();
        }
    }
}
