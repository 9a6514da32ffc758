/*
 * Exercises retro events, calculation time records, retro configuration and the retro difference
 * detail through a Runner loaded from examples/retro.json, with each case starting by opening a
 * form. stored() runs a single-field equality query on Store.get() so a test can see whether an
 * import or save created a row. retroCal() rewrites the value of the first hsas_appparam row, and
 * the tests use "0" to switch retro calculation off. Import cases check the transcript summary "N
 * rows, M imported" and its per-row messages, then confirm in the Store what was or was not saved.
 * Some tests change Store rows while a form is open, to show that operations re-read the current
 * data.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.core.HRImportService;

/**
 * 薪资回溯事件、补发计算场景记录、回溯期间配置与回溯差异明细：经替身宿主从打开表单起执行。
 */
class RetroTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/retro.json")));
    }

    private List<DynamicObject> stored(String entity, String field, Object value) {
        // Matching rows are returned as a list; an empty list means nothing with that value
        // exists.
        return Store.get().query(entity, new QFilter(field, "=", value).toArray(), null, -1);
    }

    private void retroCal(String value) {
        // This takes the first hsas_appparam row, so it needs at least one row and changes only
        // that one.
        DynamicObject param = Store.get().query("hsas_appparam", null, null, -1).get(0);
        param.set("value", value);
        Store.get().put("hsas_appparam", param);
    }

    @Test
    void eventListShowsPermittedOrgsAndGuardsModify() {
        // The list shows the three events whose salary file org is 10 or 11, the orgs this user is
        // permitted.
        assertTrue(runner.exec("open hsas_retroeventlist").contains("rows: 3 filters [salaryfile.org.id in [10, 11]]"));
        runner.exec("select 7002");
        // Event 7002 is refused because only manually created events may be modified.
        assertTrue(runner.exec("click modify").contains("只能修改事件来源为手工创建的薪资回溯事件"));
        runner.exec("select 7001 7003");
        // Two selected rows are refused as a batch modification.
        assertTrue(runner.exec("click modify").contains("不支持批量修改"));
        runner.exec("select 7003");
        // Event 7003 is referenced by the task 2026年1月工资 (January 2026 payroll), so modify is
        // refused.
        assertTrue(runner.exec("click modify").contains("已被核算任务“2026年1月工资”引用"));
        // 7001 is deleted behind the open list, so abandoning the stale row fails with "data no
        // longer exists, refresh the page".
        Store.get().delete("hsas_retroevent", 7001L);
        runner.exec("select 7001");
        assertTrue(runner.exec("click abandon").contains("error: 数据已不存在，请刷新页面。"));
    }

    @Test
    void disabledRetroCalHidesAndBlocksCreation() {
        // "0" is written before the list opens, so the list already hides new and import on
        // opening.
        retroCal("0");
        String shown = runner.exec("open hsas_retroeventlist");
        assertTrue(shown.contains("control tblnew {visible=false}") && shown.contains("control importdata_hr {visible=false}"), shown);
        assertTrue(runner.exec("click tblnew").contains("tip: 回溯计算功能灰度中"));
        assertTrue(runner.exec("op copy").contains("tip: 回溯计算功能灰度中"));
        // 绕过列表直接导入：导入插件在模板校验时即停止
        HRImportService.importData(runner.current());
        assertTrue(runner.exec("print").contains("import hsas_retroevent stopped: 回溯计算功能灰度中"));
        assertEquals(0, stored("hsas_retroevent", "number", "RE101").size());
    }

    @Test
    void eventImportChecksFileAndSceneOrgs() {
        runner.exec("open hsas_retroeventlist");
        String shown = runner.exec("click importdata_hr");
        // Of three rows, one is saved. Row 4 fails because the org ORG20 of its file is missing or
        // not permitted, and row 5 because the orgs of its file and scene differ.
        assertTrue(shown.contains("3 rows, 1 imported"), shown);
        assertTrue(shown.contains("row 4: 第4行“人员薪资档案”关联的算发薪管理组织数据不存在，或者没有权限：编码“ORG20”。"), shown);
        assertTrue(shown.contains("row 5: 第5行“薪资档案”与“薪资核算场景”对应的算发薪管理组织不一致。"), shown);
        // The saved event RE101 carries eventsource "2".
        assertEquals("2", stored("hsas_retroevent", "number", "RE101").get(0).getString("eventsource"));
    }

    @Test
    void eventImportByUserPermittedInNoOrgRejectsEveryRow() {
        runner.exec("open hsas_retroeventlist");
        // Every grant on hsas_retroevent is removed after the list is open. The import therefore
        // also rejects row 3 with ORG10, which the previous test imported.
        for (DynamicObject grant : stored("perm_userperm", "entity", "hsas_retroevent")) {
            Store.get().delete("perm_userperm", grant.getPkValue());
        }
        String shown = runner.exec("click importdata_hr");
        assertTrue(shown.contains("3 rows, 0 imported"), shown);
        assertTrue(shown.contains("row 3: 第3行“人员薪资档案”关联的算发薪管理组织数据不存在，或者没有权限：编码“ORG10”。"), shown);
        assertEquals(0, stored("hsas_retroevent", "number", "RE101").size());
    }

    @Test
    void newEventNeedsFileBeforeSceneAndReferencedEventIsReadOnly() {
        runner.exec("open hsas_retroeventlist");
        runner.exec("click tblnew");
        // The scene F7 is refused until a salary file is set.
        assertTrue(runner.exec("f7 payrollscene").contains("tip: 请先选择“人员薪资档案”。"));
        runner.exec("set salaryfile 3001");
        // With file 3001 set, the scene list is filtered to that file's org 10 and to the
        // permitted orgs.
        assertTrue(runner.exec("f7 payrollscene").contains("rows: 1 filters [org = 10, org in [10]]"));
        runner.exec("select 601");
        runner.exec("op returndata");
        runner.exec("set salaryfile 3002");
        // Changing the file to 3002 clears the scene chosen for 3001.
        assertNull(runner.current().getModel().getValue("payrollscene"));
        runner.exec("close");
        // parent=current opens the event above the list; referenced event 7003 opens without a
        // save button.
        String shown = runner.exec("open hsas_retroevent pkId=7003 parent=current");
        assertTrue(shown.contains("control btnsave {visible=false}"), shown);
        runner.exec("close");
        runner.exec("open hsas_retroevent pkId=7001 status=EDIT parent=current");
        // refstatus "2" is written to the Store after the edit form opened. The save therefore
        // checks current data and refuses, shows the tip on the parent list and leaves the list as
        // the current view.
        DynamicObject event = Store.get().find("hsas_retroevent", 7001L);
        event.set("refstatus", "2");
        Store.get().put("hsas_retroevent", event);
        shown = runner.exec("click btnsave");
        assertTrue(shown.contains("[hsas_retroeventlist] tip: 薪资回溯事件已被核算任务“2026年1月工资”引用"), shown);
        assertEquals("hsas_retroeventlist", runner.current().getMeta().id);
    }

    @Test
    void timeRecordRowsWithSceneDataCannotBeDeleted() {
        runner.exec("open hsas_caltimerecord pkId=9001");
        runner.exec("select sceneentity 0");
        assertTrue(runner.exec("op deleteentry").contains("error: 所选场景存在数据，不允许删除。"));
        // Row 0 has scene data, so selecting rows 1 and 0 together refuses the whole deletion with
        // the partial message.
        runner.exec("select sceneentity 1 0");
        assertTrue(runner.exec("op deleteentry").contains("error: 部分分录存在数据，不允许删除。"));
        // Rows 1 and 2 have no data and are deleted, leaving one of the three rows.
        runner.exec("select sceneentity 1 2");
        runner.exec("op deleteentry");
        assertEquals(1, runner.current().getModel().getEntryRowCount("sceneentity"));
    }

    @Test
    void timeRecordListAndImportFollowOrgPermission() {
        String shown = runner.exec("open hsas_caltimerecordlist");
        // The time record list filters on salary file status A, B or C and on permitted org 10.
        assertTrue(shown.contains("rows: 1 filters [salaryfile.status in [A, B, C], salaryfile.org.id in [10]]"), shown);
        shown = runner.exec("op importdata_hr");
        // 档案 F002 为暂存状态，导入插件放宽了状态条件
        assertTrue(shown.contains("2 rows, 1 imported") && shown.contains("row 4: 第4行“人员薪资档案”"), shown);
        // The saved time record TR101 refers to salary file 3002.
        assertEquals(3002L, stored("hsas_caltimerecord", "number", "TR101").get(0).getLong("salaryfile"));
    }

    @Test
    void retroCfgEntryImportChecksEachRowOnce() {
        runner.exec("open hsas_retrocfg");
        runner.exec("set areatype 2");
        // Area type "2" needs a country before entry import can run.
        assertTrue(runner.exec("op import_entrydata_hr").contains("tip: 请先设置“国家/地区”。"));
        runner.exec("set country 1");
        String shown = runner.exec("op import_entrydata_hr");
        // Of six rows, one is imported; each rejected row reports its own reason, such as data
        // type, type mismatch, country, or the duplicate SI002.
        assertTrue(shown.contains("6 rows, 1 imported"), shown);
        assertTrue(shown.contains("第5行“薪酬项目”的数据类型不是金额或者数值"), shown);
        assertTrue(shown.contains("第6行“薪酬项目”与“目标薪酬项目”的数据类型不一致。"), shown);
        assertTrue(shown.contains("第7行“薪酬项目”的国家/地区与页面不匹配"), shown);
        assertTrue(shown.contains("第8行“薪酬项目”分录数据已存在，编码“SI002”。"), shown);
        // The imported row 0 has target type "2".
        assertEquals("2", runner.current().getModel().getValue("targettype", 0));
        // 结转类型改为同薪酬项目：目标项目取薪酬项目并锁定
        shown = runner.exec("set itementry.targettype 0 1");
        // The target item of row 0 becomes item 902, and the transcript shows that cell disabled.
        assertEquals(902L, ((DynamicObject) runner.current().getModel().getValue("targetitem", 0)).getPkValue());
        assertTrue(shown.contains("control targetitem[0] {enable=false}"), shown);
    }

    @Test
    void retroCfgAreaTypeChangeNeedsConfirmAndReferencedCfgIsLocked() {
        runner.exec("open hsas_retrocfg");
        runner.exec("set areatype 2");
        runner.exec("set country 1");
        runner.exec("op import_entrydata_hr");
        // Changing the area type after entries exist asks for confirmation, and answering No
        // restores "2".
        runner.exec("set areatype 1");
        runner.exec("answer No");
        assertEquals("2", runner.current().getModel().getValue("areatype"));
        // Answering Yes keeps the new type and clears the entries and the country.
        runner.exec("set areatype 1");
        runner.exec("answer Yes");
        assertEquals(0, runner.current().getModel().getEntryRowCount("itementry"));
        assertNull(runner.current().getModel().getValue("country"));
        runner.exec("close");
        runner.exec("open hsas_retrocfg pkId=8001 status=EDIT");
        // Configuration 8001 is referenced, so the change is refused, the value stays "1" and the
        // model is not marked changed.
        String shown = runner.exec("set areatype 2");
        assertTrue(shown.contains("tip: 该数据已被引用，不允许修改。"), shown);
        assertEquals("1", runner.current().getModel().getValue("areatype"));
        assertFalse(runner.current().getModel().isDataChanged());
    }

    @Test
    void retroDiffDetailListsDiffsAndOpensResultsAndEvents() {
        // Every key arrives as a custom parameter; the entry shows the two retro differences of
        // item 901 for person 5001 in task 1001.
        runner.exec("open hsas_retrodiffdetail fileNumber=F001 name=张三 calTaskId=1001L calPersonId=5001L salaryItemId=901L salaryFileId=3001L");
        assertEquals(2, runner.current().getModel().getEntryRowCount("entryentity"));
        assertEquals(new java.math.BigDecimal("500"), runner.current().getModel().getValue("diffvalue", 1));
        // A difference with two reasons shows them joined with a full-width semicolon.
        assertEquals("定调薪；补录绩效", runner.current().getModel().getValue("retroreason", 0));
        runner.exec("link retrotask 1");
        // The link opens the retro task of row 1, whose pkId arrives as the string "5102".
        assertEquals("5102", runner.current().getFormShowParameter().getCustomParam("pkId"));
        runner.exec("close");
        String shown = runner.exec("op donothing_viewevent");
        // The event view lists the events 7001 and 7003 that the differences refer to.
        assertTrue(shown.contains("rows: 2 filters [id in [7001, 7003]"), shown);
    }
}
