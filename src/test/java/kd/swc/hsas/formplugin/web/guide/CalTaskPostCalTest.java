/*
 * Exercises the post-calculation actions on the task list: audit, approve and disapprove, approval
 * bills, pay details and salary slips. It clicks toolbar buttons through a Runner that setUp
 * builds from a fixture and opens on the task list. Tests put persons and tasks into the states
 * they need by writing to Store directly, through helpers such as audited and
 * listenedDataChangedAfterCalculation. They then assert the status codes of persons, tasks and pay
 * details. Actions that open a progress board or a result page are unwound with backToList before
 * the next click. The extension point one test registers is cleared after every test, so it cannot
 * reject tasks in the others.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 核算任务列表上的核算后操作（审核、审批、生成审批单、发放明细、工资条），经替身宿主从打开列表起执行。
 */
class CalTaskPostCalTest {
    /**
     * Key under which the approve-bill pre-validation extension is registered by one test and
     * cleared in tearDown.
     */
    private static final String EXT_POINT = "kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService#doPreValidate";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/postcal.json")));
        runner.exec("open hsas_caltasklist");
    }

    @AfterEach
    void tearDown() {
        HRPlugInProxyFactory.clear(EXT_POINT);
    }

    /** 关掉进度看板及随后打开的操作结果页，回到任务列表。 */
    private void backToList() {
        // Closes one form at a time until the task list is back on top, however many pages the
        // last action stacked.
        while (!"hsas_caltasklist".equals(runner.current().getMeta().id)) {
            runner.exec("close");
        }
    }

    private String status(long calPersonId) {
        return Store.get().find("hsas_calperson", calPersonId).getString("calstatus");
    }

    /** 人员 501 的薪资档案在其上次计算后调整过监听数据。 */
    private void listenedDataChangedAfterCalculation() {
        // Seeds a watched-data change for salary file 301 dated after the calculation time given
        // to person 501 below, so the change falls after the last calculation.
        Store.get().seed(JSON.parseObject("{\"hsas_retrowatchchange\": [{\"id\": 7001, \"salaryfile\": 301, \"changetime\": \"2024-05-25\"}]}"));
        DynamicObject person = Store.get().find("hsas_calperson", 501L);
        person.set("caltime", Store.toDate("2024-05-20"));
        Store.get().put("hsas_calperson", person);
    }

    private void audited() {
        // Gives persons 501 and 502 calstatus 10, the value audit produces in
        // auditApproveAndConfirmedDisapprove, then selects task 1001 so the next click acts on it.
        for (long id : new long[]{501L, 502L}) {
            DynamicObject person = Store.get().find("hsas_calperson", id);
            person.set("calstatus", "10");
            Store.get().put("hsas_calperson", person);
        }
        runner.exec("select 1001");
    }

    @Test
    void auditApproveAndConfirmedDisapprove() {
        // With nothing selected, audit stops before any board opens.
        assertTrue(runner.exec("click audit").contains("请选择要执行的数据。"));
        runner.exec("select 1001");
        assertTrue(runner.exec("click audit").contains("opened: hsas_payrolltaskprocess \"薪资核算审核看板\""));
        backToList();
        // Audit moves person 501 to 10 and task 1001 to 5.
        assertEquals("10", status(501L));
        assertEquals("5", Store.get().find("hsas_calpayrolltask", 1001L).getString("taskstatus"));
        runner.exec("click approve");
        backToList();
        // Approve then moves person 502 to 12.
        assertEquals("12", status(502L));
        // 有已解薪的代发数据：先确认，取消时不反审批
        assertTrue(runner.exec("click disapprove").contains("confirm (OKCancel): 反审批时"));
        runner.exec("answer Cancel");
        assertEquals("12", status(502L));
        runner.exec("click disapprove");
        // Yes returns 502 to 10 and abandons pay detail 9101.
        runner.exec("answer Yes");
        assertEquals("10", status(502L));
        assertEquals(Boolean.TRUE, Store.get().find("hsas_paydetail", 9101L).get("isabandon"));
    }

    @Test
    void auditShowsOnlyTheRetroPromptWhenListenedDataChanged() {
        listenedDataChangedAfterCalculation();
        runner.exec("select 1001");
        String shown = runner.exec("click audit");
        // With the watched data changed, audit shows only the retro prompt and not the unaudit
        // text. Answering Yes audits 501 and records exactly one retro event.
        assertTrue(shown.contains("调整过监听数据") && !shown.contains("反审核时"), shown);
        runner.exec("answer Yes");
        assertEquals("10", status(501L));
        assertEquals(1, Store.get().query("hsas_retroevent", null, null, -1).size());
    }

    @Test
    void retroPromptWaitsForTheAnswerWhenOtherSelectedTasksSkipTheCheck() {
        listenedDataChangedAfterCalculation();
        // 1002 为历史数据导入任务（不检测回溯），最后选的 1003 正被其他用户导入结果覆盖数据
        DynamicObject task = Store.get().find("hsas_calpayrolltask", 1002L);
        task.set("tasktype", "2");
        Store.get().put("hsas_calpayrolltask", task);
        SWCAppCache.get("hsas_resultcover_import").put("importing_1003", new HashMap<>(Map.of("userId", "2")));
        // With three tasks selected, the retro prompt raised for 1001 must hold back the whole
        // audit until it is answered.
        runner.exec("select 1001 1002 1003");
        String shown = runner.exec("click audit");
        // No board opens, and 501 is still at status 3 before the answer.
        assertTrue(shown.contains("调整过监听数据") && !shown.contains("hsas_payrolltaskprocess"), shown);
        assertEquals("3", status(501L));
        runner.exec("answer Yes");
        assertEquals("10", status(501L));
        assertEquals(1, Store.get().query("hsas_retroevent", null, null, -1).size());
    }

    @Test
    void createApproveBillFromCheckPageThenShowIt() {
        audited();
        String shown = runner.exec("click createapprove");
        assertTrue(shown.contains("opened: hsas_calviewapprovebill (Modal)"), shown);
        // The modal returns template 51 with isAll true, and the list turns this into one bill.
        runner.exec("return {\"approveBillTplId\": 51, \"isAll\": true}");
        List<DynamicObject> bills = Store.get().query("hsas_approvebill", null, null, -1);
        assertEquals(1, bills.size());
        // The bill carries two entries, template history 5101 and lockstatus 1. Person 501 moves
        // to 14 and the task to 6.
        assertEquals(2, bills.get(0).getDynamicObjectCollection("calentryentity").size());
        assertEquals(5101L, bills.get(0).getLong("approvebilltplhis.id"));
        assertEquals("1", bills.get(0).getString("lockstatus"));
        assertEquals("14", status(501L));
        assertEquals("6", Store.get().find("hsas_calpayrolltask", 1001L).getString("taskstatus"));
        backToList();
        // A bill for task 1003 is seeded so the detail list must filter by the selected task and
        // leave that bill out.
        Store.get().seed(JSON.parseObject("{\"hsas_approvebill\": [{\"id\": 8803, \"billno\": \"SPD-OTHER\", \"caltask\": 1003}]}"));
        shown = runner.exec("click showapprovedetail");
        assertTrue(shown.contains("opened: bos_list") && shown.contains("rows: 1 ") && !shown.contains("SPD-OTHER"), shown);
        // The approval-bill list receives the selected task's number through defaultTaskNumbers.
        assertEquals(List.of("T2405"), runner.current().getFormShowParameter().getCustomParam("defaultTaskNumbers"));
        // 审批单列表的超链接插件校验权限后打开单据
        String opened = runner.exec("link billno 0");
        assertTrue(opened.contains("opened: hsas_approvebill \"薪资审批单 - " + bills.get(0).getString("billno")), opened);
    }

    @Test
    void approveBillExtensionCanRejectTasks() {
        audited();
        // The registered extension fails task 1001, so no modal opens, the list stays current and
        // no bill is saved.
        HRPlugInProxyFactory.register(EXT_POINT, new ICreateApproveBillExtService() {
            @Override
            public void doPreValidate(kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEvent event) {
                event.getValidateResult().put(1001L, "T2405：扩展校验不通过。");
            }
        });
        runner.exec("click createapprove");
        assertEquals("hsas_caltasklist", runner.current().getMeta().id);
        assertEquals(0, Store.get().query("hsas_approvebill", null, null, -1).size());
    }

    @Test
    void payDetailsCreatedFromPayOutItemsThenDeletedAndViewed() {
        audited();
        // Pay details are built from the pay-out items. Person 501's amount, at two decimal
        // places, is 7650.50, and its paystatus becomes 1.
        runner.exec("click createpay");
        backToList();
        List<DynamicObject> details = Store.get().query("hsas_paydetail", new kd.bos.orm.query.QFilter("calpersonid", "=", 501L).toArray(), null, -1);
        assertEquals("7650.50", details.get(0).getBigDecimal("payamount").setScale(2).toPlainString());
        assertEquals("1", Store.get().find("hsas_calperson", 501L).getString("paystatus"));
        // Marking 9101 as abandoned hides it from the view, which leaves two rows.
        DynamicObject abandoned = Store.get().find("hsas_paydetail", 9101L);
        abandoned.set("isabandon", true);
        Store.get().put("hsas_paydetail", abandoned);
        String shown = runner.exec("click viewpaydetail");
        assertTrue(shown.contains("opened: bos_list") && shown.contains("rows: 2 ") && !shown.contains("PD-OLD"), shown);
        assertEquals("2024-05-31", runner.current().getFormShowParameter().getCustomParam("endDate"));
        backToList();
        // Deleting the details leaves a single record and returns 502's paystatus to 0.
        runner.exec("click deldetail");
        backToList();
        assertEquals(1, Store.get().query("hsas_paydetail", null, null, -1).size());
        assertEquals("0", Store.get().find("hsas_calperson", 502L).getString("paystatus"));
    }

    @Test
    void unauditDeletesUnpaidPayDetailsAndAbandonsReleasedOnes() {
        // Seeds a permission row on the task entity before unaudit is clicked.
        Store.get().seed(JSON.parseObject("{\"perm_userperm\": [{\"user\": 1, \"entity\": \"hsas_calpayrolltask\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]}"));
        audited();
        runner.exec("click createpay");
        backToList();
        // 已发放的记录同样反审核
        DynamicObject paid = Store.get().find("hsas_calperson", 501L);
        paid.set("paystatus", "4");
        Store.get().put("hsas_calperson", paid);
        // Unaudit asks first. After Yes, 501 is back at 3, unreleased details are deleted down to
        // one record, and released detail 9101 is abandoned.
        assertTrue(runner.exec("click unaudit").contains("反审核时，会删除生成的发放明细"));
        runner.exec("answer Yes");
        assertEquals("3", status(501L));
        assertEquals("0", Store.get().find("hsas_calperson", 502L).getString("paystatus"));
        assertEquals(1, Store.get().query("hsas_paydetail", null, null, -1).size());
        assertEquals(Boolean.TRUE, Store.get().find("hsas_paydetail", 9101L).get("isabandon"));
    }

    @Test
    void salarySlipsReleasedAndRecovered() {
        audited();
        // OK in the release modal publishes two slips and sets 501's salarystatus to 3. Recovery
        // answered with isOk moves it to 5.
        String shown = runner.exec("click createsalary");
        assertTrue(shown.contains("opened: hsas_salaryslippay (Modal)"), shown);
        assertTrue(runner.exec("click btnok").contains("后台已开始进行发布工资条处理"));
        assertEquals(2, Store.get().query("hsas_salaryslip", null, null, -1).size());
        assertEquals("3", Store.get().find("hsas_calperson", 501L).getString("salarystatus"));
        runner.exec("click recoversalary");
        runner.exec("return {\"isOk\": true}");
        assertEquals("5", Store.get().find("hsas_calperson", 501L).getString("salarystatus"));
        // 没有工资条安全设置时不能发布
        Store.get().delete("hsbp_salaryparam", Store.get().query("hsbp_salaryparam", null, null, 1).get(0).getPkValue());
        assertTrue(runner.exec("click createsalary").contains("请先进行工资条安全设置"));
    }

    @Test
    void partialSalarySlipReleaseGoesOnAfterConfirm() {
        // Only 501 is audited, so release first asks to confirm the partial set. Confirming with
        // isOk then opens the release modal.
        DynamicObject person = Store.get().find("hsas_calperson", 501L);
        person.set("calstatus", "10");
        Store.get().put("hsas_calperson", person);
        runner.exec("select 1001");
        assertTrue(runner.exec("click createsalary").contains("opened: hsas_paysalconfirm (Modal)"));
        assertTrue(runner.exec("return {\"isOk\": true}").contains("opened: hsas_salaryslippay (Modal)"));
    }

    @Test
    void retroTaskAndSchemeWithoutApprovalAreRejected() {
        runner.exec("select 1002");
        // Task 1002 is a retro task in the fixture, so pay-detail creation is refused for it.
        assertTrue(runner.exec("click createpay").contains("该核算任务为回溯任务，不可进行生成发放明细操作。"));
        runner.exec("select 1003");
        // Task 1003's scheme S02 has approval turned off, so approve is refused.
        assertTrue(runner.exec("click approve").contains("核算后处理方案S02中未启用薪资审批业务"));
        // 有已解薪的代发数据时反审批同样拒绝，不再确认
        Store.get().seed(JSON.parseObject("{\"hsas_paydetail\": [{\"id\": 9102, \"calperson\": 504, \"calpersonid\": 504, \"caltask\": 1003, "
                + "\"onholdstatus\": \"4\", \"agencypaybill\": 9001, \"isabandon\": false}]}"));
        String shown = runner.exec("click disapprove");
        assertTrue(shown.contains("核算后处理方案S02中未启用薪资审批业务") && !shown.contains("反审批时"), shown);
        // 历史数据导入的任务（任务类型 2）不是回溯任务
        DynamicObject task = Store.get().find("hsas_calpayrolltask", 1003L);
        task.set("tasktype", "2");
        Store.get().put("hsas_calpayrolltask", task);
        // Once 1003 is no longer treated as retro, createpay passes the retro check and fails
        // instead because the rule has no pay-out items.
        assertTrue(runner.exec("click createpay").contains("当前计算规则下无实发项目"));
    }
}
