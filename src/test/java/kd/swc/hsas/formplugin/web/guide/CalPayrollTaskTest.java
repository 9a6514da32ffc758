/*
 * Drives the payroll calculation task list, its edit form and its quick-create dialog by sending
 * text commands to a Runner built from a JSON fixture. Each test checks the text a command returns
 * and the records read back from Store. setUp creates a fresh Runner before every test. Commands
 * run in the order a user would issue them, and each one acts on whichever form the earlier
 * commands left open, so every test opens the task list first. The task and persons helpers read
 * stored entities directly, which lets assertions confirm effects the screen does not show.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * 薪资核算任务：列表、编辑表单与快速新建，经替身宿主从打开表单起执行。
 */
class CalPayrollTaskTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        // A new Runner per test means no open form or pending question carries over between tests.
        // The fixture path resolves against the working directory.
        runner = new Runner(Files.readString(Paths.get("examples/caltask.json")));
    }

    /**
     * Sends each command in turn and returns only the output of the last one, so the earlier
     * commands serve purely as setup steps.
     */
    private String run(String... lines) {
        String shown = "";
        for (String line : lines) {
            shown = runner.exec(line);
        }
        return shown;
    }

    private DynamicObject task(long id) {
        return Store.get().find("hsas_calpayrolltask", id);
    }

    private int persons(long taskId) {
        // Counts hsas_calperson rows linked to the task by filtering on the caltask field.
        return Store.get().query("hsas_calperson", new QFilter("caltask", "=", taskId).toArray(), null, -1).size();
    }

    @Test
    void listHidesTasksAndFlagsCalculatingAndGuidedRows() {
        String shown = run("open hsas_caltasklist");
        // The fixture holds a task the list must hide: three rows are shown and the hidden retro
        // task's name does not appear.
        assertTrue(shown.contains("rows: 3") && !shown.contains("隐藏的回溯任务"), shown);
        assertTrue(shown.contains("number=HSTASK-0001") && shown.contains("calicon=1, stepicon=1"), shown);
        // Task 1002 has no calculation persons, so both of its icon columns are null, while
        // HSTASK-0001 has both flags set.
        assertTrue(shown.contains("number=HSTASK-0002, name=华东月薪组2026年12月月度薪资方案第1次, org=华东公司, payrollgroup=华东月薪组, "
            + "period=2026年12月, taskstatus=1, calpersoncount=0, calicon=null, stepicon=null"), shown);
        // Clicking row 0's step icon opens the step guide. It must be closed before the name link
        // is clicked, so that the next command goes to the list again.
        assertTrue(run("link stepicon 0").contains("opened: hsas_calstep \""), "step guide");
        run("close");
        assertTrue(run("link name 0").contains("opened: hsas_calpersonlist \"华东月薪组2026年11月月度薪资方案第1次\""));
    }

    @Test
    void payrollGroupFilterOffersOnlyGroupsOfPermittedOrgs() {
        // Narrowing the user's permission row to org 41 means the payroll-group picker opened from
        // the filter panel may list only groups of that org.
        DynamicObject perm = Store.get().find("perm_userperm", 1L);
        perm.set("org", 41L);
        Store.get().put("perm_userperm", perm);
        String shown = run("open hsas_caltasklist", "filterf7 payrollgroup.name");
        assertTrue(shown.contains("opened: hsas_payrollgrp") && shown.contains("rows: 1 filters [org in [41]]"), shown);
    }

    @Test
    void modifyChecksSelectionTypeAndProgress() {
        run("open hsas_caltasklist", "select 1001 1002");
        // Selecting two rows is rejected outright, before any per-task check runs.
        assertTrue(run("op modify").contains("不支持批量修改"));
        run("select 1004");
        assertTrue(run("op modify").contains("历史数据导入类型的核算任务不允许复制或修改。"));
        // The add-person progress for task 1002 is put in the hsas app cache under
        // addperson_progress_1002. Status 1 blocks modify; once status 2 is written, the same
        // modify opens the edit form.
        kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo adding = new kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo();
        adding.setStatus(1);
        kd.swc.hsbp.common.cache.SWCAppCache.get("hsas").put("addperson_progress_1002", adding);
        run("select 1002");
        assertTrue(run("op modify").contains("HSTASK-0002：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。"));
        adding.setStatus(2);
        kd.swc.hsbp.common.cache.SWCAppCache.get("hsas").put("addperson_progress_1002", adding);
        String shown = run("op modify");
        assertTrue(shown.contains("opened: hsas_calpayrolltask") && shown.contains("bill status: EDIT"), shown);
        // The edit form records where it was opened from in its from custom parameter.
        assertEquals("modify", runner.current().getFormShowParameter().getCustomParam("from"));
    }

    @Test
    void changingRuleVersionClearsCoverDataUpdatesRetroTaskAndAddsPersons() {
        run("open hsas_caltasklist", "select 1002", "op modify", "set calrulev 512");
        // Saving with rule version 512 first asks about result-cover data. Until that is answered,
        // the stored task still has 511.
        assertTrue(run("op save").contains("存在薪酬项目被调整为不允许结果覆盖"));
        assertEquals(511L, task(1002).getLong("calrulev.id"));
        // The first Yes deletes cover record 6001 and then asks whether the retro task should
        // follow. The second Yes moves both 1002 and retro task 1003 to version 512, adds two
        // persons and sets 1002 to status 2.
        assertTrue(run("answer Yes").contains("是否同步更新回溯计算任务的计算规则版本"));
        assertNull(Store.get().find("hsas_calresultcoverdata", 6001L));
        String shown = run("answer Yes");
        assertTrue(shown.contains("opened: hsas_addpersonprogress"), shown);
        assertEquals(512L, task(1002).getLong("calrulev.id"));
        assertEquals(512L, task(1003).getLong("calrulev.id"));
        assertEquals(2, persons(1002));
        assertEquals("2", task(1002).getString("taskstatus"));
    }

    @Test
    void newTaskCascadesFromGroupToPeriodAndConfirmsSecondRun() {
        run("open hsas_caltasklist", "op new");
        // A save with no payroll group fails the required-field check.
        assertTrue(run("op save").contains("请填写“payrollgroup”。"));
        run("set payrollgroup 201");
        // Picking group 201 enables the scene field and copies org 41 from the group.
        assertEquals(Boolean.TRUE, runner.current().getState("payrollscene", "enable"));
        assertEquals(41L, runner.current().getModel().getDataEntity().getLong("org.id"));
        assertTrue(run("f7 payrollscene").contains("opened: hsas_payrollgrpschis"));
        // Returning scene 221 from the picker resolves its version 211 and turns retro on,
        // together with its retro date.
        run("select 221", "op returndata");
        DynamicObject data = runner.current().getModel().getDataEntity();
        assertEquals(211L, data.getLong("payrollscenev.id"));
        assertTrue(data.getBoolean("isenableretro"));
        assertEquals("2026-01-01", kd.swc.hsbp.common.util.SWCDateTimeUtils.format(data.getDate("retrodate"), "yyyy-MM-dd"));
        // Period 403 fills in rule version 512 and month 12. The name ends in run 2 because task
        // 1002 is already run 1 for this group and period.
        run("set period 403");
        assertEquals(512L, data.getLong("calrulev.id"));
        assertEquals("华东月薪组2026年12月月度薪资方案第2次", data.getString("name"));
        assertEquals(12, data.getInt("payrollmonth"));
        // Because a first run exists, save asks for confirmation before it creates the second run.
        assertTrue(run("op save").contains("是否继续创建第2次核算任务"));
        run("answer Yes");
        DynamicObject saved = Store.get().query("hsas_calpayrolltask", new QFilter("name", "=", "华东月薪组2026年12月月度薪资方案第2次").toArray(), null, -1).get(0);
        // The saved task takes the next number, 0005, and step config 701, and gets two persons.
        assertEquals("HSTASK-0005", saved.getString("number"));
        assertEquals(701L, saved.getLong("calstepcfg.id"));
        assertEquals(2, persons(saved.getLong("id")));
    }

    @Test
    void periodIsCheckedAgainstListRuleAndRuleVersionAndFillsAttendanceRange() {
        run("open hsas_caltasklist", "op new", "set payrollgroup 201", "f7 payrollscene", "select 221", "op returndata");
        // Scene 221 has no list-rule version in effect before period 400 ends, so the period is
        // rejected and cleared.
        assertTrue(run("set period 400").contains("算薪清单规则在期间结束日期前不存在已生效的版本"));
        assertNull(runner.current().getModel().getValue("period"));
        run("f7 payrollscene", "select 222", "op returndata");
        // Scene 222 passes the list-rule check but fails the rule-version check, so calrulev is
        // cleared instead of the period.
        String shown = run("set period 400");
        assertTrue(shown.contains("计算规则在薪资结束日期前不存在已生效的数据版本"), shown);
        assertNull(runner.current().getModel().getValue("calrulev"));
        run("set period 403");
        // Once period 403 is accepted, the attendance range becomes visible and its start date is
        // filled in.
        assertEquals(Boolean.TRUE, runner.current().getState("attdaterange", "visible"));
        assertEquals("2026-11-01", kd.swc.hsbp.common.util.SWCDateTimeUtils.format(
            runner.current().getModel().getDataEntity().getDate("attstartdate"), "yyyy-MM-dd"));
    }

    @Test
    void copyResetsStatusAndKeepsGroupAndScene() {
        run("open hsas_caltasklist", "select 1001");
        assertTrue(run("op copy").contains("opened: hsas_calpayrolltask"));
        DynamicObject data = runner.current().getModel().getDataEntity();
        // Copy resets status to 1 and clears the period, but keeps scene 211 from the source task.
        assertEquals("1", data.getString("taskstatus"));
        assertNull(data.get("period"));
        assertEquals(211L, data.getLong("payrollscene.id"));
        // Deleting list rule 601 makes the next copy reject the scene, which is then cleared on
        // the new form.
        Store.get().delete("hsas_callistrule", 601L);
        run("close", "select 1001");
        assertTrue(run("op copy").contains("算薪清单规则已被禁用或删除，请重新选择薪资方案。"));
        assertNull(runner.current().getModel().getValue("payrollscene"));
    }

    @Test
    void quickCreateRefusesDuplicateNameThenCreatesAndAddsPersons() {
        run("open hsas_caltasklist", "click autocreate", "set payrollgroup 202", "f7 payrollscene", "select 224", "op returndata",
            "set period 403");
        run("set name 华东月薪组2026年11月月度薪资方案第1次");
        // The quick-create dialog checks name uniqueness on OK and reports a clash as a tip on the
        // name field.
        String shown = run("op donothing_ok");
        assertTrue(shown.contains("field tip name: 名称“华东月薪组2026年11月月度薪资方案第1次”已存在，请修改。"), shown);
        run("set name 华南12月工资");
        shown = run("op donothing_ok");
        assertTrue(shown.contains("opened: hsas_addpersonprogress"), shown);
        DynamicObject saved = Store.get().query("hsas_calpayrolltask", new QFilter("name", "=", "华南12月工资").toArray(), null, -1).get(0);
        // A task created this way records tasknewmethod 2 and org 42 taken from group 202. It gets
        // one person, and exactly one operation log entry is written for donothing_ok.
        assertEquals("2", saved.getString("tasknewmethod"));
        assertEquals(42L, saved.getLong("org.id"));
        assertEquals(1, persons(saved.getLong("id")));
        assertEquals(1, Store.get().query("bos_operationlog", new QFilter("opkey", "=", "donothing_ok").toArray(), null, -1).size());
    }

    @Test
    void quickCreateNeedsParentAndWarnsOnUnsavedClose() {
        // The quick-create dialog cannot be opened without the task list as its parent.
        assertTrue(run("open hsas_createcalpayrolltask").contains("no open form"));
        run("open hsas_caltasklist", "op donothing_autocreate", "set payrollgroup 202");
        // Closing after an edit asks for confirmation. Yes closes the dialog and leaves no form
        // open at all.
        assertTrue(run("op donothing_close").contains("检测到您有更改内容，是否不保存直接退出？"));
        run("answer Yes");
        assertNull(runner.current());
    }

    @Test
    void templateViewedFromThePickerReturnsToThePicker() {
        run("open hsas_caltasklist", "op donothing_addbytpl");
        // Template 751 opened from the picker is shown, and closing it returns to the list picker
        // rather than to the task list.
        assertTrue(run("return 751L").contains("name=华东长期模板"));
        assertTrue(run("close").contains("opened: bos_listf7"));
    }

    @Test
    void templateCreatesTaskOfCurrentPeriodAndAbandonNeedsConfirm() {
        run("open hsas_caltasklist", "op donothing_addbytpl");
        String shown = run("select 751", "op returndata");
        // Template 751 produces a task for period 404 with tasknewmethod 3, found through its
        // tasknewtplhis link.
        assertTrue(shown.contains("已按模板生成核算任务“华东月薪组长期长期方案第1次”。"), shown);
        DynamicObject saved = Store.get().query("hsas_calpayrolltask", new QFilter("tasknewtplhis", "=", 751L).toArray(), null, -1).get(0);
        assertEquals(404L, saved.getLong("period.id"));
        assertEquals("3", saved.getString("tasknewmethod"));
        run("select 1001 1002");
        // Abandon asks first and changes nothing until Yes. Afterwards only 1002 reaches status 9,
        // and 1001 counts as the failed one of the two.
        assertTrue(run("op abandon").contains("确定废弃所选核算任务吗"));
        assertEquals("1", task(1002).getString("taskstatus"));
        shown = run("answer Yes");
        assertTrue(shown.contains("abandon: 1 of 2 succeeded"), shown);
        assertEquals("9", task(1002).getString("taskstatus"));
        assertFalse("9".equals(task(1001).getString("taskstatus")));
    }
}
