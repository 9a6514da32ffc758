/*
 * Exercises the pay detail list, which setUp opens from the agency-pay fixture. Each test moves
 * from list selections through operations, confirmation dialogs and result pages, and checks both
 * the shown output and the records held in Store. Agency bills are created only after a
 * confirmation dialog. The split-by-payroll-group choice in that dialog decides which details
 * share a bill, and the dialog remembers it for the next time. Other tests cover viewing bills,
 * opening the bank-card change picker with changeable and failed details kept apart, querying
 * change records, and recreating details, which abandons the old detail, writes one numbered with
 * an R suffix and clears person locks.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * 发放明细列表：生成代发单（二次确认、结果页）、查看代发单、变更银行卡与变更记录、重新生成明细，经替身宿主从打开列表起执行。
 */
class PayDetailListTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/agencypay.json")));
        // Every test starts with the list already open, so the first command in each test acts on
        // the list.
        runner.exec("open hsas_paydetaillist");
    }

    @Test
    void createAgencyBillsAfterConfirmSplitByPayrollGroup() {
        // Four details are selected; the result text expects 1104 to fail because its payment is
        // on hold.
        runner.exec("select 1101 1102 1103 1104");
        assertTrue(runner.exec("op donothing_createagency").contains("opened: hsas_agencyopconfrim"));
        // This is set on the confirmation form that the previous operation opened, not on the
        // list.
        runner.exec("set issplitpayrollgrp true");
        String shown = runner.exec("click btnyes");
        // Three of the four details pass, and with the split turned on they make two bills, as the
        // title then states.
        assertTrue(shown.contains("donothing_createagency: 3 of 4 succeeded [PD1104：发放明细在停缓发中。]"), shown);
        assertEquals("共选择4条发放明细，3条符合条件，成功生成2张代发单。1条失败。", runner.current().getFormShowParameter().getCustomParam("title"));
        // Comparing the null check with TRUE requires the visible state of btnyes to be unset on
        // the result page.
        assertEquals(Boolean.TRUE, runner.current().getState("btnyes", "visible") == null);
        // 1101 and 1102 share one bill while 1103 gets another, which is how three details produce
        // two bills under the payroll-group split.
        long bill = Store.get().find("hsas_paydetail", 1101L).getLong("agencypaybill.id");
        assertEquals(bill, Store.get().find("hsas_paydetail", 1102L).getLong("agencypaybill.id"));
        assertTrue(bill != Store.get().find("hsas_paydetail", 1103L).getLong("agencypaybill.id"));
        // Clicking btnyes again on the result page opens the bill list, which shows the two new
        // bills.
        shown = runner.exec("click btnyes");
        assertTrue(shown.contains("opened: bos_list"), shown);
        assertEquals(2, ((kd.bos.mvc.list.AbstractListView) runner.current()).getRows().size());
        // 确认框记住本用户上次的拆分选择
        runner.exec("close");
        // The next confirmation opens with the choices this user made last time, shown as
        // issplitpayrollgrp=true.
        assertTrue(runner.exec("op donothing_createagency").contains("data: {issplitpayrollgrp=true, issplitcur=false}"));
    }

    @Test
    void createdBillTakesANewNumberAfterABillWasDeleted() {
        runner.exec("select 1101");
        runner.exec("op donothing_createagency");
        runner.exec("click btnyes");
        // Bill 1502 is deleted between the two creations, and the second bill must still get a
        // billno different from the first.
        Store.get().delete("hsas_agencypaybill", 1502L);
        runner.exec("close");
        runner.exec("select 1103");
        runner.exec("op donothing_createagency");
        runner.exec("click btnyes");
        String first = Store.get().find("hsas_paydetail", 1101L).getString("agencypaybill.billno");
        assertTrue(!first.equals(Store.get().find("hsas_paydetail", 1103L).getString("agencypaybill.billno")), first);
    }

    @Test
    void viewBillOfSelectedDetailOrLinkedBill() {
        runner.exec("select 1103");
        // Detail 1103 has no bill, so viewing reports that no bill was generated or access is
        // lacking.
        assertTrue(runner.exec("op donothing_viewbill").contains("所选发放明细未生成代发单或无代发单权限"));
        runner.exec("select 1105");
        String shown = runner.exec("op donothing_viewbill");
        assertTrue(shown.contains("opened: bos_list"), shown);
        runner.exec("close");
        // The bill-number link on row 5 opens the bill itself in a new tab, not a list.
        shown = runner.exec("link agencypaybill_billno 5");
        assertTrue(shown.contains("opened: hsas_agencypaybill (MainNewTabPage)"), shown);
        // focus returns that form's text, which must show the existing bill number AGB-EXIST.
        assertTrue(runner.exec("focus hsas_agencypaybill").contains("AGB-EXIST"));
    }

    @Test
    void modifyBankAccountOpensF7WithChangeableDetailsAndQueriesRecords() {
        runner.exec("select 1104 1106");
        // Of 1104 and 1106 only 1106 can change its card; the opened picker receives the success
        // id set and the failure count as custom params, and a notice reports that no card notice
        // template is set.
        String shown = runner.exec("op modifybankacct");
        assertTrue(shown.contains("未设置银行卡通知模板"), shown);
        assertEquals("[1106]", runner.current().getFormShowParameter().getCustomParam("successPkIdSet").toString());
        assertEquals(1, (Integer) runner.current().getFormShowParameter().getCustomParam("failedPkIdSet"));
        // The str: prefix returns a raw JSON string to the list, which then reports two selected
        // details, one of them already in payment.
        assertTrue(runner.exec("return str:{\"allSize\":2,\"invalidSize\":1}").contains("共选中2条发放明细，1条已在付款流程中"));
        runner.exec("select 1102");
        // 1102 has no linked change bill, while 1101 and 1103 open an embedded list of two change
        // bills.
        assertTrue(runner.exec("op querybankacctmodified").contains("所选明细无关联变更单"));
        runner.exec("select 1101 1103");
        shown = runner.exec("op querybankacctmodified");
        assertTrue(shown.contains("opened: bos_list \"银行卡变更单\" (InContainer)"), shown);
        assertEquals(2, ((kd.bos.mvc.list.AbstractListView) runner.current()).getRows().size());
    }

    @Test
    void recreateDetailsReplacesOldOnesAndUnlocks() {
        runner.exec("select 1104 1105");
        runner.exec("op recreatedetail");
        // With 1104 and 1105 the recreation fails as a whole with an error message.
        assertTrue(runner.exec("answer Yes").contains("error: 重新生成明细失败。"));
        runner.exec("select 1103 1105");
        runner.exec("op recreatedetail");
        // With 1103 and 1105 one detail succeeds and one fails, and a result page opens with that
        // count.
        String shown = runner.exec("answer Yes");
        assertTrue(shown.contains("opened: hsbp_operationresult"), shown);
        assertEquals("选中明细关联核算记录共2条，1条成功，1条失败。", runner.current().getFormShowParameter().getCustomParam("message"));
        assertEquals(Boolean.TRUE, Store.get().find("hsas_paydetail", 1103L).get("isabandon"));
        // The replacement for 1103 is looked up by the number PD1103-R and must keep bank card 62.
        List<DynamicObject> created = Store.get().query("hsas_paydetail", new QFilter("number", "=", "PD1103-R").toArray(), null, -1);
        assertEquals(62L, created.get(0).getLong("perbankcard"));
        // An empty lock table and no isError flag in the parent page's cache show that the
        // operation released what it held.
        assertTrue(Store.get().query("hsas_calpersonlock", null, null, -1).isEmpty());
        assertNull(kd.swc.hsbp.common.cache.SWCAppCache.get(runner.current().getParentView().getPageId()).get("isError", Boolean.class));
    }

    @Test
    void recreateDetailsOfATaskWhoseIdFitsAnInt() {
        // Seeds a task with an id small enough to fit an int and links detail 1103 to it; the
        // recreated detail must carry caltask id 601.
        Store.get().seed(com.alibaba.fastjson.JSON.parseObject("{\"hsas_calpayrolltask\": [{\"id\": 601, \"number\": \"TASK-601\"}]}"));
        DynamicObject detail = Store.get().find("hsas_paydetail", 1103L);
        detail.set("caltask", Store.get().find("hsas_calpayrolltask", 601L));
        // The changed detail is written back with put before the list acts on it.
        Store.get().put("hsas_paydetail", detail);
        runner.exec("select 1103");
        runner.exec("op recreatedetail");
        String shown = runner.exec("answer Yes");
        assertTrue(shown.contains("opened: hsbp_operationresult"), shown);
        assertEquals(601L, Store.get().query("hsas_paydetail", new QFilter("number", "=", "PD1103-R").toArray(), null, -1).get(0).getLong("caltask.id"));
    }
}
