/*
 * Imports and exports result-cover data for one payroll calculation task, using the
 * three-row-header spreadsheet layout defined by ResultCoverService. An import runs in three
 * calls. checkDataHead validates the header and fills a column-index map of salary items. doImport
 * validates and saves each data row, recording failures and progress. genErrDataExcel writes the
 * failure workbook and closes the import log. doImport reads the maps held in the fields set by
 * the long constructor, while the other two methods take them as arguments, so the caller has to
 * pass the same salaryItemMap and errDataList instances for the steps to see each other's results.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 结果覆盖数据的导入与导出。导入按模板（见 ResultCoverService）逐行处理：档案编号须是任务中可结果覆盖的核算人员，
 * 项目值须为数字且小数位不超过币别精度，分段覆盖的分段须是核算结果中已有的；通过的行写入覆盖数据（同一人员、项目、分段已有的覆盖值被替换）并记修改日志，
 * 不通过的行记入失败清单，最后生成失败详情文件并记下导入结果。
 */
public class CalResultCoverImportService {
    private static final Log LOG = LogFactory.getLog(CalResultCoverImportService.class);
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * Identifies this import run in progress updates, in the failure file name and in the cache
     * key of that file.
     */
    private String traceId;
    /**
     * "2" selects summary cover and any other value, null included, selects segment cover, in
     * every branch of this class.
     */
    private String coverType;
    /**
     * Sheet data rows, each a map from column index to cell text; column 0 holds the file number
     * and, for segment cover, column 2 the segment number.
     */
    private List<Map<Integer, String>> dataRow;
    /**
     * Header rows as read: index 1 holds the column keys and index 2 the column titles.
     */
    private List<Map<Integer, String>> dataHead;
    /**
     * Failures as maps with "rowindex" (position in dataRow, or -1 for a template error) and
     * "errmsg".
     */
    private List<Map<String, String>> errDataList;
    /**
     * Filled by doImport with calc person id mapped to the ids of salary items saved for that
     * person; a person imported on several rows gets each row's item ids appended.
     */
    private Map<Long, List<Long>> importData;
    private long taskId;
    /**
     * Column index as text mapped to itemid, itemnumber and itemname, as filled by checkDataHead.
     */
    private Map<String, Map<String, String>> salaryItemMap;
    /**
     * Largest number of decimal places an imported value may have.
     */
    private int precision;
    private Boolean taxCalEnable;

    public CalResultCoverImportService() {
    }

    public CalResultCoverImportService(String traceId, String coverType, List<Map<Integer, String>> dataRow, List<Map<Integer, String>> dataHead,
            List<Map<String, String>> errDataList, Map<Long, List<Long>> importData, long taskId, Map<String, Map<String, String>> salaryItemMap,
            int precision, Boolean taxCalEnable) {
        this.traceId = traceId;
        this.coverType = coverType;
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.errDataList = errDataList;
        this.importData = importData;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.precision = precision;
        this.taxCalEnable = taxCalEnable;
    }

    /**
     * The progress key pattern depends on cover type, so summary and segment imports of the same
     * task report progress separately.
     */
    private String progressKey() {
        return "2".equals(coverType) ? "resultcoverimport_%s" : "prorationcoverimport_%s";
    }

    /**
     * 校验表头；通过时把薪酬项目列（列序号文本 -> itemid、itemnumber、itemname）填入 salaryItemMap，
     * 不通过时全部行记为失败并结束导入记录。
     */
    public boolean checkDataHead(Boolean taxCalEnable, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, Object logId,
            Map<String, String> exportDescInfo, String fullPath, List<Map<String, String>> errDataList, Map<String, Map<String, String>> salaryItemMap) {
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        // The template check runs first; the duplicate check reads the title row (index 2), so two
        // item columns with the same title fail even when their key numbers differ.
        if (!service.checkExcelTemplate(dataHead, taskId) || !service.checkItemDuplicate(dataHead.get(2))) {
            Map<String, String> err = new HashMap<>(2);
            err.put("rowindex", "-1");
            err.put("errmsg", ResManager.loadKDString("导入模板有误，请按照下载的模板填写并导入。", "CalResultCoverImportService_0", SWC_HSAS_BUSINESS));
            errDataList.add(err);
            // Every data row is counted as failed and none as successful, with status "2" rather
            // than the "1" used after a completed import.
            HSASCalTableImportLogHelper.finish(logId, 0, dataRow.size(), null, "2");
            return false;
        }
        Map<String, DynamicObject> items = service.coverItems(taskId);
        // Key-row columns below the fixed-column count are file number, name and, for segment
        // cover, segment number; for summary cover fixed is 2, so items start at column 2, and for
        // segment cover they start at 3.
        int fixed = service.fixedColumns().size();
        for (Map.Entry<Integer, String> key : dataHead.get(1).entrySet()) {
            if (key.getKey() < fixed) {
                continue;
            }
            // Looked up by the item number in the key row; checkExcelTemplate has already required
            // every such number to be in coverItems.
            DynamicObject item = items.get(key.getValue());
            Map<String, String> info = new HashMap<>(4);
            info.put("itemid", String.valueOf(item.getLong("id")));
            info.put("itemnumber", item.getString("number"));
            info.put("itemname", item.getString("name"));
            // Keyed by the column index as text; doImport turns it back with Integer.valueOf to
            // read the cell.
            salaryItemMap.put(String.valueOf(key.getKey()), info);
        }
        return true;
    }

    /** 逐行导入，每行之后更新导入进度。 */
    public void doImport() {
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        boolean sum = service.isSum();
        Map<String, DynamicObject> persons = new HashMap<>(16);
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,filenumber,calstatus,taxdeclarestatus",
                new QFilter[] {new QFilter("caltask", "=", taskId)})) {
            // Maps file number to calc person for every person of the task; a later person with
            // the same file number replaces an earlier one.
            persons.put(person.getString("filenumber"), person);
        }
        // The subset of the task's person ids whose state allows covering, with the
        // tax-calculation switch passed through.
        List<Long> coverable = CalResultCoverHelper.getValidPersonIdList(new ArrayList<>(
                persons.values().stream().map(p -> p.getLong("id")).toList()), taxCalEnable);
        // 分段覆盖只能覆盖核算结果中已有的分段（人员#项目#分段序号）
        java.util.Set<String> segments = new java.util.HashSet<>(16);
        // The segment set is only loaded for segment cover; summary cover leaves it empty and
        // never consults it.
        if (!sum) {
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("calrulev", taskId);
            for (DynamicObject entry : CalResultCoverHelper.getProrationItemDataList(task.getLong("calrulev.id"), new ArrayList<>(), true, taskId)) {
                segments.add(CalResultCoverHelper.prorationIdStr(entry.getLong("calpersonid"), entry.getLong("salaryitem.id"),
                        entry.getInt("slprorationindex")));
            }
        }
        int success = 0;
        int fail = 0;
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            List<String> errors = new ArrayList<>(2);
            // Column 0 is matched against file number.
            DynamicObject person = persons.get(row.get(0));
            int prorationIndex = 0;
            // A failed person check adds an error but the row continues, so all problems of one
            // row are reported together.
            if (person == null) {
                errors.add(ResManager.loadKDString("档案编号“{0}”不在该核算任务中。", "CalResultCoverImportService_1", SWC_HSAS_BUSINESS, row.get(0)));
            } else if (!coverable.contains(person.getLong("id"))) {
                // The person exists in the task but is not in the coverable list.
                errors.add(ResManager.loadKDString("档案编号“{0}”的核算状态不允许结果覆盖。", "CalResultCoverImportService_2", SWC_HSAS_BUSINESS, row.get(0)));
            }
            if (!sum) {
                String index = row.get(2);
                // The segment must match a positive integer with no leading zero: "3" passes,
                // while "0", "03", "-1", "1.0" and blank fail; on failure prorationIndex stays 0,
                // which disables the segment-existence check below.
                if (index == null || !index.matches("[1-9]\\d*")) {
                    errors.add(ResManager.loadKDString("分段序号须为正整数。", "CalResultCoverImportService_3", SWC_HSAS_BUSINESS));
                } else {
                    prorationIndex = Integer.parseInt(index);
                }
            }
            Map<Long, BigDecimal> values = new LinkedHashMap<>(8);
            for (Map.Entry<String, Map<String, String>> column : salaryItemMap.entrySet()) {
                String text = row.get(Integer.valueOf(column.getKey()));
                // A blank cell means the item is not covered on this row and is not an error.
                if (text == null || text.trim().isEmpty()) {
                    continue;
                }
                // Thousands separators are removed first, so "1,234.50" parses as 1234.50; text
                // BigDecimal rejects becomes null.
                BigDecimal value = parse(text.trim().replace(",", ""));
                if (value == null) {
                    errors.add(ResManager.loadKDString("“{0}”的值“{1}”不是数字。", "CalResultCoverImportService_4", SWC_HSAS_BUSINESS,
                            column.getValue().get("itemname"), text));
                } else if (Math.max(value.stripTrailingZeros().scale(), 0) > precision) {
                    errors.add(ResManager.loadKDString("“{0}”的小数位数超过{1}位。", "CalResultCoverImportService_5", SWC_HSAS_BUSINESS,
                            column.getValue().get("itemname"), precision));
                } else if (!sum && person != null && prorationIndex > 0
                        && !segments.contains(CalResultCoverHelper.prorationIdStr(person.getLong("id"), Long.parseLong(column.getValue().get("itemid")), prorationIndex))) {
                    // Reached only for segment cover with a known person and a valid segment, when
                    // the key built like the set's keys (person id, item id, segment) was not
                    // found among the calculated segments.
                    errors.add(ResManager.loadKDString("“{0}”没有第{1}段的核算结果。", "CalResultCoverImportService_10", SWC_HSAS_BUSINESS,
                            column.getValue().get("itemname"), prorationIndex));
                } else {
                    // Values are collected only from valid cells; a row with any error saves none
                    // of them, because save runs only on an empty error list.
                    values.put(Long.valueOf(column.getValue().get("itemid")), value);
                }
            }
            // A row without errors but with every item cell blank still fails, with its own
            // message.
            if (errors.isEmpty() && values.isEmpty()) {
                errors.add(ResManager.loadKDString("没有要覆盖的薪酬项目值。", "CalResultCoverImportService_6", SWC_HSAS_BUSINESS));
            }
            if (errors.isEmpty()) {
                // person is non-null here, because a missing person always adds an error.
                save(service, person.getLong("id"), prorationIndex, values);
                importData.computeIfAbsent(person.getLong("id"), k -> new ArrayList<>()).addAll(values.keySet());
                success++;
            } else {
                Map<String, String> err = new HashMap<>(2);
                err.put("rowindex", String.valueOf(i));
                // All messages of one row are joined with a full-width semicolon into a single
                // entry.
                err.put("errmsg", String.join("；", errors));
                errDataList.add(err);
                fail++;
            }
            // Progress is reported after every row with the running success and failure counts.
            CalResultCoverHelper.updateImportProgress(traceId, taskId, success, fail, progressKey());
        }
    }

    /**
     * Returns null instead of throwing, so a non-numeric cell becomes a row error rather than
     * stopping the import.
     */
    private static BigDecimal parse(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void save(ResultCoverService service, long personId, int prorationIndex, Map<Long, BigDecimal> values) {
        String entity = service.isSum() ? CalResultCoverHelper.ENTITY_SUM_COVER : CalResultCoverHelper.ENTITY_PRORATION_COVER;
        List<DynamicObject> rows = new ArrayList<>(values.size());
        List<DynamicObject> logs = new ArrayList<>(values.size());
        for (Map.Entry<Long, BigDecimal> value : values.entrySet()) {
            // Finds an existing cover for person and item (plus segment for segment cover); the
            // first match is reused, so a reimport replaces the stored value and its previous
            // value goes into the log.
            QFilter filter = new QFilter("calperson", "=", personId).and("salaryitem", "=", value.getKey());
            if (!service.isSum()) {
                filter.and("prorationindex", "=", prorationIndex);
            }
            DynamicObject[] old = new SWCDataServiceHelper(entity).query("id,covervalue", new QFilter[] {filter});
            DynamicObject row = old.length > 0 ? old[0] : BusinessDataServiceHelper.newDynamicObject(entity);
            // The old value is null for a new record or when the stored value is null.
            BigDecimal oldValue = old.length > 0 && row.get("covervalue") != null ? row.getBigDecimal("covervalue") : null;
            row.set("caltask", taskId);
            row.set("calperson", personId);
            row.set("salaryitem", value.getKey());
            row.set("covervalue", value.getValue());
            if (!service.isSum()) {
                row.set("prorationindex", prorationIndex);
            }
            rows.add(row);
            // For summary cover prorationIndex is 0 here; the log's op type is "import".
            logs.add(service.opLog(taskId, personId, value.getKey(), prorationIndex, oldValue, value.getValue(), "import"));
        }
        // Covers and logs are saved in two separate calls, covers first.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 有失败行时生成失败详情文件（列名行加“错误信息”列，之后为失败的行），路径放在任务的应用缓存里
     * （importErrorFilePath_sum_traceId / importErrorFilePath_proration_traceId）；最后记下导入结果。
     */
    public void genErrDataExcel(Boolean taxCalEnable, Map<String, String> exportDescInfo, Map<String, Map<String, String>> salaryItemMap,
            Map<Integer, String> headRow, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList, String fullPath, Object logId) {
        String errFile = null;
        if (!errDataList.isEmpty()) {
            // The error column comes after the last header column: headers at 0..4 give column 5,
            // and an empty header gives column 1.
            int lastColumn = headRow.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            try (XSSFWorkbook wb = new XSSFWorkbook()) {
                Sheet sheet = wb.createSheet();
                // Row 0 holds the task description, row 1 the titles passed in headRow, and
                // failures start at row 2.
                sheet.createRow(0).createCell(0).setCellValue(ResultCoverService.describe(exportDescInfo));
                Row head = sheet.createRow(1);
                headRow.forEach((col, title) -> head.createCell(col).setCellValue(title));
                head.createCell(lastColumn).setCellValue(ResManager.loadKDString("错误信息", "CalResultCoverImportService_7", SWC_HSAS_BUSINESS));
                int r = 2;
                for (Map<String, String> err : errDataList) {
                    // An index of -1 (template error) writes only the message; otherwise the
                    // original cells of that data row are copied to their columns.
                    int index = Integer.parseInt(err.get("rowindex"));
                    Row row = sheet.createRow(r++);
                    if (index >= 0) {
                        dataRow.get(index).forEach((col, text) -> row.createCell(col).setCellValue(text));
                    }
                    row.createCell(lastColumn).setCellValue(err.get("errmsg"));
                }
                errFile = SWCExportDataHelper.writeFile(wb, ResManager.loadKDString("结果覆盖导入失败详情_{0}", "CalResultCoverImportService_8",
                        SWC_HSAS_BUSINESS, traceId));
            } catch (java.io.IOException e) {
                // On a write failure errFile stays null, and that null is still put into the cache
                // and the log.
                LOG.error("write result cover import errors", e);
            }
            // Stored per task in the app cache, under a key made of cover type and trace id, so
            // the file can be found by trace id.
            String key = "2".equals(coverType) ? "importErrorFilePath_sum_%s" : "importErrorFilePath_proration_%s";
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId)).put(String.format(Locale.ROOT, key, traceId), errFile);
        }
        // Success count is rows minus failures, e.g. 10 rows with 3 failures give 7 successes.
        HSASCalTableImportLogHelper.finish(logId, dataRow.size() - errDataList.size(), errDataList.size(), errFile, "1");
    }

    /** 导出全部（或所选的）覆盖数据，格式同导入模板，可改后再导入。 */
    public void exportResultCoverData(Long taskId, String personPageId, IFormView view, List<String> idStrList, String coverType, boolean all) {
        // Delegates with a null pageType.
        exportResultCoverData(taskId, personPageId, view, idStrList, coverType, all, null);
    }

    /** 同上；pageType 为查看页的来源页面类型。 */
    public void exportResultCoverData(Long taskId, String personPageId, IFormView view, List<String> idStrList, String coverType, boolean all,
            String pageType) {
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        String entity = service.isSum() ? CalResultCoverHelper.ENTITY_SUM_COVER : CalResultCoverHelper.ENTITY_PRORATION_COVER;
        // All covers of the task are loaded, and the selection is applied in memory below.
        DynamicObject[] covers = new SWCDataServiceHelper(entity).query("calperson,salaryitem,covervalue" + (service.isSum() ? "" : ",prorationindex"),
                new QFilter[] {new QFilter("caltask", "=", taskId)});
        // 导出全部：与确认时计数的范围相同（查看页的搜索文本；汇总覆盖数据还按导出权限项的数据规则）
        String searchText = CalResultCoverHelper.getCacheSearchText(taskId, personPageId);
        // The permitted-person list is only fetched when exporting all summary cover data;
        // otherwise it stays null and the permission step is skipped.
        List<Long> permitted = all && service.isSum() ? CalResultCoverHelper.getResultCoverDataPersonIdList(taskId, "4730fc9f000004ae", coverType) : null;
        Map<String, DynamicObject> items = new LinkedHashMap<>(16);
        Map<String, Map<String, BigDecimal>> rows = new LinkedHashMap<>(16);
        Map<String, DynamicObject> rowPersons = new HashMap<>(16);
        for (DynamicObject cover : covers) {
            DynamicObject person = cover.getDynamicObject("calperson");
            DynamicObject item = cover.getDynamicObject("salaryitem");
            // The row key is the person id for summary cover, and "person#segment" for segment
            // cover (e.g. "1001#2"), so each segment gets its own sheet row.
            String rowKey = service.isSum() ? String.valueOf(person.getLong("id")) : person.getLong("id") + "#" + cover.getInt("prorationindex");
            // The selection id is the person id for summary cover and person, item and segment for
            // segment cover, so a selected id picks a single cover value.
            String idStr = service.isSum() ? rowKey
                    : CalResultCoverHelper.prorationIdStr(person.getLong("id"), item.getLong("id"), cover.getInt("prorationindex"));
            // The ternary binds loosest: with all set, a cover is skipped if its person is outside
            // an existing permitted list or fails the search text; otherwise it is skipped unless
            // its id was selected.
            if (all ? permitted != null && !permitted.contains(person.getLong("id")) || !CalResultCoverHelper.matchesSearchText(person, searchText)
                    : !idStrList.contains(idStr)) {
                continue;
            }
            items.putIfAbsent(item.getString("number"), item);
            // Values are grouped by row key, then by item number.
            rows.computeIfAbsent(rowKey, k -> new LinkedHashMap<>()).put(item.getString("number"), cover.getBigDecimal("covervalue"));
            rowPersons.put(rowKey, person);
        }
        String name = ResManager.loadKDString("结果覆盖数据_{0}", "CalResultCoverImportService_9", SWC_HSAS_BUSINESS,
                CalResultCoverHelper.assembleTaskInfo(taskId).get("taskName"));
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            List<DynamicObject> itemList = new ArrayList<>(16);
            // Item columns follow coverItems order, limited to items that have a kept value; a
            // stored cover whose item is no longer in coverItems gets no column.
            for (DynamicObject item : service.coverItems(taskId).values()) {
                if (items.containsKey(item.getString("number"))) {
                    itemList.add(item);
                }
            }
            service.writeHead(sheet, CalResultCoverHelper.assembleExportDescInfo(taskId), itemList);
            // Data starts at row 3, below the three header rows written by writeHead.
            int r = 3;
            for (Map.Entry<String, Map<String, BigDecimal>> data : rows.entrySet()) {
                Row row = sheet.createRow(r++);
                DynamicObject person = rowPersons.get(data.getKey());
                row.createCell(0).setCellValue(person.getString("filenumber"));
                row.createCell(1).setCellValue(person.getString("name"));
                int col = 2;
                if (!service.isSum()) {
                    // The segment number is the part of the row key after '#'.
                    row.createCell(col++).setCellValue(data.getKey().substring(data.getKey().indexOf('#') + 1));
                }
                for (DynamicObject item : itemList) {
                    BigDecimal value = data.getValue().get(item.getString("number"));
                    // A missing value leaves the cell empty, but col still advances so values stay
                    // under their header.
                    if (value != null) {
                        row.createCell(col).setCellValue(value.doubleValue());
                    }
                    col++;
                }
            }
            view.download(SWCExportDataHelper.writeFile(wb, name));
        } catch (java.io.IOException e) {
            LOG.error("export result cover data", e);
            view.showErrorNotification(e.getMessage());
        }
    }
}
