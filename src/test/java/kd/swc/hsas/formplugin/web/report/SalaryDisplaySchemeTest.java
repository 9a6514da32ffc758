/*
 * Tests the salary report display scheme form for four report types. A stored scheme is opened by
 * pkId, and a new one by reportformid. Tests tick nodes in the treeviewap column tree, add them
 * with do_addcolumn, and then check three things: the entryentity rows, the control states the
 * form sets for each report type, and the save checks, some of which ask for confirmation. Saved
 * results are read back from the Store. One test checks that deleting a scheme also deletes its
 * shared copies.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * 薪资报表显示方案：四种报表的列树、缺省列、加列与保存规则，经替身宿主从打开方案起执行。
 */
class SalaryDisplaySchemeTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/rptdisplayscheme.json")));
    }

    /**
     * Column rows of whichever form is current, so the helper follows the form after it is
     * reopened.
     */
    private DynamicObjectCollection rows() {
        return runner.current().getModel().getEntryEntity("entryentity");
    }

    @Test
    void sharedSchemeTakesSourceReportAndTagsGroupsBelowTop() {
        // Scheme 902 is a shared copy; its report type is taken from its source as
        // hsas_salarysumrpt, and with schmview_hide=1 the left panel stays visible.
        runner.exec("open hsas_rptdisplayscheme pkId=902 schmview_hide=1");
        FormView view = runner.current();
        assertEquals("hsas_salarysumrpt", view.getFormShowParameter().getCustomParam("reportformid"));
        assertEquals("实发合计", rows().get(0).getString("fieldname"));
        assertEquals("薪资项目", rows().get(0).getString("fieldgroup"));
        // Loading the stored columns does not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        assertNull(view.getState("splitcontainerap", "hide_left"));
        // Both the dimension group and adminorg are ticked, yet only adminorg is added, tagged
        // with group 维度 and the dimension flag.
        runner.exec("node treeviewap dimension");
        runner.exec("node treeviewap adminorg");
        runner.exec("op do_addcolumn");
        assertEquals(2, rows().size());
        DynamicObject added = rows().get(1);
        assertEquals("adminorg", added.getString("fieldvalue"));
        assertEquals("维度", added.getString("fieldgroup"));
        assertTrue(added.getBoolean("isdimension"));
    }

    @Test
    void summaryWithoutDimensionSavesOnlyAfterConfirm() {
        runner.exec("open hsas_rptdisplayscheme pkId=902");
        // A summary scheme with no dimension column asks for confirmation before saving; answering
        // No leaves the stored entry at its single row.
        assertTrue(runner.exec("op save").contains("未选择维度列，全部数据将汇总为一行，是否保存？"));
        runner.exec("answer No");
        assertEquals(1, Store.get().find("hsas_rptdisplayscheme", 902L).getDynamicObjectCollection("entryentity").size());
        // item_201 is not a dimension, so the confirmation appears again, and Yes stores both
        // rows.
        runner.exec("node treeviewap item_201");
        runner.exec("op do_addcolumn");
        runner.exec("op save");
        assertTrue(runner.exec("answer Yes").contains("save: success"));
        assertEquals(2, Store.get().find("hsas_rptdisplayscheme", 902L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void newDetailSchemeHasBasicColumnsAndAddsOnlyTickedFields() {
        // A new detail scheme starts with four basic columns, and the shown tree lists the salary
        // items 应发合计 and 实发合计.
        String shown = runner.exec("open hsas_rptdisplayscheme reportformid=hsas_salarydetailrpt");
        assertEquals(4, rows().size());
        assertEquals("基本信息", rows().get(3).getString("fieldgroup"));
        assertTrue(shown.contains("薪资项目[应发合计, 实发合计]"), shown);
        FormView view = runner.current();
        // For the detail report the dimension field is hidden and the left split panel is
        // collapsed.
        assertEquals(Boolean.FALSE, view.getState("isdimension", "visible"));
        assertEquals(Boolean.TRUE, view.getState("splitcontainerap", "hide_left"));
        // Adding with nothing ticked is refused.
        assertTrue(runner.exec("op do_addcolumn").contains("请勾选要显示的列"));
        // Three nodes are ticked, but only one row is added: item_203, as 实发合计 in group 薪资项目.
        runner.exec("node treeviewap salaryitem");
        runner.exec("node treeviewap name");
        runner.exec("node treeviewap item_203");
        runner.exec("op do_addcolumn");
        assertEquals(5, rows().size());
        assertEquals("实发合计", rows().get(4).getString("fieldname"));
        assertEquals("薪资项目", rows().get(4).getString("fieldgroup"));
    }

    @Test
    void deptAndDiffSchemesCheckTheirColumnsBeforeSave() {
        runner.exec("open hsas_rptdisplayscheme reportformid=hsas_monthdeptsalsumrpt");
        // The department summary report hides the sort field.
        assertEquals(Boolean.FALSE, runner.current().getState("sort", "visible"));
        runner.exec("select entryentity 0");
        // Once the selected row is deleted, no columns are left and save refuses.
        runner.exec("op deleteentry");
        assertTrue(runner.exec("op save").contains("请至少选择一列。"));
        runner.exec("node treeviewap item_201");
        runner.exec("op do_addcolumn");
        // A salary item column alone still fails, because the department summary needs its
        // department column.
        assertTrue(runner.exec("op save").contains("部门汇总表必须显示部门列。"));
        runner.exec("close");
        runner.exec("open hsas_rptdisplayscheme reportformid=hsas_salarydiffrpt");
        // The diff report needs at least one salary item column; adding item_203 lets the save go
        // through.
        assertTrue(runner.exec("op save").contains("差异表请至少选择一个薪资项目列。"));
        runner.exec("node treeviewap item_203");
        runner.exec("op do_addcolumn");
        assertTrue(runner.exec("op save").contains("save: success"));
    }

    @Test
    void deletingASchemeDeletesItsSharedCopies() {
        runner.exec("open hsas_rptdisplayscheme pkId=901");
        // Deleting scheme 901 also deletes its shared copy 902, which is reported as one copy,
        // while 903 is kept.
        assertTrue(runner.exec("op delete").contains("已一并删除共享的方案1个。"));
        assertNull(Store.get().find("hsas_rptdisplayscheme", 902L));
        assertTrue(Store.get().find("hsas_rptdisplayscheme", 903L) != null);
    }
}
