/*
 * Opens the list form hsas_prorationresult for payroll task 1001 through a Runner loaded from
 * examples/prorationresult.json. Tests check which proration and retro rows appear, which filters
 * are offered, and what the exports write. OPEN is the base command line, and OPEN_RETRO extends
 * it with the retro operate key and retro configuration 8001. Exports go to a per-test temporary
 * directory set through SWCExportDataHelper.EXPORT_DIR, and exported() reads back the single file
 * that matches a name prefix. Permission cases delete selected perm_userperm rows from Store.get()
 * before the form opens.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.list.AbstractListView;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;

/**
 * 分段结果与回溯结果列表：经替身宿主打开 hsas_prorationresult，查看与导出。
 */
class ProrationResultTest {
    /**
     * The name T1 reappears in the export progress caption, and scene version 601 is passed
     * through as given.
     */
    private static final String OPEN = "open hsas_prorationresult payrolltaskdataid=1001L payRollSceneVId=601 name=T1";
    /**
     * This is built by appending to OPEN, so the retro view receives the same task parameters plus
     * its operate key and configuration id.
     */
    private static final String OPEN_RETRO = OPEN + " pageFromOperateKey=donothing_viewretroresult retroCfgId=8001L";

    @TempDir
    Path exportDir;

    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty(SWCExportDataHelper.EXPORT_DIR, exportDir.toString());
        runner = new Runner(Files.readString(Paths.get("examples/prorationresult.json")));
    }

    private List<DynamicObject> rows() {
        // This works only while the current view is a list; if another form is on top, the cast
        // throws.
        return ((AbstractListView) runner.current()).getRows();
    }

    private Sheet exported(String prefix) throws Exception {
        // Files are matched by name prefix in this test's exportDir only.
        File[] files = exportDir.toFile().listFiles((d, n) -> n.startsWith(prefix));
        // Exactly one match is required, so a second export with the same prefix within one test
        // would fail here.
        assertEquals(1, files.length);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(files[0]))) {
            return wb.getSheetAt(0);
        }
    }

    @Test
    void personsExpandIntoProrationRowsOfTheCurrentVersionInRuleOrder() {
        runner.exec(OPEN);
        List<DynamicObject> rows = rows();
        // 非分段的王五、未核算的赵六不显示；李四上一版本的结果不显示
        assertEquals(4, rows.size());
        assertEquals("岗位津贴", rows.get(0).get("itemname"));
        assertEquals("业务项目", rows.get(0).get("itemtype"));
        // resultvalue holds formatted text, so row 2 compares as "4800.00" rather than as a
        // number.
        assertEquals("4800.00", rows.get(2).get("resultvalue"));
        assertEquals("李四", rows.get(3).get("name"));
        assertEquals("2026年1月 第2次", runner.current().getState("calperiodvalue", "text"));
        assertEquals(Boolean.TRUE, runner.current().getState("calingicon", "visible"));
    }

    @Test
    void theEngineResultFormOpensThePersonListAsProrationResults() {
        runner.exec("open hsas_calresultdetail payrolltaskdataid=1001L payRollSceneVId=601 name=T1");
        // The button on the engine result form switches the current view to hsas_prorationresult,
        // which shows the same four rows as opening it directly.
        runner.exec("click btnviewproration");
        assertEquals("hsas_prorationresult", runner.current().getMeta().id);
        assertEquals(4, rows().size());
    }

    @Test
    void taxFiltersShowOnlyWhenTheTaskUsesTheTaxService() {
        String shown = runner.exec(OPEN);
        // Without the tax service, the common filter offers calstatus 1 to 5 and no taxstatus
        // filter.
        assertTrue(shown.contains("common=[calstatus[1, 2, 3, 4, 5]]"), shown);
        DynamicObject task = Store.get().find("hsas_calpayrolltask", 1001L);
        // Setting istaxcal on task 1001 and reopening widens calstatus to 1 to 9 and adds
        // taxstatus 0 to 2.
        task.set("istaxcal", true);
        Store.get().put("hsas_calpayrolltask", task);
        shown = runner.exec(OPEN);
        assertTrue(shown.contains("common=[calstatus[1, 2, 3, 4, 5, 6, 7, 8, 9], taxstatus[0, 1, 2]]"), shown);
    }

    @Test
    void withoutDataPermissionTheListIsEmpty() {
        // Only grants for this one permission item are removed; the list then opens with no rows.
        // The export-permission test removes a different item.
        Store.get().query("perm_userperm", null, null, -1).stream().filter(r -> "47150e89000000ac".equals(r.getString("permitem")))
                .forEach(r -> Store.get().delete("perm_userperm", r.getPkValue()));
        runner.exec(OPEN);
        assertEquals(0, rows().size());
    }

    @Test
    void exportWritesTheSelectedPersonsRowsAndRefusesEmptyResult() throws Exception {
        runner.exec(OPEN);
        // Only the rows of selected person 5001 are exported.
        runner.exec("select 5001");
        String shown = runner.exec("op donothing_export");
        assertTrue(shown.contains("\"分段结果明细导出-T1\": 100%"), shown);
        Sheet sheet = exported("分段结果表导出_2026年1月工资");
        // Last row index 3 gives a header plus three rows for the selected person.
        assertEquals(3, sheet.getLastRowNum());
        assertEquals("张三", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("岗位津贴", sheet.getRow(1).getCell(5).getStringCellValue());
        runner.exec("close");
        // A calstatus 5 filter leaves no rows, so export answers with a tip and writes nothing.
        runner.exec("filter calstatus 5");
        assertTrue(runner.exec("op donothing_export").contains("tip: 暂无数据可导出。"));
    }

    @Test
    void exportWithoutPermissionIsRefused() {
        Store.get().query("perm_userperm", null, null, -1).stream().filter(r -> "4730fc9f000004ae".equals(r.getString("permitem")))
                .forEach(r -> Store.get().delete("perm_userperm", r.getPkValue()));
        runner.exec(OPEN);
        String shown = runner.exec("op donothing_export");
        assertTrue(shown.contains("error: 无“核算名单”的“导出”权限，请联系管理员。"), shown);
    }

    @Test
    void retroResultsShowConfiguredItemsAndExportTwoRowHeader() throws Exception {
        runner.exec(OPEN_RETRO);
        List<DynamicObject> rows = rows();
        assertEquals(3, rows.size());
        assertEquals("2025年11月", rows.get(0).get("caltask.period.name"));
        assertEquals("定调薪", rows.get(0).get("retroreason"));
        // The difference column is keyed diffvalue_901_901 and holds a BigDecimal.
        assertEquals(new java.math.BigDecimal("-100"), rows.get(2).get("diffvalue_901_901"));
        // The bar item baritemap is hidden in the retro view.
        assertEquals(Boolean.FALSE, runner.current().getState("baritemap", "visible"));
        runner.exec("op donothing_export");
        // The retro export uses a different file prefix from the proration export.
        Sheet sheet = exported("回溯明细结果表导出_2026年1月工资");
        // Row 0 of the retro export holds item names and row 1 holds value kinds such as 结转值
        // (carried-over value). Data therefore starts at row 2, and last index 4 gives three data
        // rows, with -100 written as a numeric cell.
        assertEquals("基本工资", sheet.getRow(0).getCell(6).getStringCellValue());
        assertEquals("结转值", sheet.getRow(1).getCell(9).getStringCellValue());
        assertEquals(4, sheet.getLastRowNum());
        assertEquals(-100d, sheet.getRow(4).getCell(9).getNumericCellValue());
    }
}
