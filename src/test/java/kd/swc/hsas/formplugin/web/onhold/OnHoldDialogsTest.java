/*
 * Drives two on-hold dialogs, the actual release date picker and the release failure summary,
 * through a Runner built from an empty JSON configuration. Each test opens a form with custom
 * parameters, acts on it with exec commands, and checks view state, shown messages, return data
 * and the page cache.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

/**
 * 停缓发的两个弹窗：实际解薪日期选择、解薪失败汇总。
 */
class OnHoldDialogsTest {

    @Test
    void releaseDateIsBoundedRequiredAndReturnedAsText() {
        Runner runner = new Runner("{}");
        // An earlistStartDate written as yyyy-MM-dd becomes the picker's lower bound unchanged, as
        // the minDate check below shows.
        runner.exec("open hsas_actualreleasedate earlistStartDate=2026-03-01");
        FormView dialog = runner.current();
        assertEquals("2026-03-01", dialog.getState("actualreleasedate", "minDate"));
        // Clicking OK with no date shows a prompt and sets no return data, so the caller gets no
        // result.
        assertTrue(runner.exec("click btnok").contains("请选择实际解薪日期。"));
        assertNull(dialog.getReturnData());
        runner.exec("set actualreleasedate 2026-03-15");
        runner.exec("click btnok");
        assertTrue(dialog.isClosed());
        // The dialog returns a map holding operate and the date as text, not as a date object.
        assertEquals(Map.of("operate", "ok", "actualReleaseDate", "2026-03-15"), dialog.getReturnData());
    }

    @Test
    void unparsableEarliestDateLeavesOnlyTheUpperBound() {
        Runner runner = new Runner("{}");
        // A slash-separated date does not parse, so minDate stays unset while maxDate is still
        // set.
        runner.exec("open hsas_actualreleasedate earlistStartDate=2026/03/01");
        assertNull(runner.current().getState("actualreleasedate", "minDate"));
        assertTrue(runner.current().getState("actualreleasedate", "maxDate") != null);
    }

    @Test
    void failSummaryAndMoreCachesEveryFailure() {
        Runner runner = new Runner("{}");
        // failList holds one message for each failed record, and pkNumbers holds the matching
        // numbers in the same order.
        runner.exec("open hsas_onholdreleasefail releaseInfo=共3条，1条成功，2条失败。 errorMsg=<div>A<br/></div> "
                + "failList=[\"A已解薪\",\"B已废弃\"] operateName=解薪 pkNumbers=[\"A\",\"B\"]");
        FormView fail = runner.current();
        assertEquals("共3条，1条成功，2条失败。", fail.getState("releaseinfo", "text"));
        assertEquals("<div>A<br/></div>", fail.getState("fcontent", "content"));
        assertTrue(runner.exec("click btnmore").contains("opened: ide_showoperationresult (Modal)"));
        assertEquals("解薪", runner.current().getFormShowParameter().getCustomParam("operateName"));
        // After btnmore, the summary page's cache holds the full error list under operationresult:
        // one Error entry per failList message, titled with operateName, with index 1 holding the
        // second message.
        JSONArray errors = JSON.parseObject(fail.getPageCache().get("operationresult")).getJSONArray("allErrorInfo");
        assertEquals(2, errors.size());
        assertEquals("B已废弃", errors.getJSONObject(1).getString("message"));
        assertEquals("解薪", errors.getJSONObject(1).getString("title"));
        assertEquals("Error", errors.getJSONObject(0).getString("errorLevel"));
    }
}
