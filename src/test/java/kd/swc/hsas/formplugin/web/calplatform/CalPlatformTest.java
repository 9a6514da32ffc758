/*
 * Runs the payroll platform's task card and salary result card through Runner, opening each form
 * with a command and reading field state and shown text. The CARD prefix opens the task card with
 * three followed status keys, and each test adds its own task id to it. Clicks open other forms
 * that become the current view, so tests focus the card again before the next click. lastView
 * finds forms opened by earlier clicks.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * 算薪平台：任务卡片（状态进度、跳转、进入向导）与薪资结果卡片（本期、上期、去年同期），经替身宿主从打开表单起执行。
 */
class CalPlatformTest {
    /**
     * The task id is appended in the Java literal form, for example CARD + "1L".
     */
    private static final String CARD = "open hsas_caltaskcard followstatus=str:[\"calstatus-1\",\"calstatus-3\",\"calstatus-12\"] taskId=";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/calplatform.json")));
    }

    /** 最后打开的该表单的视图。 */
    private static FormView lastView(String formId) {
        FormView found = null;
        for (FormView v : Host.views()) {
            if (formId.equals(v.getFormShowParameter().getFormId())) {
                found = v;
            }
        }
        return found;
    }

    @Test
    void cardShowsTaskAndStatusProgressOfPermittedPersons() {
        String shown = runner.exec(CARD + "1L");
        FormView card = runner.current();
        assertEquals("2026年3月月薪", card.getState("caltaskname", "text"));
        assertEquals("2", card.getState("calpersoncount", "text"));
        assertEquals("已计算", card.getState("taskstatus", "text"));
        assertEquals("常规", card.getState("tasktype", "text"));
        String panel = String.valueOf(card.getState("statusap", "metadata"));
        // Each followed status gets a name label plus a percent label and a count label, and the
        // percent label's key is the status key prefixed with labelap_percent.
        assertTrue(panel.contains("name=未计算 :") && panel.contains("name=审批通过 :"), panel);
        // With a person count of 2, 50% matches one of the two persons in calstatus-1.
        assertTrue(panel.contains("key=labelap_percentcalstatus-1, type=LabelAp, name=50%"), panel);
        // A status with count 0 is not clickable.
        assertTrue(panel.contains("key=calstatus-12, type=LabelAp, name=0, clickable=false"), panel);
        assertTrue(shown.contains("#1BA854"), shown);
    }

    @Test
    void cardClicksOpenPersonListTaskSceneAndWizard() {
        runner.exec(CARD + "1L");
        assertTrue(runner.exec("click calstatus-3").contains("opened: hsas_calpersonlist"));
        // The clicked status key is passed to the person list as its statusFilter.
        assertEquals("calstatus-3", lastView("hsas_calpersonlist").getFormShowParameter().getCustomParam("statusFilter"));
        runner.exec("focus hsas_caltaskcard");
        runner.exec("click caltaskname");
        BillShowParameter task = (BillShowParameter) lastView("hsas_calpayrolltask").getFormShowParameter();
        assertEquals(1L, task.getPkId());
        runner.exec("focus hsas_caltaskcard");
        runner.exec("click payrollscene");
        assertEquals(490L, ((BillShowParameter) lastView("hsas_payrollscene").getFormShowParameter()).getPkId());
        runner.exec("focus hsas_caltaskcard");
        String shown = runner.exec("click calstep");
        assertTrue(shown.contains("opened: hsas_calstep \"算发薪向导 - 2026年3月月薪\""), shown);
        // The wizard's row filters are the task id twice plus the org 100 restriction.
        assertTrue(shown.contains("rows: 2 filters [caltask.id = 1, caltask.id = 1, salaryfile.org = 100]"), shown);
    }

    @Test
    void cardRefusesWizardAndReportsMissingTask() {
        runner.exec(CARD + "3L");
        assertTrue(runner.exec("click calstep").contains("算发薪向导方案不为“已审核”，无法进入向导。"));
        Store.get().delete("perm_userperm", 3001L);
        // After the grant is removed, the permission message replaces the plan-status message, so
        // the permission is checked before the plan status.
        assertTrue(runner.exec("click calstep").contains("您没有“薪资核算任务”的“进入向导”权限。"));
        runner.exec(CARD + "4L");
        assertEquals(Boolean.FALSE, runner.current().getState("calstep", "visible"));
        assertEquals("追加", runner.current().getState("tasktype", "text"));
        // Task 4 hides the wizard button and shows its type and approval text.
        assertEquals("已审批通过", runner.current().getState("time", "text"));
        Store.get().delete("hsas_calpayrolltask", 4L);
        // Refreshing after the task row is deleted reports a missing task.
        assertTrue(runner.exec("click refresh").contains("当前任务不存在，或已被删除。"));
    }

    @Test
    void salaryResultComparesWithPreviousPeriodAndLastYear() {
        runner.exec("open hsas_salaryresultcard pkId=5101");
        FormView card = runner.current();
        assertEquals("21,000.00", card.getState("currenttotalsalary", "text"));
        assertEquals("17,400.00", card.getState("currentnetsalary", "text"));
        assertEquals("20,000.00", card.getState("pretotalsalary", "text"));
        // Growth rates come from current and compare values; for example (21000 − 12000) / 12000
        // gives 75.00% for total pay against last year.
        assertEquals("5.45%", card.getState("prenetgrowthrate", "text"));
        assertEquals("12,000.00", card.getState("lastyeartotalsalary", "text"));
        assertEquals("75.00%", card.getState("lastyeartotalgrowthrate", "text"));
        assertEquals("93.33%", card.getState("lastyearnetgrowthrate", "text"));
        assertEquals(Boolean.TRUE, card.getState("totalsalarycurrency", "visible"));
        // The currency label is visible for total pay but hidden for net pay.
        assertEquals(Boolean.FALSE, card.getState("netsalarycurrency", "visible"));
    }

    @Test
    void weeklyPeriodSkipsLastYearAndMissingPeriodHidesPanel() {
        runner.exec("open hsas_salaryresultcard pkId=5102");
        // The weekly period has no last-year value, shown as "--", and a zero total is formatted
        // as 0.00.
        assertEquals("--", runner.current().getState("lastyeartotalsalary", "text"));
        assertEquals("0.00", runner.current().getState("currenttotalsalary", "text"));
        runner.exec("open hsas_salaryresultcard pkId=5103");
        assertEquals(Boolean.FALSE, runner.current().getState("flexpanelapcheck", "visible"));
    }
}
