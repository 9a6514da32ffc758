/*
 * Drives the payroll accounting group, payroll scene, preview-person configuration and proration
 * rule forms through the Runner, asserting on printed form state and saved Store records. The
 * state helper reads a control property from the form in focus, so each key must name a control on
 * that form. The group tests cover retro fields, F7 filters, save checks and the
 * confirm-before-save dialog. The scene tests cover rule-group tabs, adding, modifying, deleting
 * and renaming groups while other languages are kept, salary calc styles, the business-item picker
 * and paste handling. The preview tests check required input and which persons the scene's rules
 * admit, and the proration tests check the area-switch confirmation and precision defaults.
 */
package kd.swc.hsas.formplugin.web.basedata;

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

/**
 * 薪资核算组、薪资核算场景（规则分组与业务项目选择）、预览人员筛选、分段折算规则，经替身宿主从打开表单起执行。
 */
class PayrollSceneTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/payrollscene.json")));
    }

    /**
     * Indexed keys such as calbordermulbd[0] address the control in one entry row, so the same
     * field can be checked row by row.
     */
    private Object state(String key, String name) {
        return runner.current().getState(key, name);
    }

    @Test
    void payrollGroupRetroFieldsAndFilters() {
        runner.exec("open hsas_payrollgrp pkId=401 status=EDIT");
        // The retro settings stay hidden until isenableretro is set to true.
        assertEquals(Boolean.FALSE, state("retrocfg", "visible"));
        runner.exec("set isenableretro true");
        // 方式 1 使补发日期必录，换成方式 2 后它隐藏：保存时不再要求它
        runner.exec("set retrodatemethod 1");
        runner.exec("set retrodatemethod 2");
        assertEquals(Boolean.TRUE, state("preperiodcount", "mustInput"));
        assertEquals(Boolean.FALSE, state("retrodate", "visible"));
        // The working-plan F7 is filtered by the group's country id, which is 1 here.
        assertTrue(runner.exec("f7 workingplan").contains("rows: 1 filters [countryid = 1]"));
        runner.exec("close");
        runner.exec("set preperiodcount 40");
        // 40 lies outside the 1 to 36 range that save checks, so the save is refused; setting 3
        // then passes that check.
        assertTrue(runner.exec("click bar_save").contains("前序期间个数只能是1-36。"));
        runner.exec("set preperiodcount 3");
        runner.exec("set retrocfg 31");
        // Changing the country clears retro config 31. The F7 then offers two rows, and 32 is
        // picked from them.
        runner.exec("set country 2");
        assertNull(runner.current().getModel().getValue("retrocfg"));
        assertTrue(runner.exec("f7 retrocfg").contains("rows: 2 "));
        runner.exec("select 32");
        runner.exec("op returndata");
        assertTrue(runner.exec("click bar_save").contains("save: success"));
        // The stored record holds 3, the value that replaced the refused 40.
        assertEquals(3, Store.get().find("hsas_payrollgrp", 401L).getInt("preperiodcount"));
    }

    @Test
    void payrollGroupWithoutScenesAsksBeforeSaving() {
        runner.exec("open hsas_payrollgrp pkId=402 status=EDIT");
        runner.exec("set name 新核算组");
        // A group with no scenes opens a confirm dialog before writing, so the stored name stays
        // the old one until OK is clicked.
        assertTrue(runner.exec("click bar_save").contains("opened: hsbp_confirmdlg"));
        assertEquals("新建核算组", Store.get().find("hsas_payrollgrp", 402L).getString("name"));
        // Cancel writes nothing. Only a second save answered with OK stores the new name.
        runner.exec("click btncancel");
        assertEquals("新建核算组", Store.get().find("hsas_payrollgrp", 402L).getString("name"));
        runner.exec("click bar_save");
        assertTrue(runner.exec("click btnok").contains("save: success"));
        assertEquals("新核算组", Store.get().find("hsas_payrollgrp", 402L).getString("name"));
    }

    @Test
    void sceneGroupsSwitchAndDelete() {
        String shown = runner.exec("open hsas_payrollscene pkId=41 status=EDIT");
        // The scene opens on a group that has a second entry row, and both row 0's business-item
        // field and schemeaftercal start disabled.
        assertTrue(shown.contains("entryentity[1] {seq=2, id="), shown);
        assertEquals(Boolean.FALSE, state("calbordermulbd[0]", "enable"));
        assertEquals(Boolean.FALSE, state("schemeaftercal", "enable"));
        // The second group tab reloads the entries for that group, which has no second row, and
        // records chooseindex 2.
        shown = runner.exec("click rulegroupsap_2");
        assertTrue(!shown.contains("entryentity[1]") && shown.contains("chooseindex=2"), shown);
        // The first delete removes the chosen group. The second would leave no group at all and is
        // refused.
        runner.exec("click bar_delgroup");
        assertTrue(runner.exec("click bar_delgroup").contains("“规则分组”不允许为空"));
        runner.exec("click bar_save");
        DynamicObject saved = Store.get().find("hsas_payrollscene", 41L);
        // The saved groupcontent keeps the remaining group's name and drops the deleted one.
        assertTrue(saved.getString("groupcontent").contains("正式员工") && !saved.getString("groupcontent").contains("实习生"));
    }

    @Test
    void sceneGroupAddRefusesUsedIndexAndModifyRenames() {
        runner.exec("open hsas_payrollscene pkId=41 status=EDIT");
        runner.exec("click bar_addgroup");
        runner.exec("set name 临时工");
        runner.exec("set index 2");
        // Index 2 already belongs to an existing group, so OK is refused. Index 3 is accepted and
        // becomes the chosen group.
        assertTrue(runner.exec("click btnok").contains("序号2已被其他分组使用。"));
        runner.exec("set index 3");
        assertTrue(runner.exec("click btnok").contains("chooseindex=3"));
        // Modify opens the dialog prefilled with the chosen group's name and index.
        assertTrue(runner.exec("click bar_modifygroup").contains("data: {name=临时工, index=3}"));
        runner.exec("set name 临时用工");
        runner.exec("click btnok");
        runner.exec("click bar_save");
        // Group names are saved as a map keyed by language, here containing zh_CN only.
        assertTrue(Store.get().find("hsas_payrollscene", 41L).getString("groupcontent").contains("{\"index\":3,\"name\":{\"zh_CN\":\"临时用工\"}"));
    }

    @Test
    void sceneGroupRenameKeepsOtherLanguages() {
        DynamicObject scene = Store.get().find("hsas_payrollscene", 41L);
        // Adds an en_US name to the stored group so the check below can show that a rename changes
        // only zh_CN.
        scene.set("groupcontent", scene.getString("groupcontent").replace("{\"zh_CN\":\"正式员工\"}", "{\"zh_CN\":\"正式员工\",\"en_US\":\"Regular\"}"));
        Store.get().put("hsas_payrollscene", scene);
        runner.exec("open hsas_payrollscene pkId=41 status=EDIT");
        runner.exec("click bar_modifygroup");
        runner.exec("set name 正式职工");
        runner.exec("click btnok");
        runner.exec("click bar_save");
        String saved = Store.get().find("hsas_payrollscene", 41L).getString("groupcontent");
        assertTrue(saved.contains("\"zh_CN\":\"正式职工\"") && saved.contains("\"en_US\":\"Regular\""), saved);
    }

    @Test
    void sceneStylesAndBizItemPickerAndPaste() {
        runner.exec("open hsas_payrollscene pkId=41 status=EDIT");
        runner.exec("click rulegroupsap_2");
        // Adding style 72 while group 2 is chosen yields one entry row with attach condition 0,
        // and style 71 is absent from the output.
        runner.exec("click add_salary_cal_cstyle");
        runner.exec("select 72");
        String shown = runner.exec("op returndata");
        assertTrue(shown.contains("entryentity[0] {seq=1, id=") && shown.contains("salarycalcstyle=72(计件工资), attachcondition=0}"), shown);
        assertTrue(!shown.contains("71(固定薪资)"), shown);
        // Row 0's attach condition is set to 1 before that row's business-item picker is opened.
        runner.exec("set entryentity.attachcondition 0 1");
        runner.exec("f7 calbordermulbd 0");
        // Tree node 82 narrows the picker and 91 is picked. After the root node is chosen and the
        // search run, only 92 is shown, and picking it keeps 91 as well, so picks build up across
        // searches.
        runner.exec("node treeviewap 82");
        runner.exec("select bizitembilllistap 91");
        runner.exec("node treeviewap bizItemRootNode");
        assertTrue(runner.exec("search searchap 计件").contains("shown=[92(计件数量)]"));
        shown = runner.exec("select bizitembilllistap 92");
        assertTrue(shown.contains("91(夜班补贴)") && shown.contains("92(计件数量)]"), shown);
        // Unpicking 91 leaves 92, so confirm returns [92].
        assertTrue(runner.exec("unpick f7selectedlistap 91").contains("items=[92(计件数量)]"));
        assertTrue(runner.exec("click btn_confirm").contains("returned from hsas_sencebizitemf7: [92]"));
        // The picked items are written into groupcontent for the chosen group, together with its
        // calc style and attach condition.
        assertTrue(runner.current().getModel().getDataEntity().getString("groupcontent")
            .contains("{\"attachcondition\":\"1\",\"bizItems\":[92],\"calcstyle\":72}"));
        // Pasting x into attach condition disables row 0's business-item field and empties its
        // items.
        runner.exec("paste entryentity.attachcondition 0 x");
        assertEquals(Boolean.FALSE, state("calbordermulbd[0]", "enable"));
        assertTrue(runner.current().getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("calbordermulbd").isEmpty());
    }

    @Test
    void bizItemPickerRemoveAllLeavesNothingPicked() {
        runner.exec("open hsas_sencebizitemf7");
        runner.exec("select bizitembilllistap 91");
        // Unpick with no id removes every picked item, so confirm returns an empty list.
        runner.exec("unpick f7selectedlistap");
        assertTrue(runner.exec("click btn_confirm").contains("returned from hsas_sencebizitemf7: []"));
    }

    @Test
    void sceneNeedsOrgBeforeStyles() {
        runner.exec("open hsas_payrollscene");
        // A new scene has no org, so adding a style is refused before any picker opens.
        assertTrue(runner.exec("click add_salary_cal_cstyle").contains("请先维护“算发薪管理组织”。"));
    }

    @Test
    void previewListsPersonsTheSceneRulesAdmit() {
        runner.exec("open hsas_calpreviewpersoncfg");
        // payrollscene starts disabled, and confirm with nothing filled asks for the common filter
        // setting.
        assertEquals(Boolean.FALSE, state("payrollscene", "enable"));
        assertTrue(runner.exec("click btnconfirm").contains("“常用筛选设置”必填"));
        runner.exec("set payrollgroup 401");
        runner.exec("f7 payrollscene");
        runner.exec("select 451");
        runner.exec("op returndata");
        runner.exec("set period 61");
        // Row 1 gets attach condition 1 with no business items. Confirm rejects this and names the
        // row by its 1-based number, 2.
        runner.exec("set entryentity.attachcondition 1 1");
        runner.exec("set entryentity.calbordermulbd 1 null");
        assertTrue(runner.exec("click btnconfirm").contains("常用筛选第2行业务项目不允许为空。"));
        // With [92] filled, confirm lists persons 801 and 802 as the filter on the opened list.
        runner.exec("set entryentity.calbordermulbd 1 [92]");
        String shown = runner.exec("click btnconfirm");
        assertTrue(shown.contains("rows: 2 filters [id in [801, 802]]"), shown);
    }

    @Test
    void previewOpensWithoutScene() {
        runner.exec("open hsas_calpreviewpersoncfg");
        // Adding style 72 without choosing a scene is enough for confirm to open the person list.
        runner.exec("click btnaddstyle");
        runner.exec("select 72");
        runner.exec("op returndata");
        String shown = runner.exec("click btnconfirm");
        assertTrue(shown.contains("opened: hsas_previewpersonlist"), shown);
    }

    @Test
    void prorationRuleAreaSwitchAndFormulaFilter() {
        runner.exec("open hsas_prorationrule pkId=1301 status=EDIT");
        // The numerator F7 offers one row for the rule as stored.
        assertTrue(runner.exec("f7 numerator").contains("rows: 1 "));
        runner.exec("close");
        // Switching the area type asks first; Cancel keeps it at 1.
        assertTrue(runner.exec("set areatype 2").contains("切换后，将清空“分段折算规则”。是否切换？"));
        runner.exec("answer Cancel");
        assertEquals("1", runner.current().getModel().getDataEntity().getString("areatype"));
        // Yes switches the area and clears the numerator.
        runner.exec("set areatype 2");
        runner.exec("answer Yes");
        assertNull(runner.current().getModel().getValue("numerator"));
        // The numerator picker then needs a country: country 2 offers two rows, and setting bsed
        // to 2025-12-01 leaves none.
        assertTrue(runner.exec("f7 numerator").contains("请先维护国家/地区。"));
        runner.exec("set country 2");
        assertTrue(runner.exec("f7 numerator").contains("rows: 2 "));
        runner.exec("close");
        runner.exec("set bsed 2025-12-01");
        assertTrue(runner.exec("f7 numerator").contains("rows: 0"));
    }

    @Test
    void newProrationRuleDefaultsPrecision() {
        String shown = runner.exec("open hsas_prorationrule");
        // A new rule defaults to precision 1110 and rounding 1010, and the precision F7 excludes
        // ids 1010 and 1020.
        assertTrue(shown.contains("dataprecision=1110(保留两位小数)") && shown.contains("dataround=1010(四舍五入)"), shown);
        assertTrue(runner.exec("f7 dataprecision").contains("filters [id not in [1010, 1020]]"));
    }
}
