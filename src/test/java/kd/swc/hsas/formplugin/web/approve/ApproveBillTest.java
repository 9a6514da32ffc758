/*
 * Exercises the salary approval bill list and form through the scripted Runner, and also calls the
 * default report extension service directly. The list tests check that opening a bill from a link
 * depends on the user's org grants, and that the opened form receives the list's row ids. The form
 * tests compare a preview open, which hides editing and deletes the bill and its item-account rows
 * on close, with a normal open that keeps the bill. The last test runs the default extension
 * through the plug-in proxy and checks that it leaves the filter list and the URL map unchanged.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEvent;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDownEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveInvokeReportFormExtService;

/**
 * 薪资审批单：列表打开的权限校验、预览与预览数据的清理，经替身宿主从打开表单起执行。
 */
class ApproveBillTest {
    /**
     * Rebuilt from the approval JSON before every test, so the grant changes made in one test
     * start from the file's data.
     */
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/approve.json")));
    }

    @Test
    void listOpensBillOnlyWithPermissionOnAllItsGroups() {
        runner.exec("open hsas_approvebilllist");
        // A refused link must leave the list form in focus instead of opening the bill.
        assertTrue(runner.exec("link billno 1").contains("您仅有审批单的部分数据权限，无法操作。"));
        assertEquals("hsas_approvebilllist", runner.current().getMeta().id);
        String shown = runner.exec("link billno 0");
        assertTrue(shown.contains("opened: hsas_approvebill \"薪资审批单 - AB001\""), shown);
        // The bill form receives the list's three row ids as the listPkIds custom parameter, in
        // list order.
        assertEquals(List.of(701L, 702L, 703L), runner.current().getFormShowParameter().getCustomParam("listPkIds"));
    }

    @Test
    void allOrgPermissionOpensEveryBill() {
        // Once every grant's org is set to 0, row 1, which the previous test refused, opens.
        Store.get().query("perm_userperm", null, null, -1).forEach(p -> {
            p.set("org", 0L);
            Store.get().put("perm_userperm", p);
        });
        runner.exec("open hsas_approvebilllist");
        assertTrue(runner.exec("link billno 1").contains("opened: hsas_approvebill"));
    }

    @Test
    void previewHidesEditingAndDeletesPreviewDataOnClose() {
        // ispreview=1 hides the right panel and the submit button, and the loaded data is not
        // marked as changed.
        runner.exec("open hsas_approvebill pkId=703 ispreview=1");
        FormView view = runner.current();
        assertEquals("AB003", view.getModel().getValue("billno").toString());
        assertEquals(61L, view.getModel().getDataEntity().getLong("approvebilltplv.id"));
        assertEquals(Boolean.TRUE, view.getState("splitcontainerap", "hide_right"));
        assertEquals(Boolean.FALSE, view.getState("bar_submit", "visible"));
        assertEquals(Boolean.FALSE, view.getModel().isDataChanged());
        runner.exec("close");
        // Closing a preview removes bill 703 and its item-account rows, while the single row of
        // another bill is kept.
        assertNull(Store.get().find("hsas_approvebill", 703L));
        assertTrue(Store.get().query("hsas_itemaccount", new QFilter("approvebill", "=", 703L).toArray(), null, -1).isEmpty());
        assertEquals(1, Store.get().query("hsas_itemaccount", null, null, -1).size());
    }

    @Test
    void normalOpenKeepsBillOnClose() {
        runner.exec("open hsas_approvebill pkId=701");
        // In a normal open the submit button's visibility is not set at all, so the state is null
        // rather than FALSE.
        assertNull(runner.current().getState("bar_submit", "visible"));
        runner.exec("close");
        assertNotNull(Store.get().find("hsas_approvebill", 701L));
    }

    @Test
    void defaultReportExtensionLeavesEventsAsTheyAre() {
        // The point key is the interface name plus #filter, and the same key is used for clear and
        // create.
        String point = IApproveInvokeReportFormExtService.class.getName() + "#filter";
        HRPlugInProxyFactory.clear(point);
        ApproveInvokeReportFormEvent filterEvent = new ApproveInvokeReportFormEvent(701L, "hsas_salarydetailrpt",
                new ArrayList<>(List.of(new QFilter("org", "=", 1L))));
        HRPlugInProxyFactory.create(new DefaultApproveInvokeReportFormExtService(), IApproveInvokeReportFormExtService.class, point, null)
                .callReplace(p -> {
                    p.filter(filterEvent);
                    return null;
                });
        // The single org filter is still the only head filter, so the default filter neither adds
        // nor removes any.
        assertEquals(1, filterEvent.getHeadFilters().size());
        Map<String, String> urls = new HashMap<>(Map.of("p1", "u1"));
        // referReportDown is called directly, without the proxy, and the map must come back with
        // its one entry untouched.
        new DefaultApproveInvokeReportFormExtService().referReportDown(new ApproveReferReportDownEvent(701L, urls));
        assertEquals(Map.of("p1", "u1"), urls);
    }
}
