/*
 * Exports accumulated results to an Excel file. mutiThreadExport writes the header row and loads
 * every matching result in one query ordered by orderBy. It then splits the loaded list into
 * 300-row pages, handled by a pool of at most four threads. Each page writes its rows under a lock
 * on the sheet, counts down the caller's latch and updates progress in the view's page cache. If
 * the latch reaches zero within five minutes and no page failed, the workbook is written to a
 * temporary file, whose URL is cached, downloaded and recorded in an export log.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 累加结果导出：每页 300 条，多线程写入同一个工作簿，每写完一页倒数一次，全部写完后生成文件供下载。
 */
public class AccResultListExportHelper {
    private static final Log LOGGER = LogFactory.getLog(AccResultListExportHelper.class);
    private static final int PAGE_SIZE = 300;
    private static final String ENTITY = "hsas_accresult";

    /** 导出列：字段 -> 表头。 */
    public Map<String, String> getExportHeaders() {
        // LinkedHashMap keeps insertion order, and that order becomes the column order of the
        // export.
        Map<String, String> headers = new LinkedHashMap<>(16);
        headers.put("employee.empnumber", ResManager.loadKDString("工号", "AccResultListExportHelper_0", "swc-hsas-business"));
        headers.put("employee.person.name", ResManager.loadKDString("姓名", "AccResultListExportHelper_1", "swc-hsas-business"));
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "AccResultListExportHelper_2", "swc-hsas-business"));
        headers.put("acc.number", ResManager.loadKDString("累加项编码", "AccResultListExportHelper_3", "swc-hsas-business"));
        headers.put("acc.name", ResManager.loadKDString("累加项名称", "AccResultListExportHelper_4", "swc-hsas-business"));
        headers.put("startdate", ResManager.loadKDString("开始日期", "AccResultListExportHelper_5", "swc-hsas-business"));
        headers.put("enddate", ResManager.loadKDString("结束日期", "AccResultListExportHelper_6", "swc-hsas-business"));
        headers.put("currency.name", ResManager.loadKDString("币种", "AccResultListExportHelper_7", "swc-hsas-business"));
        headers.put("resultvalue", ResManager.loadKDString("累加结果值", "AccResultListExportHelper_8", "swc-hsas-business"));
        return headers;
    }

    /**
     * 分页多线程导出。每页写完后倒数 latch，并把进度（百分比）与已完成条数记到发起页面的页面缓存
     * （progress/complete + 任务id）；全部写完后写文件，记下下载地址（url + 任务id）并交给页面下载。
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages,
            QFilter[] filters, CountDownLatch countDownLatch, IFormView view, int totalElements, String downLoadTaskId,
            Map<Long, Integer> scaleMap, String orderBy) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // Excel limits sheet names to 31 characters, so longer file names are cut for the sheet
        // name.
        Sheet sheet = workbook.createSheet(fileName.length() > 31 ? fileName.substring(0, 31) : fileName);
        // A single field order is shared by the header row and every data row, so column i always
        // refers to the same field.
        List<String> fields = new ArrayList<>(headers.keySet());
        Row head = sheet.createRow(0);
        for (int i = 0; i < fields.size(); i++) {
            head.createCell(i).setCellValue(headers.get(fields.get(i)));
        }
        // Adds the id and the two precision fields that scale() reads, on top of the exported
        // columns.
        String selectFields = "id," + String.join(",", fields) + ",currency.amtprecision,acc.dataprecision";
        // All rows are loaded up front; the pages below only slice this list, so rows beyond
        // totalPages times 300 are not written. Example: 650 rows in 3 pages give slices 0-300,
        // 300-600 and 600-650.
        List<DynamicObject> all = new ArrayList<>(java.util.Arrays.asList(BusinessDataServiceHelper.load(ENTITY, selectFields, filters, orderBy)));
        AtomicInteger done = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        // Between one and four threads. Example: 2 pages give 2 threads, 10 pages give 4, and 0
        // pages still give 1.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(4, totalPages)));
        for (int page = 0; page < totalPages; page++) {
            final int pageIndex = page;
            pool.submit(() -> {
                // Puts the caller's request context on the pool thread before any platform call.
                RequestContext.set(ctx);
                try {
                    int from = pageIndex * PAGE_SIZE;
                    // Both bounds are clamped to the list size, so a page past the end yields an
                    // empty slice instead of throwing.
                    List<DynamicObject> rows = all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size()));
                    // XSSF sheets are not thread-safe, so only one page writes at a time. Rows are
                    // placed by absolute index, with +1 skipping the header, so pages may finish
                    // in any order; page 1, row 0 lands on sheet row 301.
                    synchronized (sheet) {
                        for (int r = 0; r < rows.size(); r++) {
                            writeRow(sheet.createRow(from + r + 1), rows.get(r), fields, scaleMap);
                        }
                    }
                } catch (RuntimeException e) {
                    // A failed page is counted here and still counts down in finally, so the
                    // waiting thread is released and then reports the failure.
                    failed.incrementAndGet();
                    LOGGER.error("accresult export page " + pageIndex, e);
                } finally {
                    // Runs on success or failure. The latch count is expected to equal totalPages.
                    // A larger count makes the wait run its full five minutes; a smaller one lets
                    // the wait end before every page is written.
                    countDownLatch.countDown();
                    int finished = done.incrementAndGet();
                    // Locking on the view keeps concurrent workers from interleaving their
                    // page-cache writes.
                    synchronized (view) {
                        // Integer percentage. Example: 3 of 7 pages gives 42.
                        view.getPageCache().put("progress" + downLoadTaskId, String.valueOf(finished * 100 / totalPages));
                        // Completed rows are estimated as finished pages times 300, capped at the
                        // total, and the long cast keeps the product from overflowing. Example:
                        // with 650 rows, 2 pages give 600 and 3 give 650.
                        view.getPageCache().put("complete" + downLoadTaskId, String.valueOf(Math.min((long) finished * PAGE_SIZE, totalElements)));
                    }
                }
            });
        }
        // Stops the pool from accepting new tasks; pages already submitted still run.
        pool.shutdown();
        try {
            // A timeout and a failed page produce the same generic error, and in both cases no
            // file is written.
            if (!countDownLatch.await(5, TimeUnit.MINUTES) || failed.get() > 0) {
                view.showErrorNotification(ResManager.loadKDString("引出失败", "AccResultListExportHelper_10", "swc-hsas-business"));
                return;
            }
            // Files go into a swc-export subfolder of the JVM temp directory, which is created if
            // absent.
            File dir = new File(System.getProperty("java.io.tmpdir"), "swc-export");
            Files.createDirectories(dir.toPath());
            // The task id suffix keeps concurrent exports that share a file name from overwriting
            // each other.
            File file = new File(dir, fileName + "_" + downLoadTaskId + ".xlsx");
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            workbook.close();
            // The file: URI of the local temp file is what gets cached, downloaded and logged.
            String url = file.toURI().toString();
            // Progress is set to 100 again only after the file exists, because the per-page value
            // already reaches 100 before the file is written.
            view.getPageCache().put("progress" + downLoadTaskId, "100");
            view.getPageCache().put("url" + downLoadTaskId, url);
            view.download(url);
            saveExportLog(ctx, file.getName(), url, totalElements);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; no notification is shown in this case.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            LOGGER.error("accresult export file", e);
            view.showErrorNotification(e.getMessage());
        }
    }

    /** 记一条引出日志（“查看导出记录”按单据编号前缀 EXPORT-累计结果 与创建人列出）。 */
    private static void saveExportLog(RequestContext ctx, String fileName, String url, int count) {
        Date now = new Date();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        // The bill number is the prefix followed by a timestamp to the second.
        log.set("billno", "EXPORT-" + ResManager.loadKDString("累计结果", "AccResultListExportHelper_9", "swc-hsas-business")
                + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(now));
        log.set("filename", fileName);
        log.set("url", url);
        log.set("count", count);
        log.set("creator", ctx.getCurrUserId());
        log.set("createtime", now);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * Creates a cell for every column. A null value leaves the cell empty, except for resultvalue,
     * which is written as 0.
     */
    private static void writeRow(Row row, DynamicObject data, List<String> fields, Map<Long, Integer> scaleMap) {
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            Object value = data.get(field);
            Cell cell = row.createCell(i);
            if ("resultvalue".equals(field)) {
                // A null result becomes 0. Going through toString keeps the decimal digits of any
                // numeric type.
                BigDecimal decimal = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
                // Rounded half-up to the chosen scale and then stored as a double. Example: 12.345
                // at scale 2 becomes 12.35.
                cell.setCellValue(decimal.setScale(scale(data, scaleMap), RoundingMode.HALF_UP).doubleValue());
            } else if (value instanceof Date) {
                cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
            } else if (value instanceof DynamicObject) {
                // Reference fields that load as whole objects are written as their primary key.
                cell.setCellValue(String.valueOf(((DynamicObject) value).getPkValue()));
            } else if (value != null) {
                cell.setCellValue(value.toString());
            }
        }
    }

    /** 币种金额精度优先，其次累加项数据精度，否则 2。 */
    private static int scale(DynamicObject data, Map<Long, Integer> scaleMap) {
        // Any currency reference decides the scale, even if its precision reads as 0. Only without
        // a currency does the accumulator precision apply, looked up in scaleMap by precision id.
        if (data.getDynamicObject("currency") != null) {
            return data.getInt("currency.amtprecision");
        }
        Integer scale = scaleMap.get(data.getLong("acc.dataprecision.id"));
        // An id absent from scaleMap falls back to 2.
        return scale == null ? 2 : scale;
    }
}
