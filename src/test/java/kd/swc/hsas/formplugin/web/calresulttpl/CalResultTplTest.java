/*
 * Tests the payroll result template form, which setUp opens on the calplatform fixture for every
 * test, through set, click, answer, return and f7 commands. They check defaults on a new template,
 * the confirm when saving a second default template, the undo or clear of groups after an org
 * change, and how returned item and person-field selections merge with the aliases already typed.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * 核算结果模板：默认人员字段、核算组与默认模板、组织变更、高亮、添加项目与人员字段，经替身宿主从打开表单起执行。
 */
class CalResultTplTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/calplatform.json")));
        runner.exec("open hsas_calresulttpl");
    }

    @Test
    void newTemplateGetsDefaultPersonFieldsAndHighlightRule() {
        FormView tpl = runner.current();
        // A new template starts with two person-field rows, and row 1 is the file number field.
        assertEquals(2, tpl.getModel().getEntryRowCount("payrolllist"));
        assertEquals("档案编号", tpl.getModel().getValue("fieldname", 1));
        assertEquals(Boolean.FALSE, tpl.getState("isdefault", "enable"));
        runner.exec("set ishighlight true");
        runner.exec("set highlightcolor #FF0000");
        // Turning highlight on makes the color required.
        assertEquals(Boolean.TRUE, tpl.getState("highlightcolor", "mustInput"));
        runner.exec("set ishighlight false");
        // Turning highlight off clears the color and hides the field.
        assertNull(tpl.getModel().getValue("highlightcolor"));
        assertEquals(Boolean.FALSE, tpl.getState("highlightcolor", "visible"));
    }

    @Test
    void defaultTemplateAsksBeforeReplacingOthers() {
        runner.exec("set org 100");
        runner.exec("set number TPL09");
        runner.exec("set name 新模板");
        runner.exec("set payrollgroups [300]");
        runner.exec("set isdefault 1");
        String shown = runner.exec("click bar_save");
        assertTrue(shown.contains("已存在默认模板，确认全部替换成当前模板？"), shown);
        // Until Yes is answered nothing is saved, so the store still holds 3 templates.
        assertEquals(3, Store.get().query("hsas_calresulttpl", null, null, -1).size());
        runner.exec("answer Yes");
        assertEquals(4, Store.get().query("hsas_calresulttpl", null, null, -1).size());
        // Saving the new default clears the default flag on template 2002.
        assertEquals("0", Store.get().find("hsas_calresulttpl", 2002L).getString("isdefault"));
        runner.exec("set payrollgroups [301]");
        // Changing the groups after save clears the default flag.
        assertNull(runner.current().getModel().getValue("isdefault"));
    }

    @Test
    void orgChangeClearsGroupsOrIsUndone() {
        runner.exec("set org 100");
        runner.exec("set payrollgroups [300]");
        assertTrue(runner.exec("set org 101").contains("需要重新进行内容设置"));
        // Cancel keeps org 100 and its one group.
        runner.exec("answer Cancel");
        FormView tpl = runner.current();
        assertEquals(100L, ((DynamicObject) tpl.getModel().getValue("org")).getLong("id"));
        assertEquals(1, tpl.getModel().getEntryRowCount("payrollgroups"));
        runner.exec("set org 101");
        runner.exec("answer Yes");
        assertEquals(0, tpl.getModel().getEntryRowCount("payrollgroups"));
        String shown = runner.exec("f7 payrollgroups");
        // After the switch to org 101, the group lookup lists only that org's one group.
        assertTrue(shown.contains("rows: 1") && shown.contains("华南月薪组"), shown);
    }

    @Test
    void addedItemsAndPersonFieldsKeepAliases() {
        // Adding items needs at least one payroll group.
        assertTrue(runner.exec("click additem").contains("请选择薪资核算组。"));
        runner.exec("set org 100");
        runner.exec("set payrollgroups [300]");
        assertTrue(runner.exec("click additem").contains("opened: hsas_calitemselect \"添加项目\""));
        runner.exec("return [{\"itemnumber\": \"SI001\", \"itemunicodeid\": \"U1\", \"itemname\": \"应发合计\"}, "
                + "{\"itemnumber\": \"SI002\", \"itemunicodeid\": \"U2\", \"itemname\": \"实发合计\"}]");
        FormView tpl = runner.current();
        assertEquals(2, tpl.getModel().getEntryRowCount("resultlist"));
        // Row 1 is SI002 from the first selection, and it gets the alias 到手.
        runner.exec("set resultlist.resultalias 1 到手");
        runner.exec("click additem");
        runner.exec("return [{\"itemnumber\": \"SI002\", \"itemunicodeid\": \"U2\"}, {\"itemnumber\": \"SI003\", \"itemunicodeid\": \"U3\"}]");
        assertEquals("SI002", tpl.getModel().getValue("itemnumber", 0));
        assertEquals("到手", String.valueOf(tpl.getModel().getValue("resultalias", 0)));
        // The list becomes the returned items: SI001 is dropped, SI002 moves to row 0 with its
        // alias kept, and SI003 is added, leaving 2 rows.
        assertEquals(2, tpl.getModel().getEntryRowCount("resultlist"));

        runner.exec("set payrolllist.alias 0 员工");
        assertTrue(runner.exec("click addperson").contains("opened: hsas_calpersonselect"));
        runner.exec("return [{\"fieldsource\": \"hsas_calperson\", \"itemname\": \"姓名\", \"field\": \"name\", \"number\": \"name\"}, "
                + "{\"fieldsource\": \"hsas_salaryfile\", \"itemname\": \"组织\", \"field\": \"salaryfile.org\", \"number\": \"salaryfile.org\"}]");
        // The alias typed on person row 0 survives the returned selection, and row 1 now holds
        // salaryfile.org.
        assertEquals("员工", String.valueOf(tpl.getModel().getValue("alias", 0)));
        assertEquals("salaryfile.org", tpl.getModel().getValue("fieldnumber", 1));
    }
}
