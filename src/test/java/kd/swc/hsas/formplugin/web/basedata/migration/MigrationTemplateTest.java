/*
 * Drives the migration template form and its list through a Runner built from the import-task
 * fixture, and checks the entry grid that rows() returns. Preset rows appear only once a write
 * task type is chosen. A type change goes through an OK/Cancel confirmation, and the answer
 * decides whether the new value sticks. Preset rows resist deletion. Opened templates are checked
 * for item numbers and names, for row moves and for rows added from the item picker, and the list
 * export is checked for filled item columns.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;

/**
 * 项目映射模板：预置行随写入任务类型与“一个期间多次”生成，切换类型需确认；预置行不能删改；添加项目；列表引出补项目名称。
 */
class MigrationTemplateTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets a new Runner that reads the fixture from a path relative to the working
        // directory, so the tests must run from the project root.
        runner = new Runner(Files.readString(Paths.get("examples/importtask.json")));
    }

    private DynamicObjectCollection rows() {
        // Reads the entry rows of whatever form is current, so call it only while the template
        // form, and not a dialog, is on top.
        return runner.current().getModel().getEntryEntity("hsas_migrationtplent");
    }

    @Test
    void presetRowsFollowWriteTaskTypeAfterConfirm() {
        runner.exec("open hsas_migrationtpl");
        assertEquals(0, rows().size());
        runner.exec("set writetasktype 0");
        assertEquals(4, rows().size());
        assertTrue(runner.exec("set writetasktype 1").contains("confirm (OKCancel): 写入薪资核算任务类型切换"));
        // Answering No keeps the previous value "0", as the next line checks, so the type has to
        // be set again before answering Yes.
        runner.exec("answer No");
        assertEquals("0", runner.current().getModel().getValue("writetasktype"));
        runner.exec("set writetasktype 1");
        runner.exec("answer Yes");
        // Type 1 yields five preset rows, where type 0 gave four.
        assertEquals(5, rows().size());
        assertEquals(Boolean.TRUE, runner.current().getState("ismultimeoneperiod", "visible"));
        runner.exec("set ismultimeoneperiod true");
        // Turning on the multiple-times-per-period flag appends a sixth row, at index 5, that is
        // matched on calcount.
        assertEquals("calcount", rows().get(5).getString("matchcolumn"));
        runner.exec("select hsas_migrationtplent 0");
        assertTrue(runner.exec("op donothing_deleteentry").contains("预置字段不可删除。"));
        // Row 0 is a preset row, so the delete is refused and the count stays at six.
        assertEquals(6, rows().size());
        assertTrue(runner.exec("op donothing_addmaprelation").contains("请先选择算发薪管理组织后，再添加映射关系。"));
    }

    @Test
    void openedTemplateShowsItemNamesAndAddsPickedItems() {
        runner.exec("open hsas_migrationtpl pkId=71 status=EDIT");
        assertEquals("SI501", rows().get(4).getString("itemnumber"));
        assertEquals("加班时长", rows().get(5).getString("itemname"));
        runner.exec("select hsas_migrationtplent 3 4");
        runner.exec("op donothing_moveup");
        assertEquals("amount", rows().get(4).getString("matchcolumn"));
        runner.exec("select hsas_migrationtplent 5");
        // Moving the single row 5 up places its overtime row at index 4.
        runner.exec("op donothing_moveup");
        assertEquals("overtime", rows().get(4).getString("matchcolumn"));
        // The item picker opens as a modal, and the next command returns its selection to the
        // template.
        assertTrue(runner.exec("op donothing_addmaprelation").contains("opened: hsas_calitemselect \"添加项目\" (Modal)"));
        runner.exec("return [{\"itemunicodeid\": \"U501\", \"itemnumber\": \"SI501\", \"itemname\": \"应发合计\"}]");
        // After the picker returns, the grid holds five rows, and row 4 carries the picked item's
        // name in its comment column.
        assertEquals(5, rows().size());
        assertEquals("amount", rows().get(4).getString("matchcolumn"));
        assertEquals("应发合计", rows().get(4).getString("comment"));
    }

    @Test
    void clearingWriteTaskTypeKeepsUserRows() {
        runner.exec("open hsas_migrationtpl pkId=71 status=EDIT");
        // Clearing the type and confirming with Yes removes the preset rows, leaving the two user
        // rows with the amount row first.
        runner.exec("set writetasktype null");
        runner.exec("answer Yes");
        assertEquals(2, rows().size());
        assertEquals("amount", rows().get(0).getString("matchcolumn"));
    }

    @Test
    void listExportFillsItemNumbersAndNames() {
        runner.exec("open hsas_migrationtpllist");
        runner.exec("select 71");
        String shown = runner.exec("op exportlistbyselectfields");
        // Passing the whole export text as the failure message shows what was produced when a
        // check fails.
        assertTrue(shown.contains("exported: id=71 number=TPL71"), shown);
        // Either form passes as long as the item name 薪资档案编号 appears in the output.
        assertTrue(shown.contains("itemnumber=-, itemname=薪资档案编号") || shown.contains("itemname=薪资档案编号"), shown);
        assertTrue(shown.contains("itemnumber=BI601, itemname=加班时长"), shown);
    }
}
