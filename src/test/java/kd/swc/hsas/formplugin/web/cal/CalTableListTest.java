/*
 * Runs the post-calculation actions on the person list of task 1001, opened through LIST. Each
 * test checks the shown messages and, through field(), the status fields of persons 501 and 502 in
 * Store. setStatus and direct store edits put the persons into a state before the list is opened.
 * The tests cover approval bills, disapproval with its confirmation, creating, viewing and
 * deleting pay details, releasing and recovering payslips, a lock held by another operation, a
 * retro task, and the calculation confirm dialogs with the rollback permission.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 核算名单上的核算后操作（审批单、审批、发放明细、工资条）与计算确认弹窗，经替身宿主从打开表单起执行。
 */
class CalTableListTest {
    /**
     * Most tests open task 1001 through this command; retro task 1002 is opened on its own.
     */
    private static final String LIST = "open hsas_calpersonlist payrolltaskdataid=1001L";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/calpersonpost.json")));
    }

    /**
     * Reads straight from the store, so it shows saved state rather than what the list displays.
     */
    private String field(long calPersonId, String field) {
        return Store.get().find("hsas_calperson", calPersonId).getString(field);
    }

    private void setStatus(String calStatus) {
        // Both persons are written back with put so that the list opened afterwards sees the new
        // status.
        for (long id : new long[]{501L, 502L}) {
            DynamicObject person = Store.get().find("hsas_calperson", id);
            person.set("calstatus", calStatus);
            Store.get().put("hsas_calperson", person);
        }
    }

    @Test
    void approveBillForSelectionThenResultOpensBills() {
        // A bill for another task, 1003, is seeded so that the final list can be checked not to
        // show it.
        Store.get().seed(com.alibaba.fastjson.JSON.parseObject("{\"hsas_approvebill\": [{\"id\": 8803, \"billno\": \"SPD-OTHER\", \"caltask\": 1003}]}"));
        runner.exec(LIST);
        // With no selection, the button only prompts.
        assertTrue(runner.exec("click createapprove").contains("请选择要执行的数据。"));
        runner.exec("select 501 502");
        runner.exec("click createapprove");
        // Returning a template with isAll true creates the bill and opens the result; both persons
        // succeed, and 501's status becomes "14".
        String shown = runner.exec("return {\"approveBillTplId\": 51, \"isAll\": true}");
        assertTrue(shown.contains("opened: hsas_creatapproveresult (Modal)"), shown);
        assertEquals((Object) 2, runner.current().getFormShowParameter().getCustomParam("successSize"));
        assertEquals("14", field(501L, "calstatus"));
        // The new bill is found through task 1001, and its number must be the only default bill
        // number on the list that opens after the result returns ok.
        String billNo = Store.get().query("hsas_approvebill", new kd.bos.orm.query.QFilter("caltask", "=", 1001L).toArray(), null, -1).get(0).getString("billno");
        shown = runner.exec("return {\"ok\": true}");
        assertEquals(List.of(billNo), runner.current().getFormShowParameter().getCustomParam("defaultApproveBillNo"));
        assertTrue(shown.contains("rows: 1 ") && !shown.contains("SPD-OTHER"), shown);
    }

    @Test
    void disapproveAsksFirstWhenReleasedAgencyDataExists() {
        setStatus("12");
        runner.exec(LIST);
        runner.exec("select 501 502");
        // Disapprove asks first, and Cancel leaves the status at "12".
        assertTrue(runner.exec("click disapprove").contains("confirm (OKCancel): 反审批时"));
        runner.exec("answer Cancel");
        assertEquals("12", field(502L, "calstatus"));
        runner.exec("close");
        runner.exec(LIST);
        runner.exec("select 501 502");
        runner.exec("click disapprove");
        runner.exec("answer Yes");
        // Answering Yes moves the status to "10" and marks pay detail 9101 as abandoned.
        assertEquals("10", field(502L, "calstatus"));
        assertEquals(Boolean.TRUE, Store.get().find("hsas_paydetail", 9101L).get("isabandon"));
    }

    @Test
    void payDetailsCreatedViewedAndDeleted() {
        runner.exec(LIST);
        // Before any details exist, viewing reports that none were generated within permission.
        assertTrue(runner.exec("click viewpaydetail").contains("权限内记录未生成发放明细"));
        runner.exec("select 501 502");
        // Creating details opens a process page, sets 501's pay status to "1" and leaves three
        // details in the store.
        assertTrue(runner.exec("click createpay").contains("opened: hsas_payrolltaskprocess"));
        assertEquals("1", field(501L, "paystatus"));
        assertEquals(3, Store.get().query("hsas_paydetail", null, null, -1).size());
        runner.exec("close");
        runner.exec("close");
        runner.exec("close");
        // The three closes before this unwind the pages opened during creation, and the list is
        // then opened again.
        runner.exec(LIST);
        runner.exec("select 501");
        String shown = runner.exec("click viewpaydetail");
        assertTrue(shown.contains("opened: bos_list") && shown.contains("rows: 1 ") && shown.contains("PD501"), shown);
        // The detail list receives the task number T2405 as a default filter.
        assertEquals(List.of("T2405"), runner.current().getFormShowParameter().getCustomParam("defaultTaskNumbers"));
        runner.exec("close");
        runner.exec("close");
        runner.exec(LIST);
        runner.exec("select 501 502");
        runner.exec("click deldetail");
        // Deleting sets the pay status back to "0" and leaves one detail.
        assertEquals("0", field(502L, "paystatus"));
        assertEquals(1, Store.get().query("hsas_paydetail", null, null, -1).size());
    }

    @Test
    void salarySlipsReleasedThenSingleRecoverChecksStatus() {
        runner.exec(LIST);
        runner.exec("select 501 502");
        assertTrue(runner.exec("click createsalary").contains("opened: hsas_salaryslippay (Modal)"));
        // Confirming the release dialog starts a background release and sets 502's slip status to
        // "3".
        assertTrue(runner.exec("click btnok").contains("后台已开始进行发布工资条处理"));
        assertEquals("3", field(502L, "salarystatus"));
        runner.exec("close");
        runner.exec(LIST);
        runner.exec("select 501");
        assertTrue(runner.exec("click recoversalary").contains("后台已开始进行工资条回收处理"));
        // Recovering 501 sets its slip status to "5".
        assertEquals("5", field(501L, "salarystatus"));
        runner.exec("close");
        runner.exec(LIST);
        runner.exec("select 501");
        // A second recovery of 501 is refused, and the message names file F0001.
        assertTrue(runner.exec("click recoversalary").contains("档案编号为F0001的核算记录发布的工资条已回收，无需再次回收。"));
    }

    @Test
    void partialSalarySlipReleaseGoesOnAfterConfirm() {
        DynamicObject person = Store.get().find("hsas_calperson", 502L);
        // With 502 at status "1", the release first opens a partial confirm dialog, and returning
        // isOk true carries on to the release dialog.
        person.set("calstatus", "1");
        Store.get().put("hsas_calperson", person);
        runner.exec(LIST);
        runner.exec("select 501 502");
        assertTrue(runner.exec("click createsalary").contains("opened: hsas_paysalconfirm (Modal)"));
        assertTrue(runner.exec("return {\"isOk\": true}").contains("opened: hsas_salaryslippay (Modal)"));
    }

    @Test
    void taskLockedByAnotherOperationNamesThatOperation() {
        // The task lock is taken as the abandon operation before the list opens, so audit is
        // refused and the tip names that operation.
        kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.tryLock("hsas_calpayrolltask", "1001", "donothing_abandon");
        runner.exec(LIST);
        runner.exec("select 501");
        String shown = runner.exec("click audit");
        assertTrue(shown.contains("tip: 编码为T2405的核算任务：正在废弃中，无法审核。"), shown);
    }

    @Test
    void retroTaskIsRejected() {
        runner.exec("open hsas_calpersonlist payrolltaskdataid=1002L");
        runner.exec("select 503");
        // Creating pay details is refused for retro task 1002.
        assertTrue(runner.exec("click createpay").contains("该核算任务为回溯任务，不可进行生成发放明细操作。"));
    }

    @Test
    void calculationConfirmDialogsAndRollbackPermission() {
        runner.exec("open bos_portal");
        // With taskType 1, uncalstate is "0" and both it and flexpanelap3 are hidden.
        runner.exec("open hsas_calmodeconfirm taskType=1 parent=current");
        assertEquals("0", runner.current().getModel().getValue("uncalstate"));
        assertEquals(Boolean.FALSE, runner.current().getState("uncalstate", "visible"));
        assertEquals(Boolean.FALSE, runner.current().getState("flexpanelap3", "visible"));
        runner.exec("close");
        runner.exec("open hsas_calconfirm parent=current");
        // Opened without counts, the confirm dialog still describes ten selected records.
        assertTrue(runner.current().getState("description", "content").toString().contains("共选中10条核算记录，其中3条"));
        runner.exec("close");
        String cancel = "open hsas_calconfirm isCancel=true personCount=2 salaryFileCount=2 salaryItemCount=int:25 cancelCalCount=2 failCount=1 parent=current";
        runner.exec(cancel);
        assertTrue(runner.current().getState("description", "content").toString().contains("本次计算回滚共选中3条核算记录"));
        // The rollback button returns result=success to the parent while the user holds the
        // permission.
        assertTrue(runner.exec("click btncancelcal").contains("returned from hsas_calconfirm: {result=success}"));
        // Removing every user permission row for this permission item makes the same rollback
        // click be refused.
        Store.get().query("perm_userperm", new kd.bos.orm.query.QFilter("permitem", "=", "21DOBGWY42LE").toArray(), null, -1)
                .forEach(row -> Store.get().delete("perm_userperm", row.getPkValue()));
        runner.exec(cancel);
        assertTrue(runner.exec("click btncancelcal").contains("无“核算名单”的“计算回滚”权限"));
    }
}
