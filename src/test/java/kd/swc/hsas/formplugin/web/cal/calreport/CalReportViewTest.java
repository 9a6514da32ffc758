/*
 * Opens the calculation report form hsas_calreport for record 2001 through a Runner loaded from
 * examples/calreport.json, then checks its summary labels, message groups, exports and navigation
 * to other forms. Before each test, SWCExportDataHelper.EXPORT_DIR is pointed at a new JUnit
 * temporary directory, so any exported workbook lands there and can be found by file name. Tests
 * drive the form with text commands and assert either the transcript each command returns or the
 * state of the current FormView. Where a test changes fixture rows through Store.get(), it does so
 * before opening the form, so the form opens against the altered data.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 计算结果报告：经替身宿主打开 hsas_calreport，查看汇总、分组、导出与跳转。
 */
class CalReportViewTest {
    /**
     * JUnit gives each test method its own directory, so a lookup by file-name prefix sees only
     * the files written by that test.
     */
    @TempDir
    Path exportDir;

    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        // The property is set before the Runner is built, so exports during the test write into
        // exportDir; later assertions list this directory or read the path the export records.
        System.setProperty(SWCExportDataHelper.EXPORT_DIR, exportDir.toString());
        // Each test gets a new Runner from the same fixture JSON.
        runner = new Runner(Files.readString(Paths.get("examples/calreport.json")));
    }

    @Test
    void reportShowsSummaryAndNumberedGroups() {
        runner.exec("open hsas_calreport calReportId=2001L");
        FormView view = runner.current();
        // Summary labels are read as view text, so counts compare as strings: one failure, a
        // duration of 1 minute 5 seconds, and three messages.
        assertEquals("1", view.getState("failcount", "text"));
        assertEquals("1分5秒", view.getState("calusetime", "text"));
        assertEquals("3", view.getState("messagecount", "text"));
        // Model values are addressed by entry row index; row 0 of the formula entry carries class
        // code F001.
        assertEquals("F001", view.getModel().getValue("classcode", 0));
        // 两个公式的消息连续编号，同一消息的人数合并
        assertEquals("M002", view.getModel().getValue("messagenumber", 1));
        assertEquals(2, view.getModel().getValue("filecount", 0));
        assertEquals("R002", view.getModel().getValue("tipmsgnumber", 1));
        assertEquals(2, view.getModel().getValue("tipmsgcount", 1));
        // 回溯记录的消息数来自按记录分组的 SQL
        assertEquals(1, view.getModel().getValue("reportmsgcount", 0));
        // The panel flexpanelap5 stays expanded for this record; the next test checks that a
        // different panel collapses.
        assertEquals(Boolean.FALSE, view.getState("flexpanelap5", "collapse"));
    }

    @Test
    void rolledBackCalculationShowsNoticeAndNoFailuresCollapse() {
        // The record is fetched, edited and written back with put before the form opens: calstatus
        // "3" with zero failures should give the rollback notice and a collapsed flexpanelap211.
        DynamicObject record = Store.get().find("hsas_calrecord", 2001L);
        record.set("calstatus", "3");
        record.set("failcount", 0);
        Store.get().put("hsas_calrecord", record);
        runner.exec("open hsas_calreport calReportId=2001L");
        assertEquals("计算被终止，已进行回滚，共回滚", runner.current().getState("rollbacklabel", "text"));
        assertEquals(Boolean.TRUE, runner.current().getState("flexpanelap211", "collapse"));
    }

    @Test
    void exportsWriteTheSelectedGroupAndTrackProgress() throws Exception {
        runner.exec("open hsas_calreport calReportId=2001L");
        // The returned transcript shows that the export opened the modal progress form
        // hsas_caltableexportprog.
        String shown = runner.exec("op donothing_exportdata");
        assertTrue(shown.contains("opened: hsas_caltableexportprog \"导出进度\" (Modal)"), shown);
        // After the export, the current view may be the progress dialog, so the report is taken
        // from its parent when it has one.
        FormView report = runner.current().getParentView() == null ? runner.current() : (FormView) runner.current().getParentView();
        // The export records the written file's path, in quotes, in the report's page cache under
        // a key starting with "url". The quotes are stripped to get a path, and orElseThrow fails
        // the test if no such key exists.
        String url = report.getPageCache().getAll().entrySet().stream().filter(e -> e.getKey().startsWith("url"))
                .map(e -> e.getValue().replace("\"", "")).findFirst().orElseThrow();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(new File(url)))) {
            Sheet sheet = wb.getSheetAt(0);
            // getLastRowNum is zero-based, so 1 means a header row plus a single data row for the
            // selected message group.
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("王五", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("除数为零", sheet.getRow(1).getCell(5).getStringCellValue());
        }
        // Closing the progress dialog returns to the report before tip-message row 1 is selected.
        runner.exec("close");
        runner.exec("select tipmsgentry 1");
        runner.exec("op donothing_tipmsgexport");
        // This export is found by its name prefix in exportDir, not through the page cache.
        File[] files = exportDir.toFile().listFiles((d, n) -> n.startsWith("计算提示消息"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(files[0]))) {
            // Last index 2 gives a header plus two data rows, which matches the count of 2 that
            // the report showed for this row.
            assertEquals(2, wb.getSheetAt(0).getLastRowNum());
        }
    }

    @Test
    void exportWithoutPermissionIsRefused() {
        // Every perm_userperm row is deleted, so the user holds no grant when the report opens.
        Store.get().query("perm_userperm", null, null, -1).forEach(r -> Store.get().delete("perm_userperm", r.getPkValue()));
        runner.exec("open hsas_calreport calReportId=2001L");
        String shown = runner.exec("op donothing_exportmessagedata");
        assertTrue(shown.contains("tip: 无导出权限。"), shown);
        // The refusal comes before the progress form would open.
        assertFalse(shown.contains("hsas_caltableexportprog"), shown);
    }

    @Test
    void retroRecordOpensAsRetroReportWithoutDetailButton() {
        runner.exec("open hsas_calreport calReportId=2001L");
        // Row 0 of the retro entry points at another report, 2002, which then opens as the current
        // view.
        runner.exec("select retroentry 0");
        String shown = runner.exec("op donothing_viewreport");
        assertTrue(shown.contains("control viewcalresultdetail {visible=false}"), shown);
        // The cast makes assertEquals compare boxed Longs through the Object overload.
        assertEquals((Object) 2002L, runner.current().getFormShowParameter().getCustomParam("calReportId"));
        // 回溯任务本身未启用回溯，回溯面板隐藏
        assertEquals(Boolean.FALSE, runner.current().getState("flexpanelap5", "visible"));
    }

    @Test
    void salaryDetailPicksTemplateWhenSeveralAndOpensDirectlyWhenOne() {
        runner.exec("open hsas_calreport calReportId=2001L");
        // With several result templates, the operation opens the F7 list bos_listf7 with template
        // 801 preselected.
        runner.exec("op donothing_viewsalarydetail");
        assertEquals("bos_listf7", runner.current().getFormShowParameter().getFormId());
        assertEquals((Object) 801L, ((kd.bos.list.ListShowParameter) runner.current().getFormShowParameter()).getSelectedRow());
        // Choosing 802 and returning opens the salary detail list, and the chosen id is cached per
        // page under pageId + "_calResultTplCache".
        runner.exec("select 802");
        String shown = runner.exec("op returndata");
        assertTrue(shown.contains("opened: hsas_calpersonlist \"薪资明细结果\""), shown);
        String pageId = runner.current().getPageId();
        assertEquals(802L, SWCAppCache.get("hsas_calresulttpl_appcache").get(pageId + "_calResultTplCache", Long.class));
        runner.exec("close");
        // Deleting template 802 leaves a single template, so the same operation skips the picker
        // and opens the detail list for task 1001.
        Store.get().delete("hsas_calresulttpl", 802L);
        shown = runner.exec("op donothing_viewsalarydetail");
        assertTrue(shown.contains("opened: hsas_calpersonlist \"薪资明细结果\""), shown);
        assertEquals((Object) 1001L, runner.current().getFormShowParameter().getCustomParam("payrolltaskdataid"));
    }
}
