/*
 * Tests the salary detail result page of the calculation person list for payroll task 1001, which
 * OPEN opens as page sdr1. The page builds its columns from a result template, or from the task's
 * items when the template app cache holds 0. Tests check the columns, row values and summary
 * state, template switching through a list F7, the currency toggle, and Excel export. Export
 * writes its file path into the list page's cache under a key starting with url, and the test
 * reads that path to open the workbook with Apache POI. Refusals are triggered by deleting rows,
 * permissions or the task from the Store.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 薪资明细结果（核算名单的明细结果页）：按结果模板建列取值与合计、切换模板、显示币别、导出 Excel，经替身宿主从打开表单起执行。
 */
class SalaryDetailResultTest {
    /**
     * The page id is fixed so that the template cache key sdr1_calResultTplCache and the export
     * lookup by page id both find this page.
     */
    private static final String OPEN = "open hsas_calpersonlist payrolltaskdataid=1001L pageType=salaryDetailResultPage pageId=sdr1";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/calpersonlist.json")));
    }

    @Test
    void templateBuildsPersonAndItemColumnsWithValuesAndTotals() {
        String shown = runner.exec(OPEN);
        // Person columns and the two op columns are fixed; item columns sl0001, sl0002 and sl0004
        // follow, and the currency column comes last.
        assertTrue(shown.contains("columns: [fseq, filenumber(fixed), name(fixed), empnumber(fixed), viewdetailresult[op](fixed), "
                + "calpersonmark[op](fixed), sl0001, sl0002, sl0004, salarydetailcurrency_c]"), shown);
        // sl0004 holds text, while sl0001 and sl0002 hold numbers, and the first person has a mark
        // while the second's mark is empty.
        assertTrue(shown.contains("calpersonmark=[查看标记], sl0001=8000, sl0002=2000.5, sl0004=正常"), shown);
        assertTrue(shown.contains("name=李四, empnumber=E002, viewdetailresult=[查看], calpersonmark=[], sl0001=9000"), shown);
        FormView view = runner.current();
        // The summary covers only numeric item columns and shows two decimals: 8000 + 9000 =
        // 17000.00, and 2000.5 plus the second person's 1500 gives 3500.50.
        assertEquals("[sl0001=17000.00, sl0002=3500.50]", view.getState("billlistap", "summary"));
        assertEquals("薪资明细结果 - 2026年1月工资", view.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, view.getState("audit", "visible"));
        // The currency toggle starts with the text for showing the currency.
        assertEquals("显示币种", view.getState("showcurrency", "text"));
    }

    @Test
    void taskItemsAreUsedWithoutTemplate() {
        // Putting 0 into this page's template cache entry before opening makes the page use the
        // task's items, which adds sl0003 and keeps filenumber and empnumber.
        SWCAppCache.get("hsas_calresulttpl_appcache").put("sdr1_calResultTplCache", "0");
        String shown = runner.exec(OPEN);
        assertTrue(shown.contains("sl0001=8000, sl0002=2000.5, sl0003=21.5, sl0004=正常"), shown);
        assertTrue(shown.contains("filenumber=SF001, name=张三, empnumber=E001"), shown);
    }

    @Test
    void switchTemplateRebuildsColumnsAndSingleTemplateIsRefused() {
        runner.exec(OPEN);
        // With two templates, changetmp opens a modal list of both; choosing 102 rebuilds the
        // columns with only name, sl0003 and the currency column.
        String shown = runner.exec("click changetmp");
        assertTrue(shown.contains("opened: bos_listf7 \"选择模板\" (Modal)") && shown.contains("rows: 2"), shown);
        runner.exec("select 102");
        shown = runner.exec("op returndata");
        assertTrue(shown.contains("columns: [fseq, name(fixed), viewdetailresult[op](fixed), calpersonmark[op](fixed), sl0003, salarydetailcurrency_c]"), shown);
        assertTrue(shown.contains("{fseq=1, name=张三, viewdetailresult=[查看], calpersonmark=") && shown.contains("sl0003=21.5"), shown);
        // 合计随新模板重算（插件实例按请求新建，上次的合计不留）
        assertEquals("[sl0003=43.5]", runner.current().getState("billlistap", "summary"));
        // Once template 101 is deleted only one template is left, so the switch is refused.
        Store.get().delete("hsas_calresulttpl", 101L);
        assertTrue(runner.exec("click changetmp").contains("该模板为当前薪资核算组唯一模板。"));
    }

    @Test
    void currencyToggleFillsTheCurrencyColumn() {
        runner.exec(OPEN);
        // The first click fills the currency column and puts the currency symbol before the
        // totals; the second click sets the column back to null.
        String shown = runner.exec("click showcurrency");
        assertTrue(shown.contains("sl0004=正常, salarydetailcurrency_c=人民币"), shown);
        assertEquals("[sl0001=¥17000.00, sl0002=¥3500.50]", runner.current().getState("billlistap", "summary"));
        shown = runner.exec("click showcurrency");
        assertTrue(shown.contains("sl0004=正常, salarydetailcurrency_c=null"), shown);
    }

    @Test
    void exportWritesTaskRowsHeaderPersonsAndTotal() throws Exception {
        runner.exec(OPEN);
        // Rows are selected in reverse id order, yet the sheet lists SF001 before SF002.
        runner.exec("select 2002 2001");
        String shown = runner.exec("click export");
        assertTrue(shown.contains("opened: hsas_caltableexportprog \"薪资明细结果表导出进度\" (Modal)"), shown);
        // Export runs inside a progress dialog, so the list page is found among all views by its
        // page id rather than as the current view.
        FormView list = Host.views().stream().filter(v -> "sdr1".equals(v.getPageId())).findFirst().orElseThrow();
        String url = list.getPageCache().getAll().entrySet().stream().filter(e -> e.getKey().startsWith("url"))
                .map(e -> e.getValue()).findFirst().orElse(null);
        assertNotNull(url, list.getPageCache().getAll().toString());
        // The cached path is JSON-quoted, so the quotes are removed before the file is opened.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url.replace("\"", "")))) {
            Sheet sheet = wb.getSheetAt(0);
            // The task name is at row 0, the header at row 5, one row per person from row 6, and
            // the total row follows them; column 4, headed 绩效, totals 3500.5, the same as the
            // on-screen sl0002 summary.
            assertEquals("2026年1月工资", sheet.getRow(0).getCell(1).getStringCellValue());
            Row head = sheet.getRow(5);
            assertEquals("档案编号", head.getCell(0).getStringCellValue());
            assertEquals("绩效", head.getCell(4).getStringCellValue());
            assertEquals("SF001", sheet.getRow(6).getCell(0).getStringCellValue());
            assertEquals(8000d, sheet.getRow(6).getCell(3).getNumericCellValue());
            assertEquals("SF002", sheet.getRow(7).getCell(0).getStringCellValue());
            assertEquals("合计", sheet.getRow(8).getCell(0).getStringCellValue());
            assertEquals(3500.5d, sheet.getRow(8).getCell(4).getNumericCellValue());
        }
    }

    @Test
    void listExportChecksDeletedRowsAndRightsAndRefreshChecksTheTask() {
        runner.exec(OPEN);
        runner.exec("select 2001");
        // Deleting a selected person from the Store makes the list export refuse and asks the user
        // to re-enter.
        Store.get().delete("hsas_calperson", 2001L);
        assertTrue(runner.exec("click exportlist").contains("所选数据已删除，请重新进入核算名单。"));
        runner.exec("select 2002");
        // Deleting the user permission rows for this permitem removes the export data rule right.
        Store.get().query("perm_userperm", new kd.bos.orm.query.QFilter("permitem", "=", "4730fc9f000004ae").toArray(), null, -1)
                .forEach(p -> Store.get().delete("perm_userperm", p.getPkValue()));
        assertTrue(runner.exec("click exportlist").contains("很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。"));
        // Refresh first checks that the payroll task still exists.
        Store.get().delete("hsas_calpayrolltask", 1001L);
        assertTrue(runner.exec("click refresh").contains("当前薪资核算任务已被删除。无法执行操作。"));
    }
}
