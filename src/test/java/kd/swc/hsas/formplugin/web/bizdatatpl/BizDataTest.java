/*
 * Covers business data forms: the tabbed list that embeds lists of one-off and recurring data, its
 * filter pickers, the import form, the grouped horizontal-table record form and its export.
 * rowIds() reads the primary keys of whatever list is current. Tests therefore open a list or
 * picker before calling it, and close it to get back to the form below. Import checks cover a
 * missing file, fields filled from the salary file and rejected currency rows. Grouped entry
 * checks the item cache kept under the list's page id, and the item-count limit, which one test
 * lowers for a while.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.swc.hsas.formplugin.web.bizdatatpl.transversetable.BizDataRecordDynamicPlugin;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 业务数据：页签列表、使用详情、导入、横表与导出，经替身宿主从打开表单起执行。
 */
class BizDataTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/bizdata.json")));
    }

    /**
     * Casts the current view to a list, so it works only while a list or picker is on top.
     */
    private List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        ((AbstractListView) runner.current()).getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    void tabsEmbedListsWithFixedColumnsAndUsageLinks() {
        runner.exec("open hsas_bizdatalist");
        AbstractListView list = (AbstractListView) runner.current();
        assertEquals("hsas_nonrecurbizdata", list.getBillFormId());
        // Only columns flagged as fixed are kept, in column order, and they are compared by field
        // key.
        assertEquals(List.of("fseq", "salaryfile.name", "salaryfile.employee.empnumber", "salaryfile.number", "bizitem.name"),
                list.getColumns().stream().filter(IListColumn::isFixed).map(IListColumn::getListFieldKey).collect(Collectors.toList()));
        // On the one-off tab, the usage-count link and the no-count link open two different
        // relation lists.
        runner.exec("link usagecount 0");
        assertEquals("hsas_calnonbizdatarel", runner.current().getMeta().id);
        runner.exec("close");
        runner.exec("link nocounttimes 1");
        assertEquals("hsas_noncalbsnocntrel", runner.current().getMeta().id);
        runner.exec("close");
        // Filtering on usage-count options 1 and 2 leaves only row 1101.
        runner.exec("filter usagecountoption 1,2");
        assertEquals(List.of(1101L), rowIds());
        // Focus goes back to the host form so that the tab switch reaches its tab control, not the
        // embedded list.
        runner.exec("focus hsas_bizdatalist");
        runner.exec("tab tabap recurtab");
        assertEquals("hsas_recurbizdata", ((AbstractListView) runner.current()).getBillFormId());
        runner.exec("link usagecount 0");
        // On the recurring tab the usage link opens a different relation list, which shows rows
        // 1303 and 1304.
        assertEquals(List.of(1303L, 1304L), rowIds());
        assertEquals("hsas_calbizdatarel", runner.current().getMeta().id);
        runner.exec("close");
        // The first close leaves the link list and the second closes the host, which the parent
        // view's closed flag confirms.
        runner.exec("close");
        assertTrue(((FormView) list.getParentView()).isClosed());
    }

    @Test
    void filterPickersLimitedToPermittedOrgs() {
        runner.exec("open hsas_bizdatalist");
        runner.exec("filterf7 bizitem.name");
        // The item picker lists only 801 and 802, and the access-template picker only 901 and 903.
        assertEquals(List.of(801L, 802L), rowIds());
        runner.exec("close");
        runner.exec("filterf7 bizdataaccesstpl.name");
        assertEquals(List.of(901L, 903L), rowIds());
    }

    @Test
    void importNeedsFileFillsRedundantFieldsAndDropsNumberRowsWithCurrency() {
        runner.exec("open hsas_bizdataimport BillFormId=hsas_nonrecurbizdata");
        // Running the import before any data is set asks for a file.
        assertTrue(runner.exec("op importdata").contains("请先上传导入文件"));
        // The three rows differ in how a currency is given, or whether it is given at all, and the
        // report names row 3 as the failure.
        runner.exec("set importdata [{\"salaryfile\":{\"number\":\"SF001\"},\"bizitem\":{\"number\":\"BZ001\"},\"value\":120,"
                + "\"currency\":{\"number\":\"CNY\"}},{\"salaryfile\":{\"number\":\"SF002\"},\"bizitem\":{\"number\":\"BZ002\"},"
                + "\"value\":3,\"currency\":{\"name\":\"人民币\"}},{\"salaryfile\":{\"number\":\"SF002\"},\"bizitem\":{\"number\":\"BZ002\"},\"value\":4}]");
        String shown = runner.exec("op importdata");
        assertTrue(shown.contains("成功 2 条，失败 1 条") && shown.contains("第 3 行：[数值类型的业务项目币种必须为空。]"), shown);
        // Four rows in total after two successes means the imported rows are expected at indexes 2
        // and 3, in file order.
        List<DynamicObject> rows = Store.get().query("hsas_nonrecurbizdata", null, null, -1);
        DynamicObject first = rows.get(2);
        assertEquals(31L, first.getLong("salaryfile.id"));
        assertEquals(1L, first.getLong("org.id"));
        assertEquals(51L, first.getLong("payrollgroup.id"));
        assertEquals(52L, first.getLong("empgroup.id"));
        // The SF002 row gets org 2, and its payroll group id reads as 0.
        assertEquals(2L, rows.get(3).getLong("org.id"));
        assertEquals(0L, rows.get(3).getLong("payrollgroup.id"));
        assertEquals(4, rows.size());
    }

    @Test
    void importRowWithoutSalaryFileDoesNotStopTheBatch() {
        runner.exec("open hsas_bizdataimport BillFormId=hsas_nonrecurbizdata");
        runner.exec("set importdata [{\"bizitem\":{\"number\":\"BZ001\"},\"value\":120},"
                + "{\"salaryfile\":{\"number\":\"SF001\"},\"bizitem\":{\"number\":\"BZ001\"},\"value\":130}]");
        String shown = runner.exec("op importdata");
        // The row without a salary file still counts, so the batch reports two successes, and the
        // newest row by id carries salary file 31.
        assertTrue(shown.contains("成功 2 条"), shown);
        assertEquals(31L, Store.get().query("hsas_nonrecurbizdata", null, "id desc", 1).get(0).getLong("salaryfile.id"));
    }

    @Test
    void groupFillsUsedItemsAndOpensListWithCachedIds() {
        runner.exec("open hsas_bizdatarecorddy");
        runner.exec("focus hsas_bizdatarecorddy");
        FormView view = runner.current();
        // The item field stays disabled and its picker stays empty until a group is chosen.
        assertEquals(Boolean.FALSE, view.getState("bizitem", "enable"));
        runner.exec("f7 bizitem");
        assertTrue(rowIds().isEmpty());
        runner.exec("close");
        runner.exec("f7 bizitemgroup");
        assertEquals(List.of(901L), rowIds());
        runner.exec("close");
        // Choosing group 901 opens the record list and caches, under that list's page id, the
        // group's item ids as strings and the group id as a Long.
        runner.exec("set bizitemgroup 901");
        AbstractListView list = (AbstractListView) runner.current();
        assertEquals("hsas_bizdatarecord", list.getMeta().id);
        assertEquals(List.of("801", "802"), SWCAppCache.get("bizdatagroupcacheid").get(list.getPageId() + "_cachebizitemid", List.class));
        assertEquals(901L, SWCAppCache.get("bizdatagroupcacheid").get(list.getPageId() + "_cachegroupid", Long.class));
        runner.exec("focus hsas_bizdatarecorddy");
        runner.exec("f7 bizitem");
        // Once a group is chosen, the item picker lists 801 to 803, one more item than the two
        // cached for the group.
        assertEquals(List.of(801L, 802L, 803L), rowIds());
    }

    @Test
    void tooManyItemsAsksAndCancelRestoresSelection() {
        // BIZITEMCOUNT is a mutable static, so it is saved and restored in finally to keep the
        // lowered limit of 2 out of other tests.
        int limit = BizDataRecordDynamicPlugin.BIZITEMCOUNT;
        BizDataRecordDynamicPlugin.BIZITEMCOUNT = 2;
        try {
            runner.exec("open hsas_bizdatarecorddy");
            runner.exec("focus hsas_bizdatarecorddy");
            runner.exec("set bizitemgroup 901");
            runner.exec("focus hsas_bizdatarecorddy");
            // Three items exceed the limit of 2 and bring up a prompt; Cancel leaves two items
            // selected.
            assertTrue(runner.exec("set bizitem [801,802,803]").contains("查询的业务项目数量超过2"));
            runner.exec("answer Cancel");
            FormView view = runner.current();
            assertEquals(2, view.getModel().getDataEntity().getDynamicObjectCollection("bizitem").size());
            runner.exec("set bizitem [801,802,803]");
            // OK goes ahead with all three items and opens the horizontal-table list.
            String shown = runner.exec("answer OK");
            assertTrue(shown.contains("opened: bos_list \"前端业务数据（横表）\""), shown);
        } finally {
            BizDataRecordDynamicPlugin.BIZITEMCOUNT = limit;
        }
    }

    @Test
    void exportSetsPrecisionFromFirstRecordsGroupItems() {
        runner.exec("open hsas_bizdatarecord");
        // With nothing selected every record is exported, with amounts at two decimals and the
        // other value at one decimal.
        String shown = runner.exec("op hrexport");
        assertTrue(shown.contains("exported row 1: SF001 | 张三 | 300.46 | 2.3"), shown);
        assertTrue(shown.contains("exported row 2: SF002 | 李四 | 500.10 | 1.0"), shown);
        runner.exec("select 1402");
        shown = runner.exec("op hrexport");
        // After selecting 1402, only that record is exported, and it appears as row 1.
        assertFalse(shown.contains("exported row 2"), shown);
        assertTrue(shown.contains("exported row 1: SF002 | 李四 | 500.10 | 1.0"), shown);
    }
}
