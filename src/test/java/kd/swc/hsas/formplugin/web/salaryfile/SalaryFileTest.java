/*
 * Tests three salary file forms: the person bank card import, the tax file relation list, and the
 * add tax file form. Bank card imports receive JSON rows through importdata. The results are
 * checked in the summary message and in the hrpi_perbankcard rows of the Store. The other two
 * forms are opened as children of salary file 31 and checked through their list rows, field values
 * and control states.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

/**
 * 薪资档案：人员银行卡导入、个税档案关系列表、添加个税档案，经替身宿主从打开表单起执行。
 */
class SalaryFileTest {
    /**
     * One valid card row that refers to employee, bank, purposes and relation by number; other
     * tests build variants of it by string replacement and find the saved card by its card number.
     */
    private static final String CARD_OK = "{\"employee\":{\"number\":\"E001\"},\"accountname\":\"张三\",\"bankdeposit\":{\"number\":\"ICBC\"},"
            + "\"cardpurpose\":[{\"number\":\"SAL\"},{\"number\":\"RMB\"}],\"accountrelation\":{\"number\":\"SELF\"},\"bankcardnum\":\"6222000000000123\"}";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/salaryfile.json")));
    }

    /**
     * Primary keys of the rows shown in the current view; the cast fails unless that view is a
     * list.
     */
    private List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        ((AbstractListView) runner.current()).getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /** 打开银行卡导入，填入导入数据后导入；返回所显示的内容。 */
    private String importCards(String importData) {
        // The import form is opened anew on each call, with hrpi_perbankcard as the target form.
        runner.exec("open hsas_perbankcardimport BillFormId=hrpi_perbankcard");
        runner.exec("set importdata " + importData);
        return runner.exec("op importdata");
    }

    @Test
    void bankCardImportValidatesRowsAndSendsValidOnesToPersonService() {
        runner.exec("open hsas_perbankcardimport BillFormId=hrpi_perbankcard");
        // Importing before any data is set is refused.
        assertTrue(runner.exec("op importdata").contains("请先上传导入文件"));
        // The first element is reported as row 2 and the second as row 3; the second fails because
        // no bank is numbered BOC.
        runner.exec("set importdata [" + CARD_OK + ",{\"employee\":{\"number\":\"E002\"},\"bankdeposit\":{\"number\":\"BOC\"},\"bankcardnum\":\"1\"}]");
        String shown = runner.exec("op importdata");
        assertTrue(shown.contains("成功 1 条，失败 1 条") && shown.contains("第 3 行：[“bankdeposit”编码 BOC 不存在。]"), shown);
        // The valid row is saved with its references resolved to ids, username taken from
        // accountname, and both purposes.
        DynamicObject card = Store.get().query("hrpi_perbankcard", new QFilter("bankcardnum", "=", "6222000000000123").toArray(), null, -1).get(0);
        assertEquals(11L, card.getLong("person.id"));
        assertEquals(71L, card.getLong("bankdeposit.id"));
        assertEquals("张三", card.getString("username"));
        assertEquals(2, card.getDynamicObjectCollection("cardpurpose").size());
    }

    @Test
    void bankCardImportWithEmptyCardPurposeStillImportsTheRow() {
        // With cardpurpose replaced by null, the row still imports as one card.
        String shown = importCards("str:[" + CARD_OK.replace("[{\"number\":\"SAL\"},{\"number\":\"RMB\"}]", "null") + "]");
        assertTrue(shown.contains("成功 1 条，失败 0 条"), shown);
        assertEquals(1, Store.get().query("hrpi_perbankcard", new QFilter("bankcardnum", "=", "6222000000000123").toArray(), null, -1).size());
    }

    @Test
    void bankCardBatchWhoseValidationThrowsFailsItsRows() {
        // Giving the employee as id instead of number makes validation of the batch throw, so its
        // one row fails as row 2.
        String shown = importCards("[" + CARD_OK.replace("{\"number\":\"E001\"}", "{\"id\":\"E001\"}") + "]");
        assertTrue(shown.contains("成功 0 条，失败 1 条") && shown.contains("第 2 行："), shown);
    }

    @Test
    void bankCardBatchRefusedByServiceLogsOneMessage() {
        // The person service refuses this card number; one message is logged and the stored card
        // count stays at one.
        String shown = importCards("[" + CARD_OK.replace("6222000000000123", "6222000000000001") + "]");
        assertTrue(shown.contains("成功 0 条") && shown.contains("导入异常，请联系管理员。"), shown);
        assertEquals(1, Store.get().query("hrpi_perbankcard", null, null, -1).size());
    }

    @Test
    void relationListKeepsRegionFilesAndOpensPreview() {
        runner.exec("open hsas_salaryfile pkId=31");
        // Under salary file 31 and region 86, only 601 is shown while stopped tax files are
        // hidden; when they are shown, 602 appears as well.
        runner.exec("open hsas_salarytaxfilerellist parent=current regionId=86L isShowStopTax=bool:false");
        assertEquals(List.of(601L), rowIds());
        // The preview link passes the region id on to the tax file form.
        assertTrue(runner.exec("link taxfiletmp.number 0").contains("opened: itc_taxfile"));
        assertEquals((Object) 86L, runner.current().getFormShowParameter().getCustomParam("regionId"));
        runner.exec("close");
        // With every user permission removed, the link is refused, and the error is shown on the
        // parent salary file view.
        Store.get().query("perm_userperm", null, null, -1).forEach(p -> Store.get().delete("perm_userperm", p.getPkValue()));
        assertTrue(runner.exec("link taxfiletmp.number 0").contains("[hsas_salaryfile] error: 您没有“人员个税档案”的“查询”权限。"));
        runner.exec("close");
        runner.exec("open hsas_salarytaxfilerellist parent=current regionId=86L isShowStopTax=bool:true");
        assertEquals(List.of(601L, 602L), rowIds());
    }

    @Test
    void addTaxFileNeedsParentAndFollowsSalaryFileAndPermissions() {
        // 没有父页面时不打开
        runner.exec("open hsas_addtaxfiletmp");
        assertNull(runner.current());
        runner.exec("open hsas_salaryfile pkId=31");
        // Person and org are copied from the parent salary file.
        runner.exec("open hsas_addtaxfiletmp parent=current countryId=86");
        FormView view = runner.current();
        assertEquals(11L, view.getModel().getDataEntity().getLong("person.id"));
        assertEquals(1L, view.getModel().getDataEntity().getLong("org.id"));
        assertTrue(view.getState("taxpayertype", "items").toString().contains("居民个人"));
        // The employee group F7 offers one row, 52.
        runner.exec("f7 empgroup");
        assertEquals(List.of(52L), rowIds());
        runner.exec("close");
        // After the tax region changes to 852, the tax unit F7 offers only unit 403.
        runner.exec("set taxregion 852");
        runner.exec("f7 taxunit");
        assertEquals(List.of(403L), rowIds());
        runner.exec("close");
        runner.exec("set taxunit 403");
        // Changing the region back to 86 clears the tax unit that was chosen.
        runner.exec("set taxregion 86");
        assertNull(view.getModel().getValue("taxunit"));
        // Unit 402 belongs to a different org than the salary file's, so a message asks for OK and
        // focus then leaves the field.
        assertTrue(runner.exec("set taxunit 402").contains("纳税单位所属组织与薪资档案的组织不一致"));
        runner.exec("answer OK");
        assertEquals(Boolean.FALSE, view.getState("taxunit", "focus"));
        // Employment type 02 makes the employment date required.
        runner.exec("set emptype 02");
        assertEquals(Boolean.TRUE, view.getState("empdate", "mustInput"));
    }
}
