/*
 * Drives the accumulated result list, its adjust dialog, exports and the edit form through a
 * Runner loaded from a JSON scenario. Tests issue text commands such as open, set, click, select,
 * op, f7 and close, then check the returned output, the current view and records in Store. Several
 * tests change a record in Store before or during a flow so that the plugins read the changed
 * data. Row ids of the current list view are collected to compare which results are shown.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.sdk.swc.hsas.common.events.accresult.BeforeHandleAccResultImportDataEvent;

/**
 * 累加结果：列表查询与调整、导出、编辑表单，经替身宿主从打开表单起执行。
 */
class AccResultTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        // Rebuilt before every test from the same scenario file.
        runner = new Runner(Files.readString(Paths.get("examples/accresult.json")));
    }

    /**
     * Reads the primary keys of the rows in whichever list view is current, so it also works on an
     * F7 selection list.
     */
    private List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        ((AbstractListView) runner.current()).getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    void queryNeedsEmployeeAndFormatsResultByPrecision() {
        runner.exec("open hsas_accresultlist");
        // Querying without an employee is refused and leaves the list empty.
        assertTrue(runner.exec("click query").contains("请选择计薪人员"));
        assertTrue(rowIds().isEmpty());
        runner.exec("set employee [21]");
        String shown = runner.exec("click query");
        // Employee 21 owns results 71 and 72, listed in that order.
        assertEquals(List.of(71L, 72L), rowIds());
        // 币种金额精度 2；无币种时取累加项数据精度 3；有核算明细的标为已运行
        assertTrue(shown.contains("resultvalue=12,345.68, runaccresult=否"), shown);
        assertTrue(shown.contains("resultvalue=20.500, runaccresult=是"), shown);
    }

    @Test
    void personResultAddsPersonDimensionResultsWithPersonColumns() {
        runner.exec("open hsas_accresultlist");
        runner.exec("set employee [21]");
        runner.exec("set personresult true");
        String shown = runner.exec("click query");
        // 74 属于另一计薪人员，但人员索引相同且为个人维度
        assertEquals(List.of(71L, 72L, 74L), rowIds());
        assertTrue(shown.contains("personnumber=P001, personname=张三"), shown);
        // Person columns replace the raw employee.person.number path in the output.
        assertFalse(shown.contains("employee.person.number"), shown);
        // A later start date leaves only result 74.
        runner.exec("set querystartdate 2027-01-01");
        runner.exec("click query");
        assertEquals(List.of(74L), rowIds());
        runner.exec("set queryenddate 2026-06-30");
        // An end date before the start date is rejected and the end field is cleared.
        assertTrue(runner.exec("click query").contains("开始日期需小于等于结束日期"));
        assertNull(runner.current().getModel().getValue("queryenddate"));
    }

    @Test
    void resultEndingTheDayAfterTheWindowIsListedAndExported() throws Exception {
        // Result 72 is moved to end one day after the query end date, yet both the list and the
        // export still include it.
        DynamicObject result = Store.get().find("hsas_accresult", 72L);
        result.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-31"));
        Store.get().put("hsas_accresult", result);
        runner.exec("open hsas_accresultlist");
        runner.exec("set employee [21]");
        runner.exec("set querystartdate 2026-11-01");
        runner.exec("set queryenddate 2026-12-30");
        runner.exec("click query");
        assertEquals(List.of(71L, 72L), rowIds());
        String shown = runner.exec("op donothing_exportdetail");
        String url = shown.substring(shown.indexOf("download: ") + 10, shown.indexOf(".xlsx") + 5);
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(Paths.get(new java.net.URI(url))))) {
            // A last row index of 2 means three rows, counting from 0.
            assertEquals(2, wb.getSheetAt(0).getLastRowNum());
        }
    }

    @Test
    void adjustChecksDetailsAndEmptyValueThenSaves() {
        runner.exec("open hsas_accresultlist");
        runner.exec("set employee [21]");
        runner.exec("click query");
        runner.exec("select 72");
        // Result 72 already has calculation details, so it cannot be adjusted; selecting two rows
        // is refused as well.
        assertTrue(runner.exec("op donothing_adjust").contains("已存在通过薪资核算生成的累加明细结果"));
        runner.exec("select 71 72");
        assertTrue(runner.exec("op donothing_adjust").contains("只能选择一条数据进行修改"));
        runner.exec("select 71");
        runner.exec("op donothing_adjust");
        FormView dialog = runner.current();
        assertEquals("hsas_accresultadjust", dialog.getMeta().id);
        assertEquals(new BigDecimal("12345.678"), dialog.getModel().getValue("oldresultvalue"));
        // Clearing the new value blocks OK; with 13000 the stored adjustment is 13000 - 12345.678
        // = 654.322, and the list shows 13,000.00.
        runner.exec("set newresultvalue null");
        assertTrue(runner.exec("click btnok").contains("调整后累加结果值不能为空"));
        runner.exec("set newresultvalue 13000");
        String shown = runner.exec("click btnok");
        assertTrue(shown.contains("调整成功") && shown.contains("resultvalue=13,000.00"), shown);
        DynamicObject saved = Store.get().find("hsas_accresult", 71L);
        assertEquals("1", saved.getString("isadjust"));
        DynamicObjectCollection adjust = saved.getDynamicObjectCollection("adjustentry");
        // compareTo ignores scale, so 654.322 and 654.3220 count as equal.
        assertEquals(0, new BigDecimal("654.322").compareTo(adjust.get(0).getBigDecimal("adjustamount")));
    }

    @Test
    void adjustRefusedWhenResultChangedMeanwhile() {
        runner.exec("open hsas_accresultlist");
        runner.exec("set employee [21]");
        runner.exec("click query");
        runner.exec("select 71");
        runner.exec("op donothing_adjust");
        // The record is changed in Store after the dialog opens, so OK must detect the changed
        // salary file and keep the dialog open.
        DynamicObject result = Store.get().find("hsas_accresult", 71L);
        result.set("salaryfile", 33L);
        Store.get().put("hsas_accresult", result);
        runner.exec("set newresultvalue 1");
        String shown = runner.exec("click btnok");
        assertTrue(shown.contains("归属人员已变更"), shown);
        assertEquals("hsas_accresultadjust", runner.current().getMeta().id);
    }

    @Test
    void modifyOpensDetailAndExportWritesSelectedRows() throws Exception {
        runner.exec("open hsas_accresultlist");
        runner.exec("set employee [21]");
        runner.exec("click query");
        // Modify without a selection is refused; with one row, it opens the detail page with
        // pageType set to modify.
        assertTrue(runner.exec("op donothing_modify").contains("请选择一条数据进行修改"));
        runner.exec("select 71");
        runner.exec("op donothing_modify");
        assertEquals("modify", runner.current().getFormShowParameter().getCustomParam("pageType"));
        runner.exec("close");
        String shown = runner.exec("op donothing_exportdetail");
        assertTrue(shown.contains("opened: hsas_caltableexportprog"), shown);
        String url = shown.substring(shown.indexOf("download: ") + 10, shown.indexOf(".xlsx") + 5);
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(Paths.get(new java.net.URI(url))))) {
            Sheet sheet = wb.getSheetAt(0);
            // Only the selected row is exported: last row index 1, with the accumulator number in
            // column 3 and the rounded value 12,345.68 in column 8.
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("ACC001", sheet.getRow(1).getCell(3).getStringCellValue());
            assertEquals(12345.68, sheet.getRow(1).getCell(8).getNumericCellValue(), 1e-9);
        }
        runner.exec("close");
        shown = runner.exec("op donothing_viewexport");
        // The export history view filters by an EXPORT bill number prefix and the current creator.
        assertTrue(shown.contains("rows: 1 filters [billno like EXPORT-累计结果% and (creator = 1)]"), shown);
    }

    @Test
    void listExportWritesTheShownRowsToTheFileThePluginWidens() throws Exception {
        runner.exec("open hsas_accresultlist");
        runner.exec("set employee [21]");
        runner.exec("click query");
        String shown = runner.exec("op exportlist");
        // The search for .xlsx starts at the download marker, so an earlier .xlsx in the output is
        // not matched.
        String url = shown.substring(shown.indexOf("download: ") + 10, shown.indexOf(".xlsx", shown.indexOf("download: ")) + 5);
        assertTrue(url.contains("/导出列表_累计结果_"), url);
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(Paths.get(new java.net.URI(url))))) {
            assertEquals(2, wb.getSheetAt(0).getLastRowNum());
            assertEquals("季度加班时长", wb.getSheetAt(0).getRow(2).getCell(3).getStringCellValue());
        }
    }

    @Test
    void editFormSetsRulesAndDatesFromAccumulator() {
        runner.exec("open hsas_accresult");
        runner.exec("set acc 62");
        FormView view = runner.current();
        assertEquals(Boolean.FALSE, view.getState("salaryfile", "enable"));
        assertEquals(Boolean.FALSE, view.getState("currency", "mustInput"));
        // With accumulator 62 the period runs from the start of October to the last second of
        // December in the current year, so the expected text is built from today's year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(year + "-10-01 00:00:00", day.format(view.getModel().getValue("startdate")));
        assertEquals(year + "-12-31 23:59:59", day.format(view.getModel().getValue("enddate")));
        runner.exec("set acc 63");
        // Accumulator 63 gives a fixed period that does not depend on today.
        assertEquals("2020-01-01 00:00:00", day.format(view.getModel().getValue("startdate")));
        assertEquals("2199-12-31 23:59:59", day.format(view.getModel().getValue("enddate")));
        runner.exec("set acc 61");
        runner.exec("set startdate 2027-01-31");
        // 周期类型 1：加一年减一天
        assertEquals("2028-01-30 23:59:59", day.format(view.getModel().getValue("enddate")));
        assertEquals(Boolean.TRUE, view.getState("salaryfile", "mustInput"));
        // The salary file F7 needs an employee first; for employee 21 it lists files 31 and 33.
        assertTrue(runner.exec("f7 salaryfile").contains("请先选择计薪人员后再选择档案编号"));
        runner.exec("set employee 21");
        runner.exec("f7 salaryfile");
        assertEquals(List.of(31L, 33L), rowIds());
        runner.exec("close");
        // Changing the employee clears a salary file chosen for the previous one.
        runner.exec("set salaryfile 31");
        runner.exec("set employee 22");
        assertNull(view.getModel().getValue("salaryfile"));
    }

    @Test
    void editFormSaveNeedsCurrencyThenBecomesView() {
        runner.exec("open hsas_accresult");
        // The accumulator F7 lists three rows.
        assertTrue(runner.exec("f7 acc").contains("rows: 3"));
        runner.exec("close");
        runner.exec("set acc 61");
        runner.exec("set employee 21");
        runner.exec("set salaryfile 31");
        runner.exec("set tempresultvalue 500.5");
        // Setting the temporary value twice leaves one adjustment entry holding the latest amount,
        // 600.
        runner.exec("set tempresultvalue 600");
        FormView view = runner.current();
        DynamicObjectCollection adjust = view.getModel().getDataEntity().getDynamicObjectCollection("adjustentry");
        assertEquals(1, adjust.size());
        assertEquals(new BigDecimal("600"), adjust.get(0).getBigDecimal("adjustamount"));
        // Saving without a currency fails the mandatory check; after a successful save, the form
        // switches to view status, the save button is hidden and the stored record is marked
        // adjusted.
        assertTrue(runner.exec("click bar_save").contains("请填写“currency”"));
        runner.exec("set currency 41");
        String shown = runner.exec("click bar_save");
        assertTrue(shown.contains("save: success") && shown.contains("bar_save {visible=false}"), shown);
        assertEquals("VIEW", view.getStatus().name());
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("1", Store.get().find("hsas_accresult", pk).getString("isadjust"));
        assertEquals(0, view.getState("billlistap", "rows"));
    }

    @Test
    void defaultImportExtensionLeavesDataUnchanged() {
        List<Map<String, Object>> rows = new ArrayList<>(List.of(Map.of("acc", "ACC001")));
        BeforeHandleAccResultImportDataEvent evt = new BeforeHandleAccResultImportDataEvent(rows);
        // The built-in import extension leaves the row list as given.
        new DefaultAccResultImportExtPlugin().beforeHandleData(evt);
        assertEquals(List.of(Map.of("acc", "ACC001")), evt.getImportDataList());
    }
}
