/*
 * Checks the progress form that exports the reports an approval bill refers to. setUp opens a
 * salary detail report under page id rpt1, queries it, and then opens bill 701 on top. The export
 * test passes four scheme entries and expects the form to close itself on a single tick, returning
 * a JSON map keyed by page id. The close test checks the give-up confirmation in both directions.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

/**
 * 审批单引出所引用报表的进度页面，经替身宿主从打开报表与审批单起执行。
 */
class ApproveExportProgressTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/salaryrpt.json")));
        // The report page gets the fixed id rpt1 and is queried, so schemes naming rpt1 find a
        // live report page with data to export.
        runner.exec("open hsas_salarydetailformrpt pageId=rpt1");
        runner.exec("set personfield F0001");
        runner.exec("op query");
        runner.exec("open hsas_approvebill pkId=701");
    }

    @Test
    void exportsReferencedReportsAndReturnsLinks() {
        FormView bill = runner.current();
        // Of the four schemes, two name rpt1, one carries a ready url, and one names the page
        // gone, which is not open. The result has only two keys: both rpt1 entries share one key,
        // and gone yields none.
        runner.exec("open hsas_approvebillexportprogress parent=current exportSchemeList=str:["
                + "\"{\\\"pageId\\\":\\\"rpt1\\\",\\\"referReport\\\":\\\"2\\\"}\","
                + "\"{\\\"pageId\\\":\\\"ext\\\",\\\"url\\\":\\\"http://host/a.xlsx?attachId=9\\\"}\","
                + "\"{\\\"pageId\\\":\\\"gone\\\",\\\"referReport\\\":\\\"1\\\"}\","
                + "\"{\\\"pageId\\\":\\\"rpt1\\\",\\\"referReport\\\":\\\"3\\\"}\"]");
        String shown = runner.exec("tick");
        assertTrue(shown.contains("returned from hsas_approvebillexportprogress"), shown);
        assertFalse(shown.contains("是否放弃导出"), shown);
        // The return data is a JSON string read from the last entry of Host.views() after the form
        // has closed.
        JSONObject urls = JSON.parseObject((String) Host.views().get(Host.views().size() - 1).getReturnData());
        assertEquals(2, urls.size());
        assertEquals("tempfile/download.do?noattachId=rpt1_reportlistap.xlsx", urls.getString("rpt1"));
        assertEquals("http://host/a.xlsx?attachId=9", urls.getString("ext"));
        // After the return, focus is back on the bill that opened the progress form.
        assertEquals(bill, runner.current());
    }

    @Test
    void userCloseAsksToGiveUp() {
        runner.exec("open hsas_approvebillexportprogress parent=current");
        // With no schemes, one tick leaves the progress form open instead of returning.
        assertTrue(runner.exec("tick").contains("hsas_approvebillexportprogress"));
        // A user close asks with OKCancel: No keeps the progress form in focus, and Yes closes it
        // back to the bill.
        assertTrue(runner.exec("close").contains("confirm (OKCancel): 是否放弃导出？"));
        runner.exec("answer No");
        assertEquals("hsas_approvebillexportprogress", runner.current().getMeta().id);
        runner.exec("close");
        runner.exec("answer Yes");
        assertEquals("hsas_approvebill", runner.current().getMeta().id);
    }
}
