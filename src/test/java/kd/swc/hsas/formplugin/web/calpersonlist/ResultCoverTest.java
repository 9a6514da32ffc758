/*
 * Runs the result-cover features of the payroll person list through Runner, and nearly every test
 * starts from the OPEN command on task data 1001. Each step sends a command such as click, upload,
 * tick, select, answer or close, and checks the text that comes back. The tests check their
 * effects in three places: rows in Store (cover values, person calc status, operation logs),
 * entries in the SWCAppCache region named after the task data id, and Excel files whose path is
 * cut from the shown text and read with POI. setUp builds a new Runner from the same JSON fixture
 * before each test. Tests that write their own upload files point the upload-dir system property
 * at a temp folder and clear it in finally.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 结果覆盖：导入（模板、上传、校验、进度、失败详情）、分段结果覆盖、薪资项目转移、查看覆盖数据（导出、删除），经替身宿主从打开核算名单起执行。
 */
class ResultCoverTest {
    /**
     * Opens the person list for task data 1001; the same id appears in the cache region
     * calResultCover_1001 and in every cache key the tests build.
     */
    private static final String OPEN = "open hsas_calpersonlist payrolltaskdataid=1001L";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        // The fixture path is relative to the working directory, so the tests must run from the
        // project root or reading it throws.
        runner = new Runner(Files.readString(Paths.get("examples/resultcover.json")));
    }

    /**
     * Reads the cover value for one person and salary item from hsas_calresultcoverdata, taking
     * only the first matching row; null means no row exists, which assertNull uses to show a value
     * was rejected or deleted.
     */
    private BigDecimal cover(long personId, long itemId) {
        List<DynamicObject> rows = Store.get().query("hsas_calresultcoverdata",
                new QFilter("calperson", "=", personId).and("salaryitem", "=", itemId).toArray(), null, -1);
        // Callers compare with compareTo, not equals, because BigDecimal.equals also checks scale;
        // for example 9000 and 9000.00 differ under equals.
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("covervalue");
    }

    /**
     * Takes the file path from shown text; both "download: " and ".xlsx" must appear in it.
     */
    private String downloaded(String shown) {
        // Starts 10 chars after the marker (its length) and ends 5 chars past ".xlsx", so
        // "download: out/a.xlsx done" yields "out/a.xlsx".
        return shown.substring(shown.indexOf("download: ") + 10, shown.indexOf(".xlsx") + 5);
    }

    @Test
    void importNeedsFileThenCoversValidRowsAndReportsTheOthers() throws Exception {
        runner.exec(OPEN);
        assertTrue(runner.exec("click importcover").contains("opened: hsas_resultcoverimport (Modal)"));
        // Pressing OK before any file is uploaded is refused with the upload prompt, and no result
        // modal opens.
        assertTrue(runner.exec("click btnok").contains("请上传数据文件后操作。"));
        runner.exec("upload btnupload resultcover_sum.xlsx");
        // The upload writes the file name into the import modal's own model, which is the current
        // view at this point.
        assertEquals("resultcover_sum.xlsx", runner.current().getModel().getValue("filename"));
        String shown = runner.exec("click btnok");
        assertTrue(shown.contains("opened: hsas_resultcoverimportret (Modal)"), shown);
        // The values read back are those of the valid rows of resultcover_sum.xlsx; 2004 has no
        // cover row at all afterwards.
        assertEquals(0, cover(2001L, 901L).compareTo(new BigDecimal("9000")));
        assertEquals(0, cover(2001L, 902L).compareTo(new BigDecimal("2500.5")));
        assertEquals(0, cover(2003L, 902L).compareTo(new BigDecimal("120")));
        assertEquals(0, cover(2002L, 901L).compareTo(new BigDecimal("9100")));
        assertNull(cover(2004L, 901L));
        // 已计算的张三覆盖后退回为未计算
        assertEquals("1", Store.get().find("hsas_calperson", 2001L).getString("calstatus"));
        // The first poll fills the progress counters: 2 rows succeeded and 2 failed, and the
        // failure-detail link is shown because fail is not zero.
        runner.exec("tick");
        FormView progress = runner.current();
        assertEquals("2", progress.getState("success", "text"));
        assertEquals("2", progress.getState("fail", "text"));
        assertEquals(Boolean.TRUE, progress.getState("errordetail", "visible"));
        // 下一次轮询报 100：结果与失败详情仍在
        runner.exec("tick");
        assertEquals(Boolean.TRUE, progress.getState("errordetail", "visible"));
        assertEquals(Boolean.TRUE, progress.getState("flexpanelap", "visible"));
        // The detail workbook puts one failed row per sheet row from index 2 onward, with the file
        // number in column 0 and the message in column 4.
        shown = runner.exec("click errordetail");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(downloaded(shown)))) {
            Row first = wb.getSheetAt(0).getRow(2);
            assertEquals("SF002", first.getCell(0).getStringCellValue());
            assertEquals("档案编号“SF002”的核算状态不允许结果覆盖。", first.getCell(4).getStringCellValue());
            assertEquals("“绩效工资”的值“abc”不是数字。", wb.getSheetAt(0).getRow(3).getCell(4).getStringCellValue());
        }
        runner.exec("close");
        // After closing the progress modal, the import record shows the same counts of 2 and 2
        // with status 1.
        shown = runner.exec("click viewimportdata");
        assertTrue(shown.contains("successcount=2, failcount=2, status=1"), shown);
        runner.exec("close");
        // 导入锁已释放，可再导入
        assertTrue(runner.exec("click importcover").contains("opened: hsas_resultcoverimport"));
    }

    @Test
    void templateListsCoverItemsAndWrongFileIsRefused() throws Exception {
        runner.exec(OPEN);
        runner.exec("click importcover");
        // Downloads the template that includes the cover items; its path is reused below as an
        // upload whose headers are correct but which has no data rows.
        String shown = runner.exec("click btndownloadhasitem");
        String template = downloaded(shown);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(template))) {
            // Row index 1 holds the field keys: filenumber, name, then one column per cover item
            // number.
            Row keys = wb.getSheetAt(0).getRow(1);
            assertEquals("filenumber|name|SI001|SI002", keys.getCell(0).getStringCellValue() + "|" + keys.getCell(1).getStringCellValue()
                    + "|" + keys.getCell(2).getStringCellValue() + "|" + keys.getCell(3).getStringCellValue());
        }
        Path dir = Files.createTempDirectory("upload");
        // Uploads are read from this folder, so bad.xlsx and empty.xlsx must be written into it
        // before the upload commands.
        System.setProperty(FileServiceFactory.UPLOAD_DIR, dir.toString());
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dir.resolve("bad.xlsx").toFile())) {
            // A sheet whose key row has only "number" does not match the template keys, so the
            // import is refused as a wrong template.
            wb.createSheet().createRow(1).createCell(0).setCellValue("number");
            wb.write(out);
            runner.exec("upload btnupload bad.xlsx");
            assertTrue(runner.exec("click btnok").contains("导入模板有误，请按照下载的模板填写并导入。"));
            Files.copy(Paths.get(template), dir.resolve("empty.xlsx"));
            // Resetting clears the previous file before the second upload.
            runner.exec("click btnresetfile");
            runner.exec("upload btnupload empty.xlsx");
            assertTrue(runner.exec("click btnok").contains("模板数据为空，请检查后重新填写。"));
        } finally {
            System.clearProperty(FileServiceFactory.UPLOAD_DIR);
        }
    }

    @Test
    void prorationCoverCachesSegmentsAndClosingRefreshesAndClears() {
        runner.exec(OPEN);
        // The page id becomes part of the cache key, so it is read before a modal replaces the
        // current view.
        String pageId = runner.current().getPageId();
        runner.exec("select 2001");
        String shown = runner.exec("click prorationcover");
        assertTrue(shown.contains("opened: hsas_calresultcoverlist (Modal)"), shown);
        // coverType "1" marks the cover list as opened from proration cover; the item-transfer
        // path below gives "2".
        assertEquals("1", runner.current().getFormShowParameter().getCustomParam("coverType"));
        // Key format is prorationCoverData_<task data id>_<person list page id>.
        String key = "prorationCoverData_1001_" + pageId;
        List<?> rows = SWCAppCache.get("calResultCover_1001").get(key, List.class);
        assertEquals(2, rows.size());
        // Person 2001 has two segment rows; the first one's idstr joins 2001, 901 and 1 with #.
        assertTrue(rows.get(0).toString().contains("idstr=2001#901#1") && rows.get(0).toString().contains("covervalue=3900"), rows.toString());
        runner.exec("close");
        // Closing the cover list removes its cache entry.
        assertNull(SWCAppCache.get("calResultCover_1001").get(key, List.class));
        runner.exec("close");
        runner.exec(OPEN);
        runner.exec("select 2003");
        // Person 2003 yields no segment rows, so the cover list is not opened and a message is
        // shown instead.
        assertTrue(runner.exec("click prorationcover").contains("勾选的核算人员不存在分段事件或没有可覆盖的薪酬项目"));
    }

    @Test
    void itemTransferRefusesAuditedPersonsAndChainsToCoverList() {
        runner.exec(OPEN);
        runner.exec("select 2002");
        // Person 2002's calc status is outside the four allowed statuses, so the item-transfer
        // modal does not open.
        assertTrue(runner.exec("click calresultcover").contains("只有核算状态为“未计算”、“税前计算完成”、“计算完成”、“失败”时，才允许结果覆盖。"));
        runner.exec("close");
        runner.exec(OPEN);
        String pageId = runner.current().getPageId();
        runner.exec("select 2001");
        assertTrue(runner.exec("click calresultcover").contains("opened: hsas_coversalaryitem (Modal)"));
        // Opening the item modal caches person data under personSimpleData_<task data id>_<page
        // id>, including the file number SF001.
        Map<?, ?> persons = SWCAppCache.get("calResultCover_1001").get("personSimpleData_1001_" + pageId, Map.class);
        assertTrue(persons.toString().contains("filenumber=SF001"), persons.toString());
        Map<String, Object> back = new HashMap<>();
        back.put("isOk", Boolean.TRUE);
        back.put("openType", "1");
        // Stands in for the user confirming the item modal: isOk true with openType "1" makes the
        // close below open the cover list with coverType "2".
        runner.current().returnDataToParent(back);
        String shown = runner.exec("close");
        assertTrue(shown.contains("opened: hsas_calresultcoverlist (Modal)"), shown);
        assertEquals("2", runner.current().getFormShowParameter().getCustomParam("coverType"));
    }

    @Test
    void coverDataViewExportsAllAndDeletesOnlyPersonsThatMayChange() throws Exception {
        runner.exec(OPEN);
        // The view page embeds the summary list, which then becomes the current view; its entry
        // rows use the person id as idstr.
        assertTrue(runner.exec("click viewcoverdata").contains("opened: hsas_sumcoverdatalist (InContainer)"));
        // 嵌入的汇总覆盖数据列表：一人一行（行标识为核算人员）
        FormView child = runner.current();
        for (String id : new String[] {"2001", "2002"}) {
            int row = child.getModel().createNewEntryRow("entryentity");
            child.getModel().setValue("idstr", id, row);
        }
        // Commands go to the current view, so focus moves back to the view page before its toolbar
        // is clicked.
        runner.exec("focus hsas_resultcoverdataview");
        assertTrue(runner.exec("click delete").contains("请选择要执行的数据。"));
        runner.exec("click export");
        // Export first asks for confirmation; the download link comes only with the Yes answer.
        String shown = runner.exec("answer Yes");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(downloaded(shown)))) {
            // Data starts at row index 3; for SF001, column 3 holds 2100.
            assertEquals("SF001", wb.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
            assertEquals(2100d, wb.getSheetAt(0).getRow(3).getCell(3).getNumericCellValue());
        }
        child.selectEntryRows("entryentity", 0, 1);
        shown = runner.exec("click delete");
        // Of the two selected persons only one may be deleted; the confirm message reports the one
        // that is skipped.
        assertTrue(shown.contains("共选中2条数据，其中1条数据因核算状态不符，不能进行删除操作"), shown);
        assertTrue(runner.exec("answer Yes").contains("操作成功。"));
        // Only 2001's covers are removed; 2002's value stays 9100, 2001's status is "1", and one
        // delete log row is written.
        assertNull(cover(2001L, 902L));
        assertEquals(0, cover(2002L, 901L).compareTo(new BigDecimal("9100")));
        assertEquals("1", Store.get().find("hsas_calperson", 2001L).getString("calstatus"));
        assertEquals(1, Store.get().query("hsas_retcoveroplog", new QFilter("optype", "=", "delete").toArray(), null, -1).size());
        // Deleting leaves the embedded summary list open.
        assertTrue(Host.views().stream().anyMatch(v -> "hsas_sumcoverdatalist".equals(v.getMeta().id) && !v.isClosed()));
    }

    @Test
    void coverDataDeleteRefusedOnAnswerFreesTheTask() {
        runner.exec(OPEN);
        runner.exec("click viewcoverdata");
        selectCoverRow("2001");
        assertTrue(runner.exec("click delete").contains("删除后数据无法恢复"));
        // The permission grant is removed after the confirm prompt, so the check made on the Yes
        // answer fails; the row is put back afterwards.
        DynamicObject grant = Store.get().query("perm_userperm", new QFilter("permitem", "=", "2DXPSF5JTISP").toArray(), null, -1).get(0);
        Store.get().delete("perm_userperm", grant.getPkValue());
        assertTrue(runner.exec("answer Yes").contains("您没有覆盖数据“删除”的操作权限"));
        Store.get().put("perm_userperm", grant);
        // 任务的结果覆盖锁已释放，可再删除
        String shown = runner.exec("click delete");
        assertTrue(shown.contains("删除后数据无法恢复"), shown);
    }

    @Test
    void coverDataViewExportsAllOnlyTheSearchedRowsItCounted() throws Exception {
        runner.exec(OPEN);
        runner.exec("click viewcoverdata");
        runner.exec("focus hsas_resultcoverdataview");
        // The search narrows the view to one person, and export counts and writes only that
        // result.
        runner.exec("search searchap 李四");
        assertTrue(runner.exec("click export").contains("当前操作将导出1张覆盖数据"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(downloaded(runner.exec("answer Yes"))))) {
            assertEquals("SF002", wb.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
            // Row index 4 being null shows that only the one searched row was written.
            assertNull(wb.getSheetAt(0).getRow(4));
        }
    }

    @Test
    void prorationImportAndModifyFromTheProrationTab() throws Exception {
        Path dir = Files.createTempDirectory("upload");
        System.setProperty(FileServiceFactory.UPLOAD_DIR, dir.toString());
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dir.resolve("proration.xlsx").toFile())) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            // Row 0 is a note, row 1 holds the field keys with prorationindex, row 2 holds the
            // display names, and rows 3 onward are data.
            String[][] rows = {{"说明"}, {"filenumber", "name", "prorationindex", "SI001"}, {"档案编号", "姓名", "分段序号", "基本工资"},
                {"SF001", "张三", "2", "4300"}, {"SF001", "张三", "3", "1"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            runner.exec(OPEN);
            assertTrue(runner.exec("click importprorationdata").contains("opened: hsas_resultcoverimport (Modal)"));
            assertEquals("分段覆盖数据", runner.current().getState("title", "text"));
            runner.exec("upload btnupload proration.xlsx");
            runner.exec("click btnok");
            runner.exec("tick");
            assertEquals("1", runner.current().getState("success", "text"));
            // Of the two SF001 rows, the segment 2 row is applied and the segment 3 row is counted
            // as failed.
            assertEquals("1", runner.current().getState("fail", "text"));
        } finally {
            System.clearProperty(FileServiceFactory.UPLOAD_DIR);
        }
        List<DynamicObject> covers = Store.get().query("hsas_prorationcoverdata",
                new QFilter("calperson", "=", 2001L).and("prorationindex", "=", 2).toArray(), null, -1);
        assertEquals(0, covers.get(0).getBigDecimal("covervalue").compareTo(new BigDecimal("4300")));
        runner.exec("close");
        runner.exec("click viewcoverdata");
        runner.exec("focus hsas_resultcoverdataview");
        // The modify action caches under the view page's id, not the person list's id, so that id
        // is read here.
        String viewPage = runner.current().getPageId();
        runner.exec("tab tabap tabproration");
        // Selects the segment row whose idstr is person 2001, item 901, segment 2, the row
        // imported above.
        selectCoverRow("2001#901#2");
        String shown = runner.exec("click modify");
        assertTrue(shown.contains("opened: hsas_calresultcoverlist (Modal)"), shown);
        List<?> cached = SWCAppCache.get("calResultCover_1001").get("prorationCoverData_1001_" + viewPage, List.class);
        // The cache holds exactly the selected segment row with the imported value 4300.
        assertTrue(cached.size() == 1 && cached.get(0).toString().contains("covervalue=4300"), String.valueOf(cached));
    }

    /** 在当前打开的覆盖数据列表中加一行并选中，再回到覆盖数据查看页。 */
    private void selectCoverRow(String idstr) {
        FormView child = runner.current();
        int row = child.getModel().createNewEntryRow("entryentity");
        child.getModel().setValue("idstr", idstr, row);
        // Rows must be selected before focus moves back, because the view page acts on the
        // embedded list's selection.
        child.selectEntryRows("entryentity", row);
        runner.exec("focus hsas_resultcoverdataview");
    }
}
