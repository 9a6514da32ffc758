/*
 * Checks the social insurance data list and the change-withhold-date dialog opened from it,
 * driving both through a Runner built from the fixture in setUp. The list adds a column for each
 * enabled amount or number item. The list tests verify those extra columns, formatted values, row
 * order and the payroll-group filter. The dialog tests cover its permission item, its
 * payroll-group picker, the partial success of the batch operation and the refusal when permission
 * is missing.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.list.AbstractListView;

/**
 * 社保数据：按社保项目加列、修改缴费日期的对话框与操作，经替身宿主从打开表单起执行。
 */
class InsuranceDataTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/insurance.json")));
    }

    private List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        ((AbstractListView) runner.current()).getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    void listAddsEnabledAmountAndNumberItemColumnsWithScales() {
        String shown = runner.exec("open hsas_insurancedatalist");
        AbstractListView list = (AbstractListView) runner.current();
        List<String> keys = new ArrayList<>();
        list.getColumns().forEach(c -> keys.add(c.getListFieldKey()));
        // 文本项目只加属性不加列，停用的项目不加
        assertEquals(List.of("1001", "1002", "1003"), keys.subList(keys.size() - 3, keys.size()));
        // Each value keeps its item's own scale: for example, four places for 1002 and two for
        // 1003.
        assertTrue(shown.contains("1001=800.50, 1002=10000.1235, 1003=200.00"), shown);
        assertTrue(shown.contains("1003=180.46"), shown);
        // 代扣日期新的在前
        assertEquals(List.of(5001L, 5003L, 5002L), rowIds());
        runner.exec("filterf7 payrollgroup.id");
        // The payroll-group filter picker lists only groups 51 and 53.
        assertEquals(List.of(51L, 53L), rowIds());
    }

    @Test
    void changeWithholdDateNeedsUnusedRowsThenChangesThem() throws Exception {
        runner.exec("open hsas_insurancedatalist");
        runner.exec("select 5002");
        // Row 5002 is already used, so the operation is refused when it is the only row selected.
        assertTrue(runner.exec("op changgewithholddate").contains("仅支持对使用状态为“未使用”的社保数据修改缴费日期。"));
        runner.exec("select 5001 5002 5003");
        runner.exec("op changgewithholddate");
        // The dialog carries its own permission item, and its payroll-group picker offers only
        // group 51.
        assertEquals("4730fc9f000019ae", runner.current().getFormShowParameter().getPermissionItemId());
        runner.exec("f7 payrollgroup");
        assertEquals(List.of(51L), rowIds());
        runner.exec("close");
        runner.exec("set withholddate 2026-12-15");
        runner.exec("set withholdtype 1");
        runner.exec("set payrollgroup 51");
        String shown = runner.exec("click btnok");
        // For three rows, two are changed and 5002 is reported as used. The entered day 15 is
        // stored as day 1 of the same month, and 5002 keeps its old date.
        assertTrue(shown.contains("changgewithholddateop: 2 of 3 succeeded [社保数据已使用，不能修改缴费日期。]"), shown);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject changed = Store.get().find("hsas_insurancedata", 5003L);
        assertEquals("2026-12-01", day.format(changed.getDate("withholddate")));
        assertEquals(51L, changed.getLong("payrollgroup.id"));
        assertEquals("1", changed.getString("withholdtype"));
        assertEquals("2026-10-01", day.format(Store.get().find("hsas_insurancedata", 5002L).getDate("withholddate")));
    }

    @Test
    void dialogWithoutOperationPermissionStaysOpen() {
        runner.exec("open hsas_insurancedatalist");
        runner.exec("select 5001");
        runner.exec("op changgewithholddate");
        // Removing permission row 95 after the dialog has opened makes OK fail the permission
        // check. The dialog stays current and the operation never runs.
        Store.get().delete("perm_userperm", 95L);
        runner.exec("set withholddate 2026-12-15");
        String shown = runner.exec("click btnok");
        assertTrue(shown.contains("无“社保数据”的“修改缴费日期”权限，请联系管理员。"), shown);
        assertEquals("hsas_changewithholddate", runner.current().getMeta().id);
        assertFalse(shown.contains("changgewithholddateop"), shown);
    }
}
