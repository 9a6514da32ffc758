/*
 * Drives the agency-pay bill list and edit forms through a scripted Runner built from a JSON file,
 * then checks the text each command prints and the records kept in Store. setUp builds a new
 * Runner before every test, so the commands inside one test run in order against whatever state
 * the earlier commands left. The list test covers the org filter, hidden controls, the
 * payroll-group column filter and the confirm-before-jump dialog. The edit test creates a bill
 * from pay details, adds and deletes entries, submits it, and checks each pay detail's link back
 * to the bill.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.list.AbstractListView;

/**
 * 代发单列表与编辑：组织权限、隐藏控件、核算组过滤、新增跳转；金额格式、概况面板、添加与删除分录、提交并回写发放明细，经替身宿主执行。
 */
class AgencyPayBillTest {
    /**
     * exec sends one command and returns what the host printed, and current() is the form in
     * focus, so assertions read whichever view the last command left on top.
     */
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/agencypay.json")));
    }

    @Test
    void listLimitsOrgsHidesControlsAndJumpsToPayDetails() {
        // hiddenList is passed as a string holding a JSON array, and every control named in it
        // should come back invisible.
        String shown = runner.exec("open hsas_agencypaybilllist hiddenList=str:[\"toolbarap\"]");
        // The printed filter shows the org restriction the list applied while loading, and it
        // leaves a single row.
        assertTrue(shown.contains("rows: 1 filters [org in [10]]"), shown);
        assertEquals(Boolean.FALSE, runner.current().getState("toolbarap", "visible"));
        assertTrue(runner.exec("colfilter payrollgrpmul.fbasedataid.name").contains("[华东月薪组, 华东日薪组]"));
        // The first click only asks for confirmation; answering No must keep the list in focus.
        runner.exec("op donothing_newpaybill");
        assertTrue(runner.exec("answer No").contains("== hsas_agencypaybilllist"));
        // Repeating the op shows the prompt text, and Yes then opens the pay-detail list in ADDNEW
        // mode with six rows.
        assertTrue(runner.exec("op donothing_newpaybill").contains("即将跳转发放明细列表新增代发单"));
        assertTrue(runner.exec("answer Yes").contains("== bos_list \"发放明细\" list ADDNEW\n  rows: 6\n"));
    }

    @Test
    void billLinkNeedsPayrollGroupPermission() {
        // Every grant is widened to org 0 before the list opens, and the first grant is narrowed
        // to org 10 afterwards. The permission check at link time therefore sees different grants
        // than the list load did.
        Store.get().query("perm_userperm", null, null, -1)
            .forEach(r -> { r.set("org", 0L); Store.get().put("perm_userperm", r); });
        runner.exec("open hsas_agencypaybilllist");
        kd.bos.dataentity.entity.DynamicObject grant = Store.get().query("perm_userperm", null, null, -1).get(0);
        grant.set("org", 10L);
        Store.get().put("perm_userperm", grant);
        // Row 1 is refused with the partial-permission message while row 0 still opens the bill,
        // so the check runs for the clicked row when the link is followed.
        assertTrue(runner.exec("link billno 1").contains("您仅有代发单的部分数据权限，无法操作。"));
        assertTrue(runner.exec("link billno 0").contains("opened: hsas_agencypaybill"));
    }

    @Test
    void editShowsAmountsOverviewAddsDeletesAndSubmitsWritingBackPayDetails() {
        // The bill is first created from pay details 1101 and 1102. The two btnyes clicks answer
        // the dialogs that this op raises, and close returns to the list so the new bill can be
        // linked.
        runner.exec("open hsas_paydetaillist");
        runner.exec("select 1101 1102");
        runner.exec("op donothing_createagency");
        runner.exec("click btnyes");
        runner.exec("click btnyes");
        runner.exec("close");
        runner.exec("link agencypaybill_billno 0");
        String shown = runner.exec("focus hsas_agencypaybill");
        // Each amount is formatted with its own currency symbol, thousands separators and two
        // decimals.
        assertTrue(shown.contains("payamount=¥5,000.50") && shown.contains("payamount=$300.00"), shown);
        assertTrue(shown.contains("control overviewshow {visible=true}"), shown);
        shown = runner.exec("click openoverview");
        // Splitting on the marker and subtracting one counts its occurrences: two openings give
        // three pieces, so the expected count is 2.
        assertEquals(2, shown.split("opened: hsas_agencyinfopanel").length - 1, shown);
        runner.exec("focus hsas_agencypaybill");
        runner.exec("op donothing_addent");
        // The add-entry picker lists exactly one pay detail that can still be added.
        assertEquals(1, ((AbstractListView) runner.current()).getRows().size());
        runner.exec("select 1106");
        runner.exec("op returndata");
        runner.exec("focus hsas_agencypaybill");
        // Returning 1106 raises totalcount from 2 to 3, and deleting row 0 below brings it back to
        // 2.
        assertEquals(3, runner.current().getModel().getValue("totalcount"));
        runner.exec("select entryentity 0");
        runner.exec("op deleteentry");
        runner.exec("focus hsas_agencypaybill");
        assertEquals(2, runner.current().getModel().getValue("totalcount"));
        shown = runner.exec("op submitfi");
        assertTrue(shown.contains("save: success") && shown.contains("submitfi: success"), shown);
        // The bill with the highest id is the one just submitted. After submit its status is B,
        // 1101 has its bill link cleared to 0, and the added 1106 points at this bill.
        kd.bos.dataentity.entity.DynamicObject bill = Store.get().query("hsas_agencypaybill", null, "id desc", 1).get(0);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(0L, Store.get().find("hsas_paydetail", 1101L).getLong("agencypaybill.id"));
        assertEquals(bill.getLong("id"), Store.get().find("hsas_paydetail", 1106L).getLong("agencypaybill.id"));
    }
}
