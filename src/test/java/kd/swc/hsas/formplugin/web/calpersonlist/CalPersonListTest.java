/*
 * Opens the calculation person list hsas_calpersonlist through a Runner loaded from
 * examples/calpersonlist.json. Tests cover its labels and styles, audit and unaudit, adding and
 * refreshing persons with their progress dialogs, deletion, backup and exception lists, and links
 * guarded by permission. Results are read from the transcript that exec returns, the current
 * FormView, Store.get() rows, and SWCAppCache entries keyed per task through CalPersonHelper. Some
 * tests show that the task lock was released by reopening the list and starting an audit again.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 核算名单：打开、审核、反审核、添加人员、更新人员、删除、查看备份与例外人员，以及两个进度框，经替身宿主从打开表单起执行。
 */
class CalPersonListTest {
    /**
     * Task 1001 is the default; task 1002 is opened only where an approved task is needed.
     */
    private static final String OPEN = "open hsas_calpersonlist payrolltaskdataid=1001L";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/calpersonlist.json")));
    }

    private String status(long calPersonId) {
        return Store.get().find("hsas_calperson", calPersonId).getString("calstatus");
    }

    @Test
    void openShowsTaskLabelsColumnsAndStatusColours() {
        String shown = runner.exec(OPEN);
        // The list shows the four persons of task 1001.
        assertTrue(shown.contains("rows: 4 filters [caltask.id = 1001]"), shown);
        assertTrue(shown.contains("{fseq=1, filenumber=SF001, name=张三, empnumber=E001, viewdetailresult=[查看], calstatus=3"), shown);
        // The viewdetailresult cell shows a [查看] (view) link for SF001 and is empty for SF003.
        assertTrue(shown.contains("filenumber=SF003, name=王五, empnumber=E003, viewdetailresult=[]"), shown);
        FormView view = runner.current();
        assertEquals("2026年1月 第1次", view.getState("calperiodvalue", "text"));
        assertEquals("人民币", view.getState("taskcurrencyvalue", "text"));
        // Cell styles are listed as row.field:colour; here they cover an onholdstatus cell and a
        // calstatus cell.
        assertEquals("[1.onholdstatus:#276FF5, 3.calstatus:#FF0000]", view.getState("billlistap", "cellstyle"));
        // 核算后方案未开审批：审批按钮与审批类状态都去掉；未启用算税：不显示个税状态
        assertEquals(Boolean.FALSE, view.getState("approve", "visible"));
        // The common filter keeps only calstatus values 1, 3 and 10.
        assertEquals("[calstatus[1, 3, 10]]", String.valueOf(view.getState("filtercontainerap", "common")));
        assertFalse(shown.contains("taxstatus"), shown);
        assertEquals("核算名单 - 2026年1月工资", view.getFormShowParameter().getCaption());
    }

    @Test
    void salaryDetailHighlightsOverwrittenCellsInTemplateColour() {
        // In salary detail mode, the overwritten cell sl0002 is highlighted in the template's
        // colour #FB2323.
        runner.exec("open hsas_calpersonlist payrolltaskdataid=1001L pageType=salaryDetailResultPage pageId=sdr1");
        assertEquals("[1.sl0002:#FB2323]", runner.current().getState("billlistap", "cellstyle"));
        // 换成不高亮的模板 102：颜色与上次的样式都不再显示
        runner.exec("click changetmp");
        runner.exec("select 102");
        runner.exec("op returndata");
        // The highlightcolor page cache key is removed, not only the cell style.
        assertNull(runner.current().getPageCache().get("highlightcolor"));
        assertNull(runner.current().getState("billlistap", "cellstyle"));
    }

    @Test
    void auditNeedsSelectionAndCreatesRetroEventForChangedPerson() {
        runner.exec(OPEN);
        // Audit with nothing selected stops at a tip before any confirmation.
        assertTrue(runner.exec("click audit").contains("tip: 请选择要执行的数据。"));
        runner.exec("select 2001");
        String shown = runner.exec("click audit");
        // Person SF001 changed after calculation, so audit asks whether to continue and names the
        // file number. The status is unchanged until the user answers.
        assertTrue(shown.contains("需要重新计算，是否需要继续审核？") && shown.contains("[SF001]"), shown);
        assertEquals("3", status(2001L));
        shown = runner.exec("answer Yes");
        assertTrue(shown.contains("donothing_audit: 1 of 1 succeeded"), shown);
        // Yes sets status "10" and creates one retro event for salary file 801.
        assertEquals("10", status(2001L));
        assertEquals(1, Store.get().query("hsas_retroevent", new QFilter("salaryfile", "=", 801L).toArray(), null, -1).size());
    }

    @Test
    void auditDeclinedForChangedPersonLeavesHimAndReleasesTheTask() {
        runner.exec(OPEN);
        runner.exec("select 2001");
        runner.exec("click audit");
        runner.exec("answer No");
        // No leaves status "3" and creates no retro event.
        assertEquals("3", status(2001L));
        assertTrue(Store.get().query("hsas_retroevent", new QFilter[0], null, -1).isEmpty());
        // 任务锁已释放：再开一次名单仍可审核
        runner.exec("close");
        runner.exec(OPEN);
        runner.exec("select 2001");
        assertTrue(runner.exec("click audit").contains("是否需要继续审核"));
    }

    @Test
    void unauditRefusesGeneratedBizDataThenConfirms() {
        runner.exec(OPEN);
        runner.exec("select 2002");
        // Person 2002 has generated business data, so unaudit is refused and the status stays
        // "10".
        assertTrue(runner.exec("click unaudit").contains("生成业务数据状态为“已生成”的数据不允许进行反审核。"));
        assertEquals("10", status(2002L));
        // 同一页面上接着操作：每次操作重新校验所选人员
        kd.bos.dataentity.entity.DynamicObject person = Store.get().find("hsas_calperson", 2002L);
        person.set("bizdatagenstatus", "1");
        Store.get().put("hsas_calperson", person);
        runner.exec("select 2002");
        // With bizdatagenstatus "1", unaudit warns that generated payment details will be deleted,
        // and Yes sets the status back to "3".
        assertTrue(runner.exec("click unaudit").contains("反审核时，会删除生成的发放明细"));
        assertTrue(runner.exec("answer Yes").contains("donothing_unaudit: 1 of 1 succeeded"));
        assertEquals("3", status(2002L));
    }

    @Test
    void addPersonCollectsFilesOfTheGroupThenOpensAddList() {
        runner.exec(OPEN);
        String shown = runner.exec("click addcalperson");
        // One click opens both the modal collection progress form and the modal add-person tree
        // list.
        assertTrue(shown.contains("opened: hsas_getaddfilesprogress (Modal)") && shown.contains("opened: hsas_addpersontreelist (Modal)"), shown);
        assertEquals(Long.valueOf(1001L), runner.current().getFormShowParameter().getCustomParam("payrolltaskdataid"));
        // The collection result is cached under the per-task key from CalPersonHelper; files 805
        // and 806 can be added.
        CalGetCouldAddPersonProgressInfo info = SWCAppCache.get("cache_getperson_key_%s")
                .get(CalPersonHelper.getPersonProgresKey(1001L), CalGetCouldAddPersonProgressInfo.class);
        assertEquals(List.of(805L, 806L), info.getFileIds());
        // 关闭可添加人员列表：有添加失败的档案时列出失败原因
        String failed = runner.exec("close");
        // Closing the add list reports files that could not be added, with a reason per file.
        assertTrue(failed.contains("\"添加核算人员失败列表\"") && failed.contains("name=孙八, description=薪资档案已停用，不能添加。"), failed);
        runner.exec("close");
        runner.exec("open hsas_calpersonlist payrolltaskdataid=1002L");
        // Task 1002 is already approved, so adding persons is refused.
        assertTrue(runner.exec("click addcalperson").contains("核算任务已审批通过，不允许再添加核算人员。"));
    }

    @Test
    void addProgressUnfinishedGoesToBackgroundUnlessRunningOrCancelled() {
        // An unfinished collection at 40% is placed in the cache before the list opens.
        CalGetCouldAddPersonProgressInfo info = new CalGetCouldAddPersonProgressInfo();
        info.setPercent(40);
        info.setStartDate(new java.util.Date());
        SWCAppCache.get("cache_getperson_key_%s").put(CalPersonHelper.getPersonProgresKey(1001L), info);
        runner.exec(OPEN);
        // 已有未完成的获取：只显示进度，关闭时不再转后台
        assertTrue(runner.exec("click addcalperson").contains("opened: hsas_getaddfilesprogress"));
        assertEquals("40%", runner.current().getState("percent", "text"));
        runner.exec("tick");
        // A tick updates the bar from the cached percent.
        assertEquals(40, runner.current().getState("progressbarap", "percent"));
        runner.exec("close");
        // Closing during an existing run creates no background task in hbp_bgtask.
        assertTrue(Store.get().query("hbp_bgtask", new QFilter[0], null, -1).isEmpty());
        runner.exec("open hsas_getaddfilesprogress payrolltaskdataid=1001L calTaskName=2026年1月工资 parent=current");
        // A progress form opened directly is moved to a background task on close, named after the
        // task.
        assertTrue(runner.exec("close").contains("获取可添加核算人员_2026年1月工资"));
        runner.exec("open hsas_getaddfilesprogress payrolltaskdataid=1001L calTaskName=2026年1月工资 parent=current");
        runner.exec("click btncancel");
        // Cancel adds no background task, so the count stays at the one created by the previous
        // close.
        assertEquals(1, Store.get().query("hbp_bgtask", new QFilter[0], null, -1).size());
    }

    @Test
    void refreshAsksForAllPersonsThenOpensResultWithDifferences() {
        runner.exec(OPEN);
        // With nothing selected, refresh asks whether to refresh all persons.
        assertTrue(runner.exec("click refreshcalperson").contains("未选择核算人员"));
        String shown = runner.exec("answer Yes");
        assertTrue(shown.contains("opened: hsas_calpersonrefresh (Modal)"), shown);
        // Yes opens the refresh progress dialog, whose label reads 100.
        assertEquals("100", runner.current().getState("progressnumlabel", "text"));
        shown = runner.exec("tick");
        // The tick finds the refresh finished and opens bos_listf7 as a modal.
        assertTrue(shown.contains("opened: bos_listf7 (Modal)"), shown);
        FormView result = runner.current();
        assertEquals("hsas_calrefreshlist", ((kd.bos.list.ListShowParameter) result.getFormShowParameter()).getBillFormId());
        // The result list receives the added file history ids, the updated ids and the deleted ids
        // as separate parameters.
        assertEquals(List.of(805L, 806L), result.getFormShowParameter().getCustomParam("addFileHisIds"));
        assertEquals(List.of(2003L), result.getFormShowParameter().getCustomParam("updateFileIds"));
        assertEquals(List.of(2004L), result.getFormShowParameter().getCustomParam("delFileIds"));
        // No refresh progress dialog is left open.
        assertTrue(Host.views().stream().noneMatch(v -> "hsas_calpersonrefresh".equals(v.getMeta().id) && !v.isClosed()));
    }

    @Test
    void refreshProgressClosedEarlyGoesToBackgroundAndDeclinedRefreshUnlocks() {
        runner.exec(OPEN);
        runner.exec("click refreshcalperson");
        runner.exec("answer Yes");
        // Closing the running refresh dialog moves it to a background task.
        assertTrue(runner.exec("close").contains("background task"));
        // isShowInProgress is cleared in the cached refresh progress.
        assertFalse(kd.swc.hsbp.common.cache.SWCAppCache.get("cachekey_hsas_calperson_refresh").get(kd.swc.hsbp.business.calperson.CalPersonHelper
                .getRefreshPersonProgresKey(1001L), kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo.class).isShowInProgress());
        runner.exec("click refreshcalperson");
        // Cancel at the prompt releases the task, so audit still reaches its confirmation.
        runner.exec("answer Cancel");
        runner.exec("select 2001");
        assertTrue(runner.exec("click audit").contains("是否需要继续审核"));
    }

    @Test
    void deleteConfirmsThenDeletesDeletableAndReportsTheRest() {
        runner.exec(OPEN);
        runner.exec("select 2003 2002");
        // The confirmation names the number of selected records.
        assertTrue(runner.exec("click delcalperson").contains("删除选择的2条记录后，将无法恢复"));
        String shown = runner.exec("answer Yes");
        // Deletion is partial: 2003 is removed, and SF002 is refused because of its calculation
        // status.
        assertTrue(shown.contains("共2条，删除成功1条，失败1条：档案编号SF002：当前核算状态的核算人员不能删除。"), shown);
        assertNull(Store.get().find("hsas_calperson", 2003L));
        // The task's person count drops to 3, and one operation log row is written.
        assertEquals(3, Store.get().find("hsas_calpayrolltask", 1001L).getInt("calpersoncount"));
        assertEquals(1, Store.get().query("bos_operationlog", new QFilter("opkey", "=", "donothing_delcalperson").toArray(), null, -1).size());
    }

    @Test
    void backupViewAndExceptionPersonOpenTheirLists() {
        runner.exec(OPEN);
        String shown = runner.exec("click viewbakinfo");
        assertTrue(shown.contains("opened: bos_list (MainNewTabPage)"), shown);
        assertEquals("hsas_calpersonbakview", ((kd.bos.list.ListShowParameter) runner.current().getFormShowParameter()).getBillFormId());
        assertEquals("filenumber asc,id asc",
                ((kd.bos.list.ListShowParameter) runner.current().getFormShowParameter()).getListFilterParameter().getOrderBy());
        runner.exec("close");
        assertTrue(runner.exec("click addexccalperson").contains("opened: hsas_addpersonlist (Modal)"));
    }

    @Test
    void markDetailAndHeaderLinksCheckPermission() {
        runner.exec(OPEN);
        runner.exec("select 2001");
        // Mark detail opens as a modal titled with the selected person's name, and it receives
        // calPersonId 2001.
        assertTrue(runner.exec("op viewcalpersonmark").contains("opened: hsas_calpersonmarklist \"标记详情-张三\" (Modal)"));
        assertEquals(Long.valueOf(2001L), runner.current().getFormShowParameter().getCustomParam("calPersonId"));
        runner.exec("close");
        // Without a grant on hsas_payrollscene, the header link is refused.
        assertTrue(runner.exec("click calscenevalue").contains("无“薪资核算场景查看历史”的权限，请联系管理员。"));
        // A perm_userperm row for user 1 on hsas_payrollscene is added, after which the same link
        // opens the scene in a new tab.
        kd.bos.dataentity.entity.DynamicObject grant = new kd.bos.dataentity.entity.DynamicObject(kd.bos.host.Meta.entityType("perm_userperm"));
        grant.set("user", 1L);
        grant.set("entity", "hsas_payrollscene");
        grant.set("permitem", "0=KX5+QZ1K6A");
        grant.set("org", 0L);
        Store.get().put("perm_userperm", grant);
        assertTrue(runner.exec("click calscenevalue").contains("opened: hsas_payrollscene (MainNewTabPage)"));
    }
}
