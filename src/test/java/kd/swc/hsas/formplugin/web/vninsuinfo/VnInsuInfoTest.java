/*
 * Drives the Vietnam social insurance forms end to end through a host Runner. Each test opens a
 * form by id with a text command, issues select, link, click, set or op commands against whichever
 * form is current, and checks three things: the text that exec returns, the current FormView's
 * state and model, and the records held in Store. A new Runner is built from the example file
 * before every test, and because each command acts on the form the previous one left current, the
 * order of commands matters.
 */
package kd.swc.hsas.formplugin.web.vninsuinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * 越南社保信息：列表、查看、新增、历史版本，经替身宿主从打开表单起执行。
 */
class VnInsuInfoTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        // The path is relative, so the example file is looked up under the working directory the
        // tests run from.
        runner = new Runner(Files.readString(Paths.get("examples/vninsuinfo.json")));
    }

    @Test
    void listLinkOpensViewAndRefusesDeletedRecord() {
        runner.exec("open hsas_vninsuinfolist_ly");
        // The record is deleted after the list has loaded, so the list still offers a link to a
        // record that is gone. The link on row 1 is expected to be refused with the not-found
        // message, while row 0 still opens the view form.
        Store.get().delete("hrpi_vninsuinfo", 102L);
        String shown = runner.exec("link employee_person_number 1");
        assertTrue(shown.contains("当前选择数据不存在或者已经被删除"), shown);
        shown = runner.exec("link employee_person_number 0");
        assertTrue(shown.contains("opened: hsas_vninsuinfoview_ly \"越南社保信息-阮文安\""), shown);
        FormView view = runner.current();
        // The view form receives a custom parameter whose key and value are both its own form id.
        assertEquals("hsas_vninsuinfoview_ly", view.getFormShowParameter().getCustomParam("hsas_vninsuinfoview_ly"));
        assertEquals("越南公司", view.getState("comanpylab", "text"));
        // In view mode the base-info panel is disabled; the modify test below expects it enabled
        // after modify and disabled again after save.
        assertEquals(Boolean.FALSE, view.getState("fs_baseinfo", "enable"));
    }

    @Test
    void copyNeedsExactlyOneRowAndSavesFilledAddAsNewRecord() {
        runner.exec("open hsas_vninsuinfolist_ly");
        runner.exec("select 101 102");
        // Copy is refused while two rows are selected. The next select replaces the selection with
        // one row, and copy then opens the add form.
        assertTrue(runner.exec("op copy").contains("不支持批量复制"));
        String shown = runner.exec("select 102");
        shown = runner.exec("op copy");
        assertTrue(shown.contains("opened: hsas_vninsuinfoadd_ly"), shown);
        // The source id reaches the add form as the string "102", not as a Long.
        assertEquals("102", runner.current().getFormShowParameter().getCustomParam("copyDataId"));
        assertTrue(runner.exec("op save").contains("save: success"));
        // Taking the record with the highest id, and checking that it is above 102, shows that
        // save inserted a new record instead of updating the copied one.
        kd.bos.dataentity.entity.DynamicObject copy = Store.get().query("hrpi_vninsuinfo", null, "id desc", 1).get(0);
        assertTrue(copy.getLong("id") > 102L);
        for (String field : new String[] {"employee", "person", "nationality", "insuredstatus", "insurancetypes", "vninsurunit"}) {
            assertEquals(Store.get().find("hrpi_vninsuinfo", 102L).getString(field), copy.getString(field), field);
        }
    }

    @Test
    void modifySaveAndHistoryWithUnitFilter() {
        runner.exec("open hsas_vninsuinfoview_ly pkId=102");
        runner.exec("click modify");
        assertEquals(Boolean.TRUE, runner.current().getState("fs_baseinfo", "enable"));
        runner.exec("set insuredstatus 2");
        runner.exec("click save");
        // Insurance types are stored as a comma-wrapped list; after choosing status 2 the saved
        // value is ",2,".
        assertEquals(",2,", Store.get().find("hrpi_vninsuinfo", 102L).getString("insurancetypes"));
        assertEquals(Boolean.FALSE, runner.current().getState("fs_baseinfo", "enable"));
        runner.exec("set insuredstatus 1");
        // With status 1 the derived value for this record widens to ",1,2,"; it is read from the
        // model, without saving.
        assertEquals(",1,2,", runner.current().getModel().getValue("insurancetypes"));
        runner.exec("click hisinfo");
        assertEquals("李明", runner.current().getState("employeelab", "text"));
        // Opened with the history view as parent, the list holds only record 102, filtered by that
        // record's unit.
        String shown = runner.exec("open hsas_vninsuinfolist_ly parent=current");
        assertTrue(shown.contains("rows: 1") && shown.contains("id=102"), shown);
    }

    @Test
    void queryListDropsDeletedRows() {
        String shown = runner.exec("open hsas_vninsuinfo");
        // Rows 201 and 203 are listed and 202 is not, because the query list leaves out deleted
        // records.
        assertTrue(shown.contains("rows: 2") && shown.contains("id=201") && shown.contains("id=203") && !shown.contains("id=202"), shown);
    }

    @Test
    void employeeFillsNationalityAndInsuranceTypesOrIsRefused() {
        runner.exec("open hsas_vninsuinfoadd_ly");
        runner.exec("set insuredstatus 1");
        runner.exec("set employee 21");
        // For employee 21 status 1 yields ",1,2,4,", whereas it yields ",1,2," for record 102, so
        // the derived set depends on more than the status.
        assertEquals(",1,2,4,", runner.current().getModel().getValue("insurancetypes"));
        String shown = runner.exec("set employee 23");
        assertTrue(shown.contains("陈红（工号P013）的人员信息“国籍（地区）”未维护，无法选中。"), shown);
        // An employee with no nationality is refused with a message naming them, and both the
        // employee and the insurance types are cleared instead of being left half filled.
        assertNull(runner.current().getModel().getValue("employee"));
        assertNull(runner.current().getModel().getValue("insurancetypes"));
    }
}
