/*
 * Drives the payroll calculation wizard (hsas_calstep), its scheme editor (hsas_calstepcfg) and
 * the step page registry through Runner commands, on a store seeded from examples/calstep.json.
 * Most tests open the wizard for a task and switch to a step tab. They then check either the
 * printed text of the embedded page, such as row counts and the query filters it applied, or the
 * control states and custom parameters of runner.current(). Some tests first edit Store records,
 * such as permissions, entity numbers or a modify time, to push the forms onto another branch. The
 * step and periodStep helpers keep the command order that reaching a sub-step needs.
 */
package kd.swc.hsas.formplugin.web.calstep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 算发薪向导、向导方案编辑、步骤页面注册，经替身宿主从打开表单起执行；步骤的前置插件由向导按配置调用。
 */
class CalStepTest {
    /**
     * Rebuilt before each test from the example file.
     */
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/calstep.json")));
    }

    /** 打开任务的向导，切到某步骤的某子步骤，返回嵌入页面的界面。 */
    private String step(long taskId, long parent, long sub) {
        // The L suffix passes the task id as a long value.
        runner.exec("open hsas_calstep calTaskId=" + taskId + "L");
        // After the wizard opens, runner.current() is the embedded step page, not the wizard.
        // Focus has to return to hsas_calstep before its tabs can be switched.
        runner.exec("focus hsas_calstep");
        // Parent step tabs are named steptabpage_<step id>, so step 810 is steptabpage_810.
        String shown = runner.exec("tab tabap steptabpage_" + parent);
        // A sub value of 0 means "stay on the parent step's own page".
        if (sub != 0) {
            // Switching the parent tab moves focus into its embedded page again, so focus is
            // restored first. The sub-step tab substeptabpage_<id> sits inside steptabap_<parent>.
            runner.exec("focus hsas_calstep");
            shown = runner.exec("tab steptabap_" + parent + " substeptabpage_" + sub);
        }
        // Returns the output of the last tab switch only, which is the page a test asserts on.
        return shown;
    }

    @Test
    void wizardOpensStepOfTaskStatusWithSalaryDetailParams() {
        // Opening with no tab chosen lands on the step that the task status selects:
        // steptabpage_830 for task 1.
        String shown = runner.exec("open hsas_calstep calTaskId=1L");
        // The person list is restricted to task 1, and the printed filter list names caltask.id
        // twice.
        assertTrue(shown.contains("rows: 2 filters [caltask.id = 1, caltask.id = 1]"), shown);
        FormView list = runner.current();
        assertEquals("hsas_calpersonlist", list.getMeta().id);
        assertEquals(1L, list.getFormShowParameter().<Long>getCustomParam("payrolltaskdataid"));
        assertEquals("salaryDetailResultPage", list.getFormShowParameter().getCustomParam("pageType"));
        assertEquals("hsas", list.getFormShowParameter().getCustomParam("checkRightAppId"));
        // The result template id is cached in the hsas app cache under
        // "<pageId>_calResultTplCache", so each embedded list page finds its own entry.
        assertEquals(2002L, SWCAppCache.get("hsas_calresulttpl_appcache").get(list.getPageId() + "_calResultTplCache", Long.class));
        // The embedded list's parent view is the wizard, which holds the task name and the current
        // tab.
        FormView wizard = (FormView) list.getParentView();
        assertEquals("2026年3月月薪", wizard.getState("caltaskname", "text"));
        assertEquals("steptabpage_830", wizard.getState("tabap", "current"));
    }

    @Test
    void personTaskPeriodAndConditionFiltersWithDefaults() {
        String shown = step(1, 810, 812);
        // Sub-step 812 lists only the person ids linked to the task, and only current versions.
        assertTrue(shown.contains("rows: 2 filters [id in [901, 902], iscurrentversion = 1]"), shown);
        // The default button set shows btnnew and hides btndel.
        assertEquals(Boolean.TRUE, runner.current().getState("btnnew", "visible"));
        assertEquals(Boolean.FALSE, runner.current().getState("btndel", "visible"));
        // Step 820 with sub 0 shows its own page, filtered on the task's org 100 and payroll group
        // 300.
        shown = step(1, 820, 0);
        assertTrue(shown.contains("rows: 1 filters [org = 100, payrollgroup.id = 300"), shown);
        // Of the insurance rows, only INS01 passes the step filters.
        assertTrue(shown.contains("INS01") && !shown.contains("INS04") && !shown.contains("INS02"), shown);
        // The period default reaches the list as defaultCommonFilterMap, which holds two values
        // for withholddate.
        Map<String, List<Object>> range = runner.current().getFormShowParameter().getCustomParam("defaultCommonFilterMap");
        assertEquals(2, range.get("withholddate").size());
        assertEquals(List.of("100"), runner.current().getFormShowParameter().getCustomParam("defaultOrgs"));
        // The common filter container gets org preset to 100, plus a withholddate entry.
        assertEquals(List.of("org=[100]", "withholddate"), runner.current().getState("filtercontainerap", "common"));
    }

    @Test
    void filterPluginsNarrowStepLists() {
        // print re-shows the current page; the two rows of sub-step 822 include BD04.
        assertTrue(step(1, 820, 822).contains("rows: 2") && runner.exec("print").contains("BD04"));
        String shown = step(1, 820, 823);
        // The step's filter plugin drops HP02 and keeps HP01 and HP03.
        assertTrue(shown.contains("HP01") && shown.contains("HP03") && !shown.contains("HP02"), shown);
        // Steps 840, 850 and 860 narrow their lists to fixed id sets computed by their filter
        // plugins.
        assertTrue(step(1, 840, 0).contains("rows: 1 filters [id in [1401]]"));
        assertTrue(step(1, 850, 0).contains("rows: 2 filters [id in [1501, 1502]]"));
        shown = step(1, 850, 852);
        // Sub-step 852 narrows further to the single row shown with 4月申报.
        assertTrue(shown.contains("rows: 1") && shown.contains("4月申报"), shown);
        assertTrue(step(1, 860, 0).contains("rows: 1 filters [id in [1701]]"));
    }

    @Test
    void stepPageOfSocialInsuranceTaxCloudAppShowsStepButtonsOnly() {
        // Moving app A_ITC to another business cloud id changes how step 850 is treated.
        DynamicObject app = Store.get().find("bos_devportal_bizapp", "A_ITC");
        app.set("bizcloud", "17+ZA9TOOB66");
        Store.get().put("bos_devportal_bizapp", app);
        String shown = step(1, 850, 0);
        // The rows stay the same and no error is printed, but the btnnew visibility check below
        // shows that only step buttons remain.
        assertTrue(shown.contains("rows: 2 filters [id in [1501, 1502]]") && !shown.contains("error:"), shown);
        assertEquals(Boolean.FALSE, runner.current().getState("btnnew", "visible"));
    }

    @Test
    void paramPluginsSetParamsOrCancelWithTip() {
        // Sub-step 814's parameter plugin labels the page 社保基数设置版本 and lists non-current versions
        // only.
        String shown = step(1, 810, 814);
        assertTrue(shown.contains("\"社保基数设置版本\"") && shown.contains("rows: 1 filters [iscurrentversion = false]"), shown);
        step(1, 810, 813);
        // Sub-step 813's plugin sets option and hisinfolist as custom parameters.
        assertEquals("showhisversion", runner.current().getFormShowParameter().getCustomParam("option"));
        assertEquals("hisinfolist", runner.current().getFormShowParameter().getCustomParam("hisinfolist"));
        shown = step(1, 860, 862);
        // Sub-step 862 filters on the task and passes the cost allocation pk and the task name on
        // to its page.
        assertTrue(shown.contains("rows: 1 filters [caltask.id = 1]"), shown);
        assertEquals(1721L, runner.current().getFormShowParameter().<Long>getCustomParam("costAllocationPkId"));
        assertEquals("2026年3月月薪", runner.current().getFormShowParameter().getCustomParam("calTaskName"));
        shown = step(1, 860, 863);
        // For sub-step 863 the plugin cancels the page, and the no-permission notice opens instead
        // with a tip naming 生成分摊结构.
        assertTrue(shown.contains("hsas_calstepwithoutperm") && shown.contains("生成分摊结构"), shown);
        runner.exec("open hsas_calstep calTaskId=2L");
        // Task 2's number and org reach the step page as string parameters.
        assertEquals("T002", runner.current().getFormShowParameter().getCustomParam("payrolltaskdatanumber"));
        assertEquals("101", runner.current().getFormShowParameter().getCustomParam("org"));
    }

    /** 发放下的第二个子步骤显示该实体（带步骤的期间默认插件、查询权限）及这些行。 */
    private String periodStep(long entityId, String entity, String rows) {
        // Seeds registry row 615, which ties entity id entityId to app A_HSAS with the period
        // default plugin, a permission row for user 1 on the entity, and the given rows. Because
        // the JSON is built by concatenation, entity must be a plain name and rows a valid JSON
        // array.
        Store.get().seed(JSON.parseObject("{\"hsas_stepregistry\": [{\"id\": 615, \"entity\": " + entityId + ", \"app\": \"A_HSAS\","
            + " \"pagepluginent\": [{\"fromplugin\": \"kd.swc.hsas.formplugin.web.calstep.preplugin.param.StepBizDataTimeDefaultPlugin\"}]}],"
            + " \"perm_userperm\": [{\"user\": 1, \"entity\": \"" + entity + "\", \"permitem\": \"47150e89000000ac\", \"org\": 0}],"
            + " \"" + entity + "\": " + rows + "}"));
        // Sub-step 842 under step 840 is the page that shows the seeded entity.
        return step(1, 840, 842);
    }

    @Test
    void payDetailStepOpensAsListWithTaskPeriodOnPayrollDate() {
        // Entity object 515 must exist, as hsas_paydetail in A_HSAS, before the registry row can
        // point at it.
        Store.get().seed(JSON.parseObject("{\"bos_entityobject\": [{\"id\": 515, \"number\": \"hsas_paydetail\", \"bizappid\": \"A_HSAS\"}]}"));
        String shown = periodStep(515, "hsas_paydetail", "[{\"id\": 1301, \"number\": \"PD01\", \"payrolldate\": \"2026-03-31\"}]");
        // The period plugin puts a payrolldate lower bound from the task period on the list,
        // printed in Date.toString form.
        assertTrue(shown.contains("rows: 1 filters [payrolldate >= Sun Mar 01") && shown.contains("number=PD01"), shown);
    }

    @Test
    void attendanceStepShowsTheTaskPeriodThroughItsMonthRangeFilter() {
        // The two attendance rows start in different months, and only A3 falls inside the task
        // period's month range.
        String shown = periodStep(513, "hsas_attbizdatasummary", "[{\"id\": 1501, \"identifynumber\": \"A3\", \"attstartdate\": \"2026-03-01\"},"
            + " {\"id\": 1502, \"identifynumber\": \"A5\", \"attstartdate\": \"2026-05-01\"}]");
        assertTrue(shown.contains("rows: 1 ") && shown.contains("identifynumber=A3"), shown);
    }

    @Test
    void stepWithoutQueryPermissionShowsNotice() {
        // Without the seeded permission row, sub-step 842 shows a notice that names the entity and
        // the query right.
        String shown = step(1, 840, 842);
        assertTrue(shown.contains("您没有“考勤业务数据汇总”的“查询”权限。"), shown);
    }

    @Test
    void leavingAStepClosesItsPageWithoutItsPlugIns() {
        // “其他业务数据”步骤显示非经常性业务数据：其列表插件在关闭时会关掉父页面
        DynamicObject entity = Store.get().find("bos_entityobject", 504L);
        // Renaming entity object 504 makes the 其他业务数据 step show hsas_nonrecurbizdata.
        entity.set("number", "hsas_nonrecurbizdata");
        Store.get().put("bos_entityobject", entity);
        DynamicObject perm = Store.get().find("perm_userperm", 3005L);
        // Permission row 3005 is pointed at the renamed entity and put back with id 0, so the step
        // page can load.
        perm.set("id", 0L);
        perm.set("entity", "hsas_nonrecurbizdata");
        Store.get().put("perm_userperm", perm);
        step(1, 820, 822);
        runner.exec("focus hsas_calstep");
        // Leaving 822 for 823 must close 822's page without its plugins running. Otherwise the
        // list plugin would close the wizard, and the focus below would fail to find hsas_calstep.
        runner.exec("tab steptabap_820 substeptabpage_823");
        assertTrue(runner.exec("focus hsas_calstep").contains("== hsas_calstep"));
    }

    @Test
    void changeSchemeAndTaskRebuildWizard() {
        runner.exec("open hsas_calstep calTaskId=1L");
        runner.exec("focus hsas_calstep");
        // changecfg opens the scheme picker, filtered on the task's create org, status C and
        // enabled.
        String shown = runner.exec("click changecfg");
        assertTrue(shown.contains("rows: 2 filters [createorg = 100, status = C, enable = 1]"), shown);
        runner.exec("select 801");
        runner.exec("op returndata");
        // Returning scheme 801 writes it into calstepcfg of task 1 in the store.
        assertEquals(801L, Store.get().find("hsas_calpayrolltask", 1L).getLong("calstepcfg"));
        runner.exec("focus hsas_calstep");
        runner.exec("click changetask");
        runner.exec("select 2");
        shown = runner.exec("op returndata");
        // Choosing task 2 rebuilds the wizard, whose person list now filters on task 2.
        assertTrue(shown.contains("rows: 1 filters [caltask.id = 2, caltask.id = 2]"), shown);
        runner.exec("focus hsas_calstep");
        assertEquals("2026年3月华南月薪", runner.current().getState("caltaskname", "text"));
    }

    @Test
    void changeSchemeRefusedWithoutModifyPermission() {
        // Deleting permission row 3000 removes the modify right on the payroll task.
        Store.get().delete("perm_userperm", 3000L);
        runner.exec("open hsas_calstep calTaskId=1L");
        runner.exec("focus hsas_calstep");
        assertEquals(Boolean.FALSE, runner.current().getState("changecfg", "visible"));
        // The button is hidden, and a click that still arrives is refused with the permission
        // message.
        assertTrue(runner.exec("click changecfg").contains("无“薪资核算任务”的“修改”权限"));
    }

    @Test
    void unauditedOrChangedSchemeAsksAndClosesOrReloads() {
        String shown = runner.exec("open hsas_calstep calTaskId=3L");
        // Task 3's scheme is not audited, so the wizard asks before closing.
        assertTrue(shown.contains("算发薪向导方案不为“已审核”，无法查看向导。"), shown);
        FormView wizard = runner.current();
        runner.exec("answer Yes");
        assertTrue(wizard.isClosed());

        runner.exec("open hsas_calstep calTaskId=1L");
        DynamicObject cfg = Store.get().find("hsas_calstepcfg", 800L);
        // Giving scheme 800 a newer modifytime after the wizard loaded makes the next tab switch
        // detect the change.
        cfg.set("modifytime", new Date());
        Store.get().put("hsas_calstepcfg", cfg);
        runner.exec("focus hsas_calstep");
        shown = runner.exec("tab tabap steptabpage_850");
        assertTrue(shown.contains("算发薪向导方案发生变化，向导页面将重新加载。"), shown);
        shown = runner.exec("answer Yes");
        // Answering Yes reloads the wizard onto task 1's person list.
        assertTrue(shown.contains("rows: 2 filters [caltask.id = 1, caltask.id = 1]"), shown);
    }

    @Test
    void stepListAndClickOnStepName() {
        runner.exec("open hsas_calstep calTaskId=1L");
        runner.exec("focus hsas_calstep");
        runner.exec("click viewallstep");
        Map<?, ?> data = (Map<?, ?>) runner.current().getState("customcontrolap", "data");
        // The step overview holds the current step id as a string, plus all six parent steps.
        assertEquals("830", data.get("currentStepId"));
        assertEquals(6, ((List<?>) data.get("steps")).size());
        // A clickName event carrying a sub-step id jumps the wizard to that sub-step, here 852.
        assertTrue(runner.exec("custom customcontrolap event:clickName {\"id\":\"852\"}").contains("4月申报"));
        runner.exec("focus hsas_calstep");
        assertTrue(runner.exec("click viewtask").contains("opened: hsas_calpayrolltask (MainNewTabPage)"));
        // viewtask opens the task bill in a new main tab, with task 1 as its pk.
        assertEquals(1L, ((kd.bos.bill.BillShowParameter) runner.current().getFormShowParameter()).getPkId());
    }

    @Test
    void schemeEditorShowsChosenStepAndPicksButtons() {
        runner.exec("open hsas_calstepcfg pkId=800 status=EDIT");
        // The editor opens on the first step, 核算名单.
        assertEquals("核算名单", runner.current().getState("pagename", "text"));
        // stepname_<id> buttons select a step, and the editor shows that step's settings.
        runner.exec("click stepname_821");
        FormView cfg = runner.current();
        assertEquals("社保数据", cfg.getState("pagename", "text"));
        assertEquals("薪资核算组", cfg.getModel().getValue("tasktargetshow"));
        assertEquals("代扣日期", cfg.getModel().getValue("periodtargetshow"));
        // Common filter columns are listed as key(label).
        assertEquals(List.of("payrollgroup(薪资核算组)", "withholddate(代扣日期)"), cfg.getState("commonfiltercolumns", "items"));
        runner.exec("click btns");
        // The button picker preselects the buttons already configured; here only row 0.
        assertEquals("[0]", runner.current().getState("entryentity", "selected"));
        runner.exec("select entryentity 0 2");
        runner.exec("click btnok");
        assertEquals("引出;新增", cfg.getModel().getValue("btns"));
        // Labels are joined with ";" into btns, and keys with "," into the buttons field of row 6.
        assertEquals("btnexport,btnnew", cfg.getModel().getValue("buttons", 6));
    }

    @Test
    void fieldPickersKeepTypesAndRejectNonFields() {
        runner.exec("open hsas_calstepcfg pkId=800 status=EDIT");
        runner.exec("click stepname_821");
        FormView cfg = runner.current();
        // The target field picker refuses until the query field is set.
        assertTrue(runner.exec("click calpersontargetshow").contains("请先选择“核算名单查询字段”。"));
        runner.exec("click calpersonfieldshow");
        // Tree nodes are addressed as entity.field.
        runner.exec("node tv_fields hsas_calperson.salaryfile");
        runner.exec("click btnok");
        assertEquals("salaryfile", cfg.getModel().getValue("calpersonfield", 6));
        runner.exec("click calpersontargetshow");
        runner.exec("node tv_fields hsas_insurancedata");
        // Picking the entity node itself, rather than one of its fields, is refused.
        assertTrue(runner.exec("click btnok").contains("不能把“社保数据”作为查询字段。"));
        runner.exec("node tv_fields hsas_insurancedata.salaryfile");
        runner.exec("click btnok");
        assertEquals("salaryfile", cfg.getModel().getValue("calpersontarget", 6));
        runner.exec("click periodtargetshow");
        runner.exec("node tv_fields hsas_insurancedata.payrollgroup");
        // payrollgroup does not match the type of the period field it would pair with.
        assertTrue(runner.exec("click btnok").contains("字段类型不一致"));
        runner.exec("click btncancel");
        runner.exec("set periodstartfieldshow -");
        // Only one of the period start and end fields may be "-" (unlimited). The second is
        // refused, and periodendfield keeps enddate.
        assertTrue(runner.exec("set periodendfieldshow -").contains("只能有一个选择“不限”"));
        assertEquals("enddate", cfg.getModel().getValue("periodendfield", 6));
    }

    @Test
    void deleteStepRemovesChildrenAndSkipRows() {
        runner.exec("open hsas_calstepcfg pkId=800 status=EDIT");
        // Deleting with no row selected is refused.
        assertTrue(runner.exec("click btndelentry").contains("请选择要执行的数据。"));
        runner.exec("select cfgtreeent 10");
        runner.exec("click btndelentry");
        runner.exec("answer Yes");
        FormView cfg = runner.current();
        // Deleting row 10 and confirming also removes its child rows and the skip rows that point
        // at them, leaving 17 tree rows and 2 skip rows.
        assertEquals(17, cfg.getModel().getEntryRowCount("cfgtreeent"));
        assertEquals(2, cfg.getModel().getEntryRowCount("stepdefpageent"));
        runner.exec("op save");
        // Saving persists the 17 remaining tree rows.
        assertEquals(17, Store.get().find("hsas_calstepcfg", 800L).getDynamicObjectCollection("cfgtreeent").size());
    }

    @Test
    void copySettingNextStepAndCloseWithChanges() {
        runner.exec("open hsas_calstepcfg pkId=800 status=EDIT");
        runner.exec("click stepname_813");
        runner.exec("click copysetting");
        String shown = runner.exec("print");
        // The copy picker leaves out the step being edited (813).
        assertFalse(shown.contains("cfgid=813"), shown);
        runner.exec("select entryentity 1");
        assertTrue(runner.exec("click btnok").contains("引用成功。"));
        FormView cfg = runner.current();
        assertEquals(603L, ((DynamicObject) cfg.getModel().getValue("entity", 3)).getLong("id"));
        // Copying from picker row 1 fills entity 603 and iscalpersonfilter into tree row 3.
        assertEquals(Boolean.TRUE, cfg.getModel().getValue("iscalpersonfilter", 3));
        runner.exec("click nextstep");
        // nextstep moves to the second tab and shows the laststep button.
        assertEquals("tabpageap_2", cfg.getState("tabap", "current"));
        assertEquals(Boolean.TRUE, cfg.getState("laststep", "visible"));
        shown = runner.exec("close");
        // Closing with unsaved changes names the changed step and offers to exit directly.
        assertTrue(shown.contains("步骤详情配置“准备>档案历史”") && shown.contains("直接退出"), shown);
        runner.exec("answer Yes");
        assertTrue(cfg.isClosed());
        // Exiting without saving leaves the stored row 3 without a calpersonfield.
        assertNull(Store.get().find("hsas_calstepcfg", 800L).getDynamicObjectCollection("cfgtreeent").get(3).get("calpersonfield"));
    }

    @Test
    void viewingAStepIsNoChangeToAskAboutOnClose() {
        runner.exec("open hsas_calstepcfg pkId=800 status=EDIT");
        FormView cfg = runner.current();
        runner.exec("click stepname_821");
        // Only selecting a step does not count as a change, so close needs no confirm.
        assertFalse(runner.exec("close").contains("confirm"));
        assertTrue(cfg.isClosed());
    }

    @Test
    void copiedSchemeSkipRowsPointAtTheCopiedSteps() {
        // iscopy uses the bool: prefix for a boolean parameter; the scheme is copied from 800.
        runner.exec("open hsas_calstepcfg copyfrom=800L iscopy=bool:true");
        FormView cfg = runner.current();
        assertEquals("发放>代发单", cfg.getModel().getValue("skipstepdetail", 2));
        Object newId = cfg.getModel().getEntryEntity("cfgtreeent").get(11).getPkValue();
        assertFalse(Long.valueOf(841L).equals(newId));
        // The copied skip row keeps its label, but its stepentid now points at the new pk of tree
        // row 11, not the old 841.
        assertEquals(newId, cfg.getModel().getValue("stepentid", 2));
    }

    @Test
    void skipStepPickerLeavesOutChosenSteps() {
        runner.exec("open hsas_calstepcfg pkId=800 status=EDIT");
        // The skip step picker reads the current skip row, so it is set to row 2 before clicking.
        runner.current().getModel().setEntryCurrentRowIndex("stepdefpageent", 2);
        String shown = runner.exec("click skipstepdetail");
        // Steps 810 and 811, which are already chosen, are left out of the picker.
        assertFalse(shown.contains("cfgid=811") || shown.contains("cfgid=810"), shown);
        assertTrue(runner.exec("click btnok").contains("请选择一行数据。"));
        runner.exec("select entryentity 7");
        runner.exec("click btnok");
        assertEquals("个税>个税档案", runner.current().getModel().getValue("skipstepdetail", 2));
        // Picker row 7 fills both the skip label and stepentid 851.
        assertEquals(851L, runner.current().getModel().getValue("stepentid", 2));
    }

    @Test
    void registryTreeListFiltersByCloudAndApp() {
        String shown = runner.exec("open hsas_stepregistrylist");
        // The registry list shows 15 pages and leaves out the disabled one.
        assertTrue(shown.contains("rows: 15") && !shown.contains("停用页面"), shown);
        assertTrue(runner.exec("node treeview A_PCS").contains("rows: 3"));
        // Tree nodes narrow the list by app (A_PCS) or by cloud (2TAX), and btnnew stays hidden.
        assertTrue(runner.exec("node treeview 2TAX").contains("rows: 2"));
        assertEquals(Boolean.FALSE, runner.current().getState("btnnew", "visible"));
    }

    @Test
    void registryEditLocksPresetAndFollowsEntity() {
        runner.exec("open hsas_stepregistry pkId=601 status=EDIT");
        // Preset registry row 601 has its base info locked, while the parameter area stays
        // visible.
        assertEquals(Boolean.FALSE, runner.current().getState("fs_baseinfo", "enable"));
        assertEquals(Boolean.TRUE, runner.current().getState("paramap", "visible"));
        runner.exec("open hsas_stepregistry");
        String shown = runner.exec("f7 entity");
        // The entity F7 opens the generic form picker with 10 rows, without itc_taxfile.
        assertTrue(shown.contains("通用表单选择") && shown.contains("rows: 10") && !shown.contains("itc_taxfile"), shown);
        runner.exec("select 503");
        runner.exec("op returndata");
        // Choosing entity 503 sets the app to A_HSAS and shows the filter area.
        assertEquals("A_HSAS", runner.current().getModel().getValue("app"));
        assertEquals(Boolean.TRUE, runner.current().getState("filterap", "visible"));
        runner.exec("set entity 514");
        assertEquals("A_OFF", runner.current().getModel().getValue("app"));
        // Setting entity 514 switches the app to A_OFF and hides the filter area again.
        assertEquals(Boolean.FALSE, runner.current().getState("filterap", "visible"));
    }
}
