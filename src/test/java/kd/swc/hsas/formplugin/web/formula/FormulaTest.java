/*
 * Exercises the formula form hsas_formula, which each test opens in edit mode on formula 1001 from
 * examples/formula.json. Formula text is sent through the formulaeditor custom control, and
 * toolbar buttons are then clicked. Saving parses the keyword formula and stores a formatted
 * source, an executable expression and dependency fields; a bad formula is refused with a
 * line-numbered message and the stored expression stays unchanged. Simulation (analogcal) needs a
 * saved formula and evaluates it with values set on the input fields it builds, optionally filled
 * from a trial person's data.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 计算公式：编辑与保存时的解析、模拟计算、试算人员与属性值选择，经替身宿主从打开表单起执行。
 */
class FormulaTest {
    /**
     * The doubled backslash sends a literal \n through the command, and the saved source shows it
     * as a real line break.
     */
    private static final String GOOD = "custom formulaeditor // 达标计提\\n如果 [薪酬项目.业绩金额] >= 10000 并且 [支持项目.出勤天数] > 20 那么 "
        + "结果 = 取大值([薪酬项目.业绩金额] * 0.1, [业务项目.加班费.加班时长] * 50) 否则 结果 = 0 结束如果";

    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/formula.json")));
        runner.exec("open hsas_formula pkId=1001 status=EDIT");
    }

    @Test
    void saveParsesFormatsAndRecordsDependencies() {
        // The item tree nests business item properties under their item.
        assertTrue(runner.current().getState("itemtreeview", "nodes").toString().contains("业务项目[加班费[加班时长, 加班类型], 职级]"));
        runner.exec(GOOD);
        String shown = runner.exec("click bar_save");
        assertTrue(shown.contains("save: success"), shown);
        DynamicObject saved = Store.get().find("hsas_formula", 1001L);
        // Saving reformats the source, putting each branch on its own line and indenting the
        // branch bodies by four spaces.
        assertEquals("// 达标计提\n如果 [薪酬项目.业绩金额] >= 10000 并且 [支持项目.出勤天数] > 20 那么\n"
            + "    结果 = 取大值([薪酬项目.业绩金额] * 0.1, [业务项目.加班费.加班时长] * 50)\n否则\n    结果 = 0\n结束如果", saved.getString("originalexp"));
        // The executable form uses item codes and English keywords; a business item property is
        // joined to its item with _@_.
        assertEquals("if SL_YJJE >= 10000 and SP_CQTS > 20 then result = MAX ( SL_YJJE * 0.1 , BS_JBF_@_P_JBSC * 50 ) else result = 0 endif",
            saved.getString("executeexp"));
        // Referenced salary items, business items, their properties and functions are each stored
        // in separate fields.
        assertEquals("SL_YJJE", saved.getString("dependonsitem"));
        assertEquals("BS_JBF", saved.getString("dependonbsitem"));
        assertEquals("P_JBSC", saved.getString("bsitemprop"));
        assertEquals("MAX", saved.getString("dependonfunc"));
        assertTrue(saved.getString("uniquecodeexp").contains("结果 = MAX([SL.SL_YJJE] * 0.1, [BS.BS_JBF.P_JBSC] * 50)"));
    }

    @Test
    void saveRefusesBadFormulas() {
        runner.exec("custom formulaeditor 结果 = [薪酬项目.年终奖] * 0.1");
        // A reference to an item that is not available fails with its line number.
        assertTrue(runner.exec("click bar_save").contains("第1行引用的“[薪酬项目.年终奖]”不存在或不可用。"));
        runner.exec("custom formulaeditor 如果 [薪酬项目.业绩金额] > 1 那么 结果 = 1");
        assertTrue(runner.exec("click bar_save").contains("“如果”缺少对应的“结束如果”。"));
        runner.exec("custom formulaeditor 结果 = ([薪酬项目.业绩金额] * 2");
        assertTrue(runner.exec("click bar_save").contains("第1行的括号没有闭合。"));
        runner.exec("custom formulaeditor 结果 = [薪酬项目.业绩金额] [支持项目.出勤天数]");
        assertTrue(runner.exec("click bar_save").contains("第1行的“[支持项目.出勤天数]”前缺少运算符。"));
        // After every refusal the stored executeexp is still the original one.
        assertEquals("result = SL_YJJE * 0.1", Store.get().find("hsas_formula", 1001L).getString("executeexp"));
    }

    @Test
    void saveRefusesABranchAfterElseAndABrace() {
        runner.exec("custom formulaeditor 如果 [薪酬项目.业绩金额] > 1 那么 结果 = 1 否则 结果 = 2 否则 结果 = 3 结束如果");
        // A second 否则 after the first one is refused.
        assertTrue(runner.exec("click bar_save").contains("第1行的“否则”不能出现在“否则”之后。"));
        runner.exec("custom formulaeditor 结果 = [薪酬项目.业绩金额] * 2 {");
        assertTrue(runner.exec("click bar_save").contains("第1行有无法识别的字符“{”。"));
        assertEquals("result = SL_YJJE * 0.1", Store.get().find("hsas_formula", 1001L).getString("executeexp"));
    }

    @Test
    void refreshRebuildsTheFormulaConfigurationSoSubmitParses() {
        // refresh rebuilds the form's formula configuration, which submit needs in order to parse.
        runner.exec("op refresh");
        assertTrue(runner.exec("click bar_submit").contains("submit: success"));
    }

    @Test
    void operatorButtonsAndReadOnlyFormula() {
        // Operator buttons tell the editor to insert their keyword, with a leading space.
        assertTrue(runner.exec("click condition_if").contains("data={method=insertValue, value= 如果}"));
        DynamicObject submitted = Store.get().find("hsas_formula", 1001L);
        // With status C the reopened editor is read-only, and operator buttons only re-init it.
        submitted.set("status", "C");
        Store.get().put("hsas_formula", submitted);
        String shown = runner.exec("open hsas_formula pkId=1001 status=EDIT");
        assertTrue(shown.contains("readOnly=true"), shown);
        assertTrue(runner.exec("click oper_plus").contains("method=init"));
    }

    @Test
    void analogCalNeedsSavedFormula() {
        runner.exec("custom formulaeditor 结果 = [薪酬项目.业绩金额]");
        // Unsaved editor text blocks simulation.
        assertTrue(runner.exec("click analogcal").contains("请保存计算公式后再操作。"));
    }

    @Test
    void analogCalEvaluatesTheSavedFormula() {
        runner.exec("custom formulaeditor 数值 加班额 = [业务项目.加班费.加班时长] * 50\\n如果 [薪酬项目.业绩金额] / [支持项目.出勤天数] >= 500 那么 "
            + "结果 = 四舍五入(取大值([薪酬项目.业绩金额] * 0.1, 加班额) * [支持项目.出勤天数] / 21.75, 2) 否则 结果 = 加班额 结束如果");
        runner.exec("click bar_save");
        String shown = runner.exec("click analogcal");
        // Simulation builds an input tab for each business item and its property values.
        assertTrue(shown.contains("control bstabflex {items=[bs_jbf(加班费), bs_jbf_@_prop(属性值)]}"), shown);
        // fetchdata needs a trial person to be chosen first.
        assertTrue(runner.exec("click fetchdata").contains("请维护“试算人员”后再试。"));
        // With no values entered, attendance days are zero, so the division fails and names
        // SP_CQTS.
        assertTrue(runner.exec("click analogcal").contains("failmsg=除数“SP_CQTS”为零。"));
        runner.exec("set sl_yjje 20000");
        runner.exec("set sp_cqts 22");
        runner.exec("click bs_jbf_@_prop");
        runner.exec("set bs_jbf_@_p_jbsc 3");
        // Confirming the property dialog writes the property value into the simulation inputs.
        assertTrue(runner.exec("click confirm").contains("bs_jbf_@_p_jbsc=3"));
        // 日均 909.09 达标：max(2000, 3 * 50) * 22 / 21.75 = 2022.988… → 2022.99
        shown = runner.exec("click analogcal");
        // Results are printed with 18 decimal places.
        assertTrue(shown.contains("resultvalue=2022.990000000000000000"), shown);
        // 日均 454.55 不达标：加班额 3 * 50
        runner.exec("set sl_yjje 10000");
        // 10000 / 22 is about 454.55, below 500, so the else branch returns 3 * 50 = 150.
        assertTrue(runner.exec("click analogcal").contains("resultvalue=150.000000000000000000"));
    }

    @Test
    void analogCalRulesElseifExitAndUnimplementedFunction() {
        // 退出 in the else-if branch ends evaluation before the final line adds 10.
        runner.exec("custom formulaeditor 数值 奖金\\n如果 [支持项目.出勤天数] > 22 那么 奖金 = 1 否则如果 [支持项目.出勤天数] > 20 那么 结果 = 2 退出 "
            + "否则 奖金 = 取社保缴费基数([薪酬项目.业绩金额]) 结束如果\\n结果 = 奖金 + 10");
        runner.exec("click bar_save");
        runner.exec("click analogcal");
        runner.exec("set sp_cqts 21");
        // With 21 days, the else-if sets result 2 and exits.
        assertTrue(runner.exec("click analogcal").contains("resultvalue=2.000000000000000000"));
        runner.exec("set sp_cqts 23");
        // With 23 days, bonus is 1, and the last line gives 1 + 10 = 11.
        assertTrue(runner.exec("click analogcal").contains("resultvalue=11.000000000000000000"));
        runner.exec("set sp_cqts 20");
        // With 20 days, the else branch calls a function that simulation does not evaluate.
        assertTrue(runner.exec("click analogcal").contains("failmsg=函数“取社保缴费基数”在模拟计算中尚未实现。"));
    }

    @Test
    void analogCalReadsANumberWrittenWithoutItsLeadingZero() {
        runner.exec("custom formulaeditor 结果 = [薪酬项目.业绩金额] * .5");
        runner.exec("click bar_save");
        runner.exec("click analogcal");
        runner.exec("set sl_yjje 100");
        // .5 is read as 0.5, so 100 * 0.5 = 50.
        assertTrue(runner.exec("click analogcal").contains("resultvalue=50.000000000000000000"));
    }

    @Test
    void calPersonPickerFiltersReloadsWithTaskCurrencyAndFetches() {
        runner.exec(GOOD);
        runner.exec("click bar_save");
        runner.exec("click analogcal");
        String shown = runner.exec("f7 calperson");
        // By default the person picker hides persons already handled; isshowdealed shows them too.
        assertTrue(shown.contains("rows: 1 "), shown);
        assertTrue(runner.exec("set isshowdealed true").contains("rows: 2 "));
        runner.exec("select 701");
        shown = runner.exec("op returndata");
        assertTrue(shown.contains("数据发生变更"), shown);
        // Choosing person 701 reports a data change and fills the exchange rate table, date and
        // currency from the person's task.
        assertTrue(shown.contains("calperson=701(张三), exratetable=601(基准汇率表), exratedate=2026-11-30, currency=1(人民币)"), shown);
        // The currency comes from the task, so its field is locked.
        assertEquals(Boolean.FALSE, runner.current().getState("currency", "enable"));
        // 张三 11 月的加班费 400 + 200、时长 3 + 1.5，10 月的与李四的不取
        assertTrue(runner.exec("click fetchdata").contains("bs_jbf=600, bs_jbf_@_p_jbsc=4.5}"));
        assertTrue(runner.exec("click cleardata").contains("重置数据成功。"));
    }

    @Test
    void salaryItemPickerNeedsCountryAndFiltersByArea() {
        runner.exec("open hsas_formula");
        runner.exec("set usetype 0");
        runner.exec("set createorg 1");
        runner.exec("set areatype 2");
        // With area type 2, the salary item picker needs a country first.
        assertTrue(runner.exec("f7 salaryitem").contains("请选择国家/地区后再选择“薪酬项目”。"));
        runner.exec("set country 2");
        String shown = runner.exec("f7 salaryitem");
        // Country 2 offers 4 items; after closing, country 1 offers 3.
        assertTrue(shown.contains("rows: 4"), shown);
        runner.exec("close");
        runner.exec("set country 1");
        assertTrue(runner.exec("f7 salaryitem").contains("rows: 3"));
    }

    @Test
    void areaAndUseTypeSwitchesAskThenResetEditorAndTrees() {
        // Switching area type clears the salary item, so the form asks first.
        assertTrue(runner.exec("set areatype 2").contains("切换后，将清空“薪酬项目”。是否切换？"));
        runner.exec("answer Cancel");
        // Cancel keeps the old area type 1.
        assertEquals("1", runner.current().getModel().getDataEntity().getString("areatype"));
        runner.exec("set areatype 2");
        String shown = runner.exec("answer Yes");
        // Yes empties the item tree, resets the editor to read-only and clears salaryitem.
        assertTrue(shown.contains("control itemtreeview {nodes=[]}") && shown.contains("data={method=setValue, readOnly=true, value=}"), shown);
        assertEquals(null, runner.current().getModel().getValue("salaryitem"));
        runner.exec("open hsas_formula pkId=1002 status=EDIT");
        assertEquals("[取数项目[司龄], 业务项目[加班费[加班时长, 加班类型], 职级]]", runner.current().getState("itemtreeview", "nodes").toString());
        shown = runner.exec("set usetype 0");
        // Formula 1002 switches use type without asking and makes salaryitem visible and required.
        assertTrue(!shown.contains("confirm") && shown.contains("control salaryitem {visible=true, mustInput=true}"), shown);
    }
}
