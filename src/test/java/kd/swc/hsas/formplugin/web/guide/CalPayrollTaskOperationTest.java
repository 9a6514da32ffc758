/*
 * Runs batch operations on payroll tasks from the task list hsas_caltasklist, against
 * examples/caltaskop.json. Delete and abandon open a confirm page, then a progress board that the
 * tick command advances, then a result page. Calculation and cancel calculation use their own
 * confirm forms. Tests check the store after each step, and use unlocked to probe
 * PayrollTaskHelper locks, so that no task stays locked once a page closes or an operation ends.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.constants.CalConstants;

/**
 * 核算任务批量操作：删除、废弃（确认、进度、结果页）、从列表计算与撤销计算，经替身宿主从打开表单起执行。
 */
class CalPayrollTaskOperationTest {
    private static final String TASK = "hsas_calpayrolltask";

    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/caltaskop.json")));
    }

    /**
     * Runs the commands in order and returns the output of the last one only.
     */
    private String run(String... lines) {
        String shown = "";
        for (String line : lines) {
            shown = runner.exec(line);
        }
        return shown;
    }

    private String status(String entity, long id) {
        DynamicObject data = Store.get().find(entity, id);
        // Gives null for a missing record, so deletions can be asserted. Tasks report taskstatus,
        // other entities calstatus.
        return data == null ? null : data.getString(TASK.equals(entity) ? "taskstatus" : "calstatus");
    }

    /** 任务上没有别的操作的锁。 */
    private boolean unlocked(long taskId) {
        // tryLock gives null when it gets the lock, which is then released at once so the probe
        // leaves none behind.
        boolean free = PayrollTaskHelper.tryLock(TASK, String.valueOf(taskId), "probe") == null;
        PayrollTaskHelper.release(TASK, String.valueOf(taskId), "probe");
        return free;
    }

    @Test
    void deleteConfirmsValidTasksThenDeletesWithProgressAndResult() {
        run("open hsas_caltasklist");
        assertTrue(run("op donothing_delete").contains("请选择要执行的数据。"));
        // Among tasks 2001, 2002 and 2003, the confirm lists only those that can be deleted; the
        // 11月第1次 task is left out.
        String shown = run("select 2001 2002 2003", "op donothing_delete");
        assertTrue(shown.contains("opened: hsas_delcaltaskconfirm \"删除确认\""), shown);
        assertTrue(shown.contains("calpayrolltaskname=华东月薪组2026年10月第2次") && !shown.contains("11月第1次"), shown);
        // Nothing is deleted before the confirm.
        assertNotNull(Store.get().find(TASK, 2001L));
        shown = run("op donothing_ok");
        // Confirming deletes the two valid tasks and their persons, and the progress board shows a
        // count of 2.
        assertTrue(shown.contains("opened: hsas_payrolltaskprocess \"薪资核算删除看板\"") && shown.contains("payrolltaskcount {text=2}"), shown);
        assertNull(Store.get().find(TASK, 2001L));
        assertNull(Store.get().find(TASK, 2002L));
        assertNull(Store.get().find("hsas_calperson", 6001L));
        // Task 2003 was not deletable and keeps status 4.
        assertEquals("4", status(TASK, 2003L));
        // tick advances the progress board to the result page, which renders the count inside
        // HTML.
        shown = run("tick");
        assertTrue(shown.contains("opened: hsas_caloperationresult"), shown);
        assertTrue(shown.contains("任务删除成功 <span style='font-size:14px;color:#276FF5'>2 </span> 个"), shown);
        // The result page reads approval bill numbers from its parent's page cache, so one is put
        // there to open.
        runner.current().getParentView().getPageCache().put("approveBillNoList", "[\"SP-0001\"]");
        shown = run("op donothing_showapproval");
        assertTrue(shown.contains("opened: bos_list") && shown.contains("returned from hsas_caloperationresult"), shown);
        // Back on the list, 4 rows remain.
        assertTrue(run("close").contains("rows: 4"));
        // Locks are released both for the deleted task and for the task that was skipped.
        assertTrue(unlocked(2001L) && unlocked(2003L));
    }

    @Test
    void abandonSkipsAbandonedTaskAndClosingWithoutConfirmReleasesLocks() {
        run("open hsas_caltasklist", "select 2004 2006");
        String shown = run("op donothing_abandon");
        // The abandoned task 2004 is left out, while 2006 is listed and stays locked while the
        // confirm is open.
        assertTrue(shown.contains("\"废弃确认\"") && shown.contains("12月第2次") && !shown.contains("09月第1次"), shown);
        assertTrue(!unlocked(2006L));
        run("close");
        // Closing the confirm without OK releases the lock and leaves status 1.
        assertTrue(unlocked(2006L));
        assertEquals("1", status(TASK, 2006L));
        run("op donothing_abandon", "op donothing_ok", "tick");
        // Confirming and ticking sets task 2006 to status 9.
        assertEquals("9", status(TASK, 2006L));
    }

    @Test
    void onlyInvalidTasksShowTheirReasonsWithoutConfirmButton() {
        // Holding a calculation lock on 2001 makes it invalid for delete, just as 2003 is.
        PayrollTaskHelper.tryLock(TASK, "2001", "donothing_cal");
        run("open hsas_caltasklist", "select 2001 2003");
        String shown = run("op donothing_delete");
        assertTrue(shown.contains("当前可删除任务数量为0，无法进行删除。"), shown);
        // With no valid task, the confirm hides its close and OK buttons and only lists the
        // reasons.
        assertTrue(shown.contains("control close {visible=false}") && shown.contains("control btnok {visible=false}"), shown);
        assertTrue(shown.contains("calpayrolltaskname=华东月薪组2026年11月第1次"), shown);
        run("close");
        assertNotNull(Store.get().find(TASK, 2001L));
    }

    @Test
    void taskDeletedSinceTheListLoadedKeepsItsNameInTheConfirm() {
        run("open hsas_caltasklist", "select 2001");
        // The task is deleted from the store after the list loaded.
        Store.get().delete(TASK, 2001L);
        String shown = run("op donothing_delete");
        // The confirm still shows the name the list had.
        assertTrue(shown.contains("calpayrolltaskname=华东月薪组2026年10月第1次"), shown);
    }

    @Test
    void calculationFromTheListListsEligiblePersonsAndStopsAtTheLicenceCheck() {
        run("open hsas_caltasklist");
        assertTrue(run("click cal").contains("请选择要执行的数据。"));
        String shown = run("select 2005 2003", "click cal");
        assertTrue(shown.contains("opened: hsas_caltaskconfirm"), shown);
        // Of task 2005's two persons, one can be calculated.
        assertTrue(shown.contains("calpayrolltaskname=华东月薪组2026年11月第1次, calpersoncount=2, canoperationcount=1, notoperationcount=1"), shown);
        shown = run("op startcal");
        // The licence check refuses the calculation, so the person keeps status 1 and no
        // calculation record (optype 1) is written.
        assertTrue(shown.contains("没有有效的薪资核算许可证书，不能计算。"), shown);
        assertEquals("1", status("hsas_calperson", 6005L));
        assertTrue(Store.get().query("hsas_calrecord", new QFilter("optype", "=", "1").toArray(), null, -1).isEmpty());
        run("set uncalstate 0", "set partialcaledstate 0", "set errorstate 0", "set caledstate 0");
        // Clearing all four calculation status options is refused.
        assertTrue(run("op confirm").contains("请选择至少一种核算状态的核算记录执行计算操作。"));
        // The task stays locked while the confirm is open and is released on close.
        assertTrue(!unlocked(2005L));
        run("close");
        assertTrue(unlocked(2005L) && unlocked(2003L));
    }

    @Test
    void calculationAboveTheSynchronousCheckWaitsAndShowsTheBackgroundLicenceRefusal() {
        JSONObject person = JSON.parseObject("{\"caltask\": 2002, \"salaryfile\": 801, \"calstatus\": \"1\", \"calmainid\": 0}");
        JSONObject data = new JSONObject();
        // nCopies repeats one JSONObject, and the store seeds a person row for each copy. Together
        // with the existing person of task 2002, this puts the count above the synchronous check.
        data.put("hsas_calperson", new JSONArray(new ArrayList<>(Collections.nCopies(CalConstants.SYN_CHECK_CERT_MAX_KEY - 1, person))));
        Store.get().seed(data);
        run("open hsas_caltasklist", "select 2002");
        assertTrue(run("click cal").contains("canoperationcount=10001"));
        String shown = run("op startcal");
        // Above that limit the check runs in the background behind a wait page, so no error shows
        // yet.
        assertTrue(shown.contains("opened: hsas_calcheckwait") && !shown.contains("error:"), shown);
        shown = run("tick");
        // tick ends the wait and reports the licence refusal on the list, and the task lock is
        // released.
        assertTrue(shown.contains("[hsas_caltasklist] error: 没有有效的薪资核算许可证书，不能计算。"), shown);
        assertEquals("1", status("hsas_calperson", 6001L));
        assertTrue(unlocked(2002L));
    }

    @Test
    void cancelCalculationFromTheListRollsBackCalculatedPersons() {
        run("open hsas_caltasklist", "select 2003");
        String shown = run("click cancelcal");
        // Task 2003 has one calculated person, so cancelcal is offered.
        assertTrue(shown.contains("canoperationcount=1") && shown.contains("control cancelcal {visible=true}"), shown);
        shown = run("op donothing_cancelcal");
        assertTrue(shown.contains("returned from hsas_cancelcaltaskconfirm") && shown.contains("calCount=1, calTaskId=2003"), shown);
        // Cancelling resets the calculated person 6003 to status 1, removes its calculation table
        // row and writes one optype 2 record; person 6004 keeps status 10.
        assertEquals("1", status("hsas_calperson", 6003L));
        assertEquals("10", status("hsas_calperson", 6004L));
        assertNull(Store.get().find("hsas_caltable", 7001L));
        assertEquals(1, Store.get().query("hsas_calrecord", new QFilter("optype", "=", "2").toArray(), null, -1).size());
        assertTrue(unlocked(2003L));
    }

    @Test
    void personListOperationRefusesDisusedTask() throws Exception {
        // Uses its own example store for the person list.
        runner = new Runner(Files.readString(Paths.get("examples/calpersonlist.json")));
        run("open hsas_calpersonlist payrolltaskdataid=1001L", "select 2001");
        DynamicObject task = Store.get().find(TASK, 1001L);
        // Setting taskstatus 9 on task 1001 makes the person list refuse audit as a disused task.
        task.set("taskstatus", "9");
        Store.get().put(TASK, task);
        assertTrue(run("click audit").contains("当前核算任务已废弃，无法进行审核操作。"));
        Store.get().delete(TASK, 1001L);
        // Once the task record is gone, the message asks the user to reopen the person list.
        assertTrue(run("click audit").contains("当前核算任务已删除，请重新进入核算名单。"));
    }
}
