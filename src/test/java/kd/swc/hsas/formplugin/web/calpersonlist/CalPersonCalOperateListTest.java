/*
 * Runs calculate, cancel calculation and view engine result on the calculation person list of task
 * 1001, which setUp opens from examples/calpersonlist.json. run() feeds several commands and
 * returns only the last transcript. status() reads a person's calstatus from Store.get().
 * unlocked() probes the task lock, so a test can show that an operation left task 1001 free.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;

/**
 * 核算名单：计算、撤销计算、查看薪酬引擎结果，经替身宿主从打开名单起执行。
 */
class CalPersonCalOperateListTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/calpersonlist.json")));
        runner.exec("open hsas_calpersonlist payrolltaskdataid=1001L");
    }

    private String run(String... lines) {
        // Earlier transcripts are overwritten, so only the final command's output reaches the
        // assertion.
        String shown = "";
        for (String line : lines) {
            shown = runner.exec(line);
        }
        return shown;
    }

    private String status(long calPersonId) {
        return Store.get().find("hsas_calperson", calPersonId).getString("calstatus");
    }

    private boolean unlocked() {
        // A null result from tryLock counts as free, and release runs under the same owner "probe"
        // either way.
        boolean free = PayrollTaskHelper.tryLock("hsas_calpayrolltask", "1001", "probe") == null;
        PayrollTaskHelper.release("hsas_calpayrolltask", "1001", "probe");
        return free;
    }

    @Test
    void calculationOpensTheModeDialogWithStateCountsAndStopsAtTheLicenceCheck() {
        String shown = run("select 2001 2003 2004", "click cal");
        assertTrue(shown.contains("opened: hsas_calmodeconfirm") && shown.contains("partialcaledstate {visible=false}")
            && !shown.contains("errorstate {visible=false}"), shown);
        // Confirming stops at the licence check: person 2001 keeps status "3" and no calculation
        // record is written.
        assertTrue(run("op confirm").contains("error: 没有有效的薪资核算许可证书，不能计算。"));
        assertEquals("3", status(2001L));
        assertTrue(Store.get().query("hsas_calrecord", new QFilter[0], null, -1).isEmpty());
        run("close");
        assertTrue(unlocked());
        // 未选人员：全部人员中有已审核的，计算确认打开前先校验许可证书
        shown = run("select", "click cal");
        // With nothing selected, the licence error is shown on the list itself and no dialog
        // opens.
        assertTrue(shown.contains("[hsas_calpersonlist] error: 没有有效的薪资核算许可证书，不能计算。") && !shown.contains("opened:"), shown);
        assertTrue(unlocked());
    }

    @Test
    void cancelCalculationRollsBackTheCalculatedPersons() {
        String shown = run("select 2001 2002", "click cancelcal");
        // The summary covers the two selected records, which belong to one person and one file and
        // cover four items.
        assertTrue(shown.contains("opened: hsas_calconfirm") && shown.contains("本次计算回滚共选中2条核算记录")
            && shown.contains("涉及1个核算人员，1个薪资档案，4个薪酬项目。"), shown);
        run("click btncancelcal");
        // Person 2001 returns to "1", 2002 keeps "10", and calculation table 3001 is deleted.
        assertEquals("1", status(2001L));
        assertEquals("10", status(2002L));
        assertNull(Store.get().find("hsas_caltable", 3001L));
        assertTrue(unlocked());
    }

    @Test
    void viewCalResultOpensTheEngineResultWhoseProrationAndRetroPagesListTheTask() throws Exception {
        // The runner from setUp is replaced by one loaded from the proration fixture, so the list
        // is reopened here.
        runner = new Runner(Files.readString(Paths.get("examples/prorationresult.json")));
        assertTrue(run("open hsas_calpersonlist payrolltaskdataid=1001L", "click viewcalresult").contains("opened: hsas_calresultdetail"));
        String shown = run("click btnviewproration");
        assertTrue(shown.contains("\"分段结果\"") && shown.contains("rows: 4 filters [caltask.id = 1001 and (isproration = true)")
            && shown.contains("itemname=基本工资, prorationindex=2, datatype=金额, resultvalue=4800.00"), shown);
        shown = run("close", "click btnviewretro");
        // The retro list filters on the main task, unlike the proration list, which filters on the
        // task itself.
        assertTrue(shown.contains("\"回溯明细结果\"") && shown.contains("rows: 3 filters [caltask.maintask.id = 1001]"), shown);
    }
}
