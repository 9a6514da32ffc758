/*
 * Opens each calculation dialog over a portal page opened in setUp; parent=current makes the
 * dialog report back to that page. The check-wait dialog advances on each tick. The tests change
 * its counters in the SWCAppCache region SWC_CALCHECK_1, under keys that end in the cache UUID,
 * and expect the dialog to return with that UUID. Other tests cover the add-failure list, the item
 * detail page with its header amounts, entry grids and drill-downs, the result template picker,
 * and the payslip release dialogs.
 */
package kd.swc.hsas.formplugin.web.cal;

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
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 计算校验等待、添加失败列表、核算人员结果页、薪酬引擎结果、发布工资条弹窗，经替身宿主从打开表单起执行。
 */
class CalDialogsTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/caldialogs.json")));
        // Dialogs opened with parent=current take this portal as their parent, so returned data
        // and errors appear on it.
        runner.exec("open bos_portal");
    }

    @Test
    void checkWaitPollsCountersAndReturnsAtHundred() {
        // The int: and bool: prefixes type the custom params passed to the form.
        runner.exec("open hsas_calcheckwait cacheUUID=u1 personCount=int:4 isOneCalTaskForTax=bool:true parent=current");
        runner.exec("tick");
        // The first tick shows 55 percent before the test changes any counter.
        assertEquals(55, runner.current().getState("waitprogress", "percent"));
        // Setting the certificate counter for u1 to the person count, 4, makes the next tick
        // return the UUID and the tax flag to the parent.
        SWCAppCache.get("SWC_CALCHECK_1").put("finish_check_cert_u1", 4);
        String shown = runner.exec("tick");
        assertTrue(shown.contains("returned from hsas_calcheckwait: {cacheUUID=u1, isOneCalTaskForTax=true}"), shown);
        // pageRelease 清掉读过的计数
        assertNull(SWCAppCache.get("SWC_CALCHECK_1").get("finish_cal_check_u1", Integer.class));
    }

    @Test
    void checkWaitEndsOnErrorOrCertificateFailure() {
        runner.exec("open hsas_calcheckwait cacheUUID=u4 personCount=int:4 parent=current");
        // For u4 the first tick returns an errMap holding the error message, while u3 returns at
        // once.
        assertTrue(runner.exec("tick").contains("errMap={errMsg=计算服务未启动。}"));
        runner.exec("open hsas_calcheckwait cacheUUID=u3 personCount=int:4 parent=current");
        assertTrue(runner.exec("tick").contains("returned from hsas_calcheckwait: {cacheUUID=u3"));
    }

    @Test
    void addFailListShowsCachedFailuresAndNamesExport() {
        String shown = runner.exec("open hsas_addpersonfaillist taskId=1001L");
        // The list is filtered to ids 302 and 303 and shows the failure reason for each person.
        assertTrue(shown.contains("rows: 2 filters [id in [302, 303]]"), shown);
        assertTrue(shown.contains("{number=F0002, name=李四, description=薪资档案已停用，不能添加。}"), shown);
        assertTrue(runner.exec("op exportlist").contains("export: 添加核算人员失败列表_"));
        runner.exec("close");
        runner.exec("open hsas_addpersonfaillist taskId=1001L isExc=bool:true");
        // The isExc flag switches the export name to the exception-person list.
        assertTrue(runner.exec("op exportlist").contains("export: 添加例外人员失败列表_"));
    }

    @Test
    void itemDetailPageBuildsHeaderGridsAndDrillDowns() {
        runner.exec("open hsas_caltabledetailresult pkId=501 parent=current");
        FormView view = runner.current();
        DynamicObject data = view.getModel().getDataEntity();
        // 总额四舍五入、实发按舍去
        assertEquals("9876.55", data.getBigDecimal("totalsalary").toPlainString());
        assertEquals("8765.43", data.getString("netsalary"));
        // 按计算规则顺序排列；数值按精度、金额按币别精度
        assertEquals(204L, data.getDynamicObjectCollection("hsas_caltableentry").get(0).getLong("salaryitem.id"));
        // The first item row is salary item 204, and its result is shown as 21.8.
        assertEquals("21.8", data.getDynamicObjectCollection("hsas_caltableentry").get(0).getString("stresult"));
        assertEquals(722L, data.getDynamicObjectCollection("calmessageentry").get(0).getLong("calmessage.id"));
        // 缺失的取数项目不成行，提示一次
        assertEquals(2, data.getDynamicObjectCollection("hsas_calohterentry").size());
        assertEquals("已审核", view.getState("calstatuslabel", "text"));
        // Only viewbizdata is hidden in the second item of the operation bar.
        assertEquals(java.util.List.of("viewbizdata"), view.getState("bizdataoperation[1]", "hidden"));
        // The difference-value link on row 1 opens a modal retro difference detail.
        assertTrue(runner.exec("link diffvalue 1").contains("opened: hsas_retrodiffdetail (Modal)"));
        runner.exec("close");
        runner.exec("select hsas_calaccentry 0");
        String shown = runner.exec("op viewaccdetail");
        assertTrue(shown.contains("opened: hsas_accresultdetailinfo"), shown);
        // The cast selects the Object overload of assertEquals, so the param must equal a Long
        // 811.
        assertEquals((Object) 811L, runner.current().getFormShowParameter().getCustomParam("accResultId"));
    }

    @Test
    void itemDetailShowsResultsWithoutPayrollGroupVersionOrRule() {
        // Deleting payroll group 11 must not stop the page from opening with its four item rows.
        Store.get().delete("hsas_payrollgrp", 11L);
        runner.exec("open hsas_caltabledetailresult pkId=501 parent=current");
        assertEquals("hsas_caltabledetailresult", runner.current().getMeta().id);
        assertEquals(4, runner.current().getModel().getEntryRowCount("hsas_caltableentry"));
        runner.exec("close");
        // 分段人员的计算规则已不存在
        DynamicObject person = Store.get().find("hsas_calperson", 501L);
        person.set("isproration", true);
        Store.get().put("hsas_calperson", person);
        Store.get().delete("hsas_calrulev", 91L);
        runner.exec("open hsas_caltabledetailresult pkId=501 parent=current");
        assertEquals("hsas_caltabledetailresult", runner.current().getMeta().id);
        assertEquals(4, runner.current().getModel().getEntryRowCount("hsas_caltableentry"));
    }

    @Test
    void itemDetailOfMissingPersonReportsOnParent() {
        // For a missing person the page does not open; the error appears on the portal, which
        // stays current.
        String shown = runner.exec("open hsas_caltabledetailresult pkId=999 parent=current");
        assertTrue(shown.contains("[bos_portal] error: 数据已不存在。"), shown);
        assertEquals("bos_portal", runner.current().getMeta().id);
    }

    @Test
    void resultDetailPicksTemplateThenOpensDetailList() {
        runner.exec("open hsas_calresultdetail payrolltaskdataid=1001L parent=current");
        String shown = runner.exec("click btnviewcalresult");
        // The button opens a template picker limited to 41 and 42; returning 42 opens the detail
        // list with that template id.
        assertTrue(shown.contains("rows: 2 filters [id in [41, 42]]"), shown);
        runner.exec("select 42");
        shown = runner.exec("op returndata");
        assertTrue(shown.contains("opened: hsas_calpersonlist \"薪资明细结果\""), shown);
        assertEquals((Object) 42L, runner.current().getFormShowParameter().getCustomParam("calResultTplId"));
        runner.exec("close");
        runner.exec("click btnviewretro");
        // The retro button opens a page whose page id contains retro, with an amount precision of
        // 2.
        assertEquals("retro", runner.current().getFormShowParameter().getPageId().replaceAll(".*(retro).*", "$1"));
        assertEquals((Object) 2, runner.current().getFormShowParameter().getCustomParam("amtPrecision"));
    }

    @Test
    void releaseDialogChecksSchemeAndReturnsChoice() {
        runner.exec("open hsas_salaryslippay salaryViewId=61 countryId=1000001 orgIdList=[100] parent=current");
        // The caption is filled in when the dialog opens.
        assertEquals("2024年5月工资条", runner.current().getModel().getValue("caption"));
        runner.exec("set salaryview null");
        // With the scheme cleared, OK is refused with a prompt.
        assertTrue(runner.exec("click btnok").contains("请选择工资条显示方案。"));
        runner.exec("set salaryview 62");
        String shown = runner.exec("click btnok");
        assertTrue(shown.contains("returned from hsas_salaryslippay: {") && shown.contains("isOk=true"), shown);
        // A confirmed release returns isOk=true and writes exactly one release record.
        assertEquals(1, Store.get().query("hsas_salarysliprelease", null, null, -1).size());
        // 关闭未发布的重发弹窗向父页面返回 isOk=false
        runner.exec("open hsas_salaryslipmanyboth salaryViewId=61 countryId=1000001 parent=current");
        assertEquals("(显示方案：标准工资条)", runner.current().getModel().getValue("newviewlab"));
        assertTrue(runner.exec("close").contains("{isOk=false}"));
    }
}
