/*
 * Tests the single-person salary detail report from the moment page rpt1 opens: the query that
 * needs persons, batch loading, the salary file F7 filter, and Excel export with its concurrency
 * limit. One helper sets personfield and runs the query. Another reads the last search flag from
 * the page cache; SalaryRptService keys its batch data by that flag. Export state is kept in two
 * places that the tests change directly: the page's isExporting cache value, and an app cache map
 * from page id to timestamp under CACHE_KEY. The SALARYDETAIL_RPT_EXPORT_LIMIT custom parameter
 * caps that map.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 工资明细(单人)：查询、分批载入、引出及其限制，经替身宿主从打开报表起执行。
 */
class SalaryDetailReportTest {
    /**
     * App cache key of the map from each exporting page id to the time it was registered; every
     * report page reads this same map.
     */
    private static final String CACHE_KEY = "salaryDetailRptExportPageIds";
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        // Each test reloads the report data and opens a new page rpt1, so no page state carries
        // over between tests.
        runner = new Runner(Files.readString(Paths.get("examples/salaryrpt.json")));
        runner.exec("open hsas_salarydetailformrpt pageId=rpt1");
    }

    /**
     * Puts the person text into the field, then runs the query operation and returns what the
     * runner displayed.
     */
    private String query(String persons) {
        runner.exec("set personfield " + persons);
        return runner.exec("op query");
    }

    private String flag() {
        // The page cache stores the flag JSON-quoted, so the quotes are stripped before the flag
        // is used as a batch data key.
        return runner.current().getPageCache().get("last_click_search_flag").replace("\"", "");
    }

    @Test
    void queryNormalizesPersonsAndReadsAllBatches() {
        // A query with no persons and no salary file is refused before any rows are built.
        assertTrue(runner.exec("op query").contains("请填写人员或选择薪资档案"));
        runner.exec("set issubtotal bool:true");
        String shown = query("F0001 李四");
        // Space-separated input is rewritten as a semicolon-terminated list, so "F0001 李四" becomes
        // "F0001;李四;".
        assertEquals("F0001;李四;", runner.current().getModel().getValue("personfield"));
        // With subtotals on, each person's detail rows end in a subtotal row: the first person's
        // is row 4 and the second's is row 7, for seven rows in all.
        assertTrue(shown.contains("report rows: 7"), shown);
        assertTrue(shown.contains("row 4: F0001 | 张三 |  |  | 小计 | 23450.5"), shown);
        assertTrue(shown.contains("row 7: F0002 | 李四 |  |  | 小计 | 11820"), shown);
        // 每批 1 人：列表的批数改为缓存中的总批数
        ReportByBatchTaskResult result = (ReportByBatchTaskResult) ReportCacheManager.getInstance().getCache()
                .getReportTaskResult("rpt1", "reportlistap");
        assertEquals(2, result.getBatchLoadInfo().getBatchCount());
    }

    @Test
    void newQueryAndPageReleaseClearTheSearchData() {
        query("F0001");
        String first = flag();
        assertNotNull(SalaryRptService.getBatchData("rpt1", first, 0));
        // A new query drops the batch data stored under the previous flag, and its
        // total-batch-count page cache entry too.
        query("F0002");
        assertNull(SalaryRptService.getBatchData("rpt1", first, 0));
        assertNull(runner.current().getPageCache().get(SalaryRptService.getTotalBatchCacheKey(first)));
        String second = flag();
        // Closing the page releases the batch data of the current flag as well.
        runner.exec("close");
        assertNull(SalaryRptService.getBatchData("rpt1", second, 0));
    }

    @Test
    void salaryFileF7FiltersByPermittedOrgAndDataRule() {
        String shown = runner.exec("filterf7 salaryfile.number");
        // Only salary files of the permitted org, id 1, that also pass the data rule status C are
        // offered.
        assertTrue(shown.contains("rows: 2 filters [org in [1], status = C]"), shown);
    }

    @Test
    void exportRegistersPageAndClearsFlagAfterwards() {
        query("F0001");
        String shown = runner.exec("op exportexcel");
        assertTrue(shown.contains("download: tempfile/download.do?attachId=rpt1_reportlistap.xlsx"), shown);
        FormView view = runner.current();
        // After the export finishes, the flag goes back to the quoted string 0 and the page is
        // removed from the export registry, which leaves it empty.
        assertEquals("\"0\"", view.getPageCache().get("isExporting"));
        assertTrue(SWCAppCache.get("hsas").get(CACHE_KEY, Map.class).isEmpty());
    }

    @Test
    void exportIsRefusedWhileExportingOrWithoutRows() {
        query("F0001");
        // A page marked as exporting refuses both a second export and a new query, and the query
        // stops before it produces any report rows.
        runner.current().getPageCache().put("isExporting", "\"1\"");
        assertTrue(runner.exec("op exportexcel").contains("正在执行导出操作"));
        String shown = runner.exec("op query");
        assertTrue(shown.contains("正在执行导出操作") && !shown.contains("report rows"), shown);
    }

    @Test
    void exportLimitDropsClosedPagesAndRefusesWhenFull() {
        query("F0001");
        // Opening rpt2 makes it the current page; it is then marked as exporting and registered,
        // together with a page id that has no open view, and focus returns to rpt1.
        runner.exec("open hsas_salarydetailformrpt pageId=rpt2");
        runner.current().getPageCache().put("isExporting", "\"1\"");
        Map<String, Long> pages = new HashMap<>();
        pages.put("rpt2", System.currentTimeMillis());
        pages.put("closedpage", System.currentTimeMillis());
        SWCAppCache.get("hsas").put(CACHE_KEY, pages);
        kd.bos.host.Host.focus(kd.bos.host.Host.view("rpt1"));
        // 上限 2：关闭的页面被去掉，本页面得以引出
        assertTrue(runner.exec("op exportexcel").contains("download:"));
        // 上限 1：rpt2 仍在引出且未超时，本页面被拒
        kd.bos.dataentity.entity.DynamicObject limit = Store.get().query("bos_customparam",
                new kd.bos.orm.query.QFilter("number", "=", "SALARYDETAIL_RPT_EXPORT_LIMIT").toArray(), null, -1).get(0);
        // The limit is read from the stored bos_customparam row; at 1, rpt2 alone fills it because
        // it is still exporting and its timestamp is fresh.
        limit.set("value", "1");
        Store.get().put("bos_customparam", limit);
        String shown = runner.exec("op exportexcel");
        assertTrue(shown.contains("系统繁忙，请稍后重试。") && !shown.contains("download:"), shown);
        // A refused export does not register its page.
        assertFalse(SWCAppCache.get("hsas").get(CACHE_KEY, Map.class).containsKey("rpt1"));
    }

    @Test
    void exportLimitCountsPagesOfOtherSessionsStillExporting() {
        query("F0001");
        Map<String, Long> pages = new HashMap<>();
        for (String pageId : new String[] {"otherpage1", "otherpage2"}) {
            // Pages that have no view in this runner still count when their own page cache says
            // they are exporting; two such fresh entries are enough to refuse this page.
            new kd.bos.form.PageCache(pageId).put("isExporting", "\"1\"");
            pages.put(pageId, System.currentTimeMillis());
        }
        SWCAppCache.get("hsas").put(CACHE_KEY, pages);
        String shown = runner.exec("op exportexcel");
        assertTrue(shown.contains("系统繁忙，请稍后重试。") && !shown.contains("download:"), shown);
    }
}
