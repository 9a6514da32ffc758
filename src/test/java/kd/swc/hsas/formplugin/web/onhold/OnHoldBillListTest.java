/*
 * Drives the on-hold bill list through a Runner built from a fixture. It covers org-permission
 * filtering, amount formatting, the release, stop-pay, undo and abandon actions, the attachment
 * and message buttons, and the hyperlinks. Release and abandon take two steps: a click opens a
 * date dialog or a confirmation, and only the following btnok or answer runs the operation on rows
 * that pass validation, reporting the others. Assertions read list text and columns from
 * runner.current() and bill status codes from Store through the status helper.
 */
package kd.swc.hsas.formplugin.web.onhold;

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
import kd.bos.mvc.list.AbstractListView;

/**
 * 停缓发管理列表：权限组织过滤、金额格式、解薪/终止发放/废弃两段式操作、超链接，经替身宿主从打开列表起执行。
 */
class OnHoldBillListTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/onhold.json")));
    }

    private String status(long id) {
        return Store.get().find("hsas_onholdbill", id).getString("status");
    }

    @Test
    void listShowsPermittedOrgsWithFormattedAmounts() {
        String shown = runner.exec("open hsas_onholdlistnew");
        // The list is filtered to permitted org 10, so a bill of another org is absent.
        assertTrue(shown.contains("rows: 5 filters [org.id in [10]]"), shown);
        assertFalse(shown.contains("孙七"), shown);
        // 币种符号加项目精度；无符号且整数部分为 0 的金额留空；只有已解薪的显示解薪金额
        assertTrue(shown.contains("calamount=¥1234.57, releasecalamount="), shown);
        assertFalse(shown.contains("releasecalamount=¥1234.57"), shown);
        assertTrue(shown.contains("calamount=¥800.1235"), shown);
        assertTrue(shown.contains("calamount=¥500.00, releasecalamount=¥500.00}"), shown);
        assertTrue(shown.contains("calamount=, releasecalamount="), shown);
        // Column filters for org and payroll group each offer a single value.
        assertTrue(runner.exec("colfilter org.name").contains("column filter org.name: [华东公司]"));
        assertTrue(runner.exec("colfilter payrollgroup.name").contains("[华东月薪组]"));
        // The first four columns are fixed; caltask.number is not.
        assertEquals("[person.person.name(fixed), person.person.number(fixed), status(fixed), salaryfile.number(fixed), caltask.number]",
            ((AbstractListView) runner.current()).getColumns().subList(0, 5).toString());
        // 过滤面板的组织 F7 只列有权组织
        runner.exec("filterf7 org.id");
        assertEquals(1, ((AbstractListView) runner.current()).getRows().size());
    }

    @Test
    void companyAndDepartmentPickersListOrgsOfTheirType() {
        runner.exec("open hsas_onholdlistnew");
        // The company picker filters orgs by admin org type number 1020_S and lists two of them.
        assertTrue(runner.exec("filterf7 company.id").contains("rows: 2 filters [orgtype.adminorgtypestd.number = 1020_S]"));
        runner.exec("close");
        String shown = runner.exec("filterf7 department.id");
        // The department picker lists a single department.
        assertTrue(shown.contains("rows: 1 ") && shown.contains("华东公司财务部"), shown);
    }

    @Test
    void releaseAsksDateThenReleasesValidRowsAndReportsTheRest() {
        runner.exec("open hsas_onholdlistnew");
        // With no selection, release stops before the date dialog opens.
        assertTrue(runner.exec("click btnrelease").contains("error: 请选择要执行的数据。"));
        runner.exec("select 1001 1002 1003");
        String shown = runner.exec("click btnrelease");
        // The date dialog sets a minimum release date.
        assertTrue(shown.contains("minDate=2025-09-01"), shown);
        runner.exec("set actualreleasedate 2025-12-01");
        shown = runner.exec("click btnok");
        // OK validates each row. One row fails because its task has already been released, and
        // only the two valid rows reach the release operation, which reports 2 of 2.
        assertTrue(shown.contains("共选择3条记录，2条成功，1条失败。"), shown);
        assertTrue(shown.contains("王五（E403）：核算任务（TASK-2025-11）已解薪"), shown);
        assertTrue(shown.contains("donothing_release: 2 of 2 succeeded"), shown);
        DynamicObject released = Store.get().find("hsas_onholdbill", 1002L);
        // A released bill gets status 4, the chosen date at midnight, and a release amount equal
        // to calamount.
        assertEquals("4", released.getString("status"));
        assertEquals("2025-12-01 00:00:00", released.getString("actualreleasedate"));
        assertEquals(0, released.getBigDecimal("releasecalamount").compareTo(released.getBigDecimal("calamount")));
    }

    @Test
    void releaseDateNotAfterStartDateFailsEveryRow() {
        runner.exec("open hsas_onholdlistnew");
        runner.exec("select 1002");
        runner.exec("click btnrelease");
        runner.exec("set actualreleasedate 2025-11-10");
        String shown = runner.exec("click btnok");
        // A release date that is not after the bill's start date fails the only row, which stays
        // at status 2.
        assertTrue(shown.contains("共选择1条记录，0条成功，1条失败。"), shown);
        assertTrue(shown.contains("实际解薪日期不在停缓发开始日期之后"), shown);
        assertEquals("2", status(1002L));
    }

    @Test
    void releaseWithoutOrgPermissionIsRefused() {
        // Removes every permission row that grants the release item on the bill query entity, so
        // the org check refuses release.
        Store.get().query("perm_userperm", null, null, -1).stream()
            .filter(r -> "0ZCQINOEA/CJ".equals(r.getString("permitem")) && "hsas_onholdbillquery".equals(r.getString("entity")))
            .forEach(r -> Store.get().delete("perm_userperm", r.getPkValue()));
        runner.exec("open hsas_onholdlistnew");
        runner.exec("select 1001");
        runner.exec("click btnrelease");
        runner.exec("set actualreleasedate 2025-12-01");
        assertTrue(runner.exec("click btnok").contains("无“停缓发管理”的“解薪”权限"));
        assertEquals("2", status(1001L));
    }

    @Test
    void submitThenStopPayAfterConfirmAndUndo() {
        runner.exec("open hsas_onholdlistnew");
        runner.exec("select 1004");
        assertTrue(runner.exec("click btnsubmit").contains("success: 提交成功"));
        runner.exec("click btnstoppay");
        // Stop-pay asks first: No leaves status 2, and Yes sets 5.
        runner.exec("answer No");
        assertEquals("2", status(1004L));
        runner.exec("click btnstoppay");
        assertTrue(runner.exec("answer Yes").contains("success: 终止发放成功"));
        assertEquals("5", status(1004L));
        runner.exec("select 1002");
        // Undo accepts only released or stopped bills, so 1002, still at status 2, is refused.
        assertTrue(runner.exec("click btnundo").contains("error: 李四（E402）：只有已解薪或已终止发放的数据可以撤销。"));
        runner.exec("select 1004");
        // Undoing the stop returns 1004 to status 2.
        runner.exec("click btnundo");
        assertEquals("2", status(1004L));
    }

    @Test
    void abandonSkipsStoppedAndAbandonsTheRest() {
        DynamicObject stopped = Store.get().find("hsas_onholdbill", 1004L);
        stopped.set("status", "5");
        Store.get().put("hsas_onholdbill", stopped);
        runner.exec("open hsas_onholdlistnew");
        runner.exec("select 1004");
        runner.exec("click btnabandon");
        // 只有一条且失败：直接提示，不执行操作
        String shown = runner.exec("answer Yes");
        assertTrue(shown.contains("error: 赵六（E404）：人员薪资档案（SF704）已终止发放，无法进行废弃操作。"), shown);
        runner.exec("select 1004 1006");
        // With two rows, abandon runs for the valid one only: 1006 becomes 6 and the stopped 1004
        // stays at 5.
        runner.exec("click btnabandon");
        shown = runner.exec("answer Yes");
        assertTrue(shown.contains("共选择2条记录，1条成功，1条失败。"), shown);
        assertTrue(shown.contains("success: 废弃成功"), shown);
        assertEquals("6", status(1006L));
        assertEquals("5", status(1004L));
    }

    @Test
    void buttonWithoutPermissionIsBlockedAndLogged() {
        runner.exec("open hsas_onholdlistnew");
        runner.exec("select 1002");
        // Without delete permission, the button leaves 1002 in place and still writes an operation
        // log entry with opkey delete.
        assertTrue(runner.exec("click btndelete").contains("无“停缓发管理列表”的“删除”权限"));
        assertEquals(1002L, Store.get().find("hsas_onholdbill", 1002L).getLong("id"));
        assertEquals("delete", Store.get().query("bos_operationlog", null, null, -1).get(0).getString("opkey"));
    }

    @Test
    void uploadDownloadAndResendMessage() {
        runner.exec("open hsas_onholdlistnew");
        // Download with no attachment reports that there is none.
        assertTrue(runner.exec("click btndownload").contains("无附件信息"));
        runner.exec("select 1002");
        // Uploading to the selected row stores the attachment under its file name, after which
        // download returns a file-server URL.
        assertTrue(runner.exec("upload toolbarap 证明.pdf").contains("上传成功"));
        assertEquals("证明.pdf", Store.get().query("bos_attachment", null, null, -1).get(0).getString("name"));
        assertTrue(runner.exec("click btndownload").contains("download: http://localhost:8080/fileserver/attachment/download?path=tempfile%2F"));
        runner.exec("select 1002 1005");
        // Resending for two bills writes one message and opens a result page whose errorMsgList
        // names the bill whose org lacks a message setting.
        String shown = runner.exec("click btnresendmsg");
        assertTrue(shown.contains("opened: hsbp_operationresult \"重发消息\""), shown);
        assertTrue(runner.current().getFormShowParameter().getCustomParam("errorMsgList").toString().contains("孙七（E405）：所在组织没有停缓发消息配置"));
        assertEquals(1, Store.get().query("bos_message", null, null, -1).size());
    }

    @Test
    void hyperlinksOpenDetailTaskPersonsAndSalaryFile() {
        runner.exec("open hsas_onholdlistnew");
        String shown = runner.exec("link person_person_number 0");
        // The person-number link opens the detail form and passes the row's bill id as onHoldId.
        assertTrue(shown.contains("opened: hsas_onholddetail \"停缓发 - 张三\""), shown);
        assertEquals(1001L, (Long) runner.current().getFormShowParameter().getCustomParam("onHoldId"));
        runner.exec("close");
        shown = runner.exec("link caltask_number 0");
        // The task link opens that task's person list and passes the task number as
        // payrolltaskdatanumber.
        assertTrue(shown.contains("opened: hsas_calpersonlist \"2025年11月工资\""), shown);
        assertEquals("TASK-2025-11", runner.current().getFormShowParameter().getCustomParam("payrolltaskdatanumber"));
        runner.exec("close");
        assertTrue(runner.exec("link salaryfile_number 0").contains("hsas_salaryfile \"薪资档案 - SF701\" bill VIEW"));
        runner.exec("close");
        // After bill 1002 is deleted from Store, following the task link on row 1 reports the data
        // as gone, and the bill stays deleted.
        Store.get().delete("hsas_onholdbill", 1002L);
        shown = runner.exec("link caltask_number 1");
        assertTrue(shown.contains("数据已不存在，可能被其他人删除了。"), shown);
        assertNull(Store.get().find("hsas_onholdbill", 1002L));
    }
}
