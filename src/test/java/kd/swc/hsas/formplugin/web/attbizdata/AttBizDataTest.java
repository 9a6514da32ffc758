/*
 * Runs the attendance business-data detail list, summary list and history query form through the
 * Runner, and asserts which row ids the lists show. rowIds reads the list in focus, so each
 * assertion depends on the command before it leaving the expected list on top. The tests cover the
 * month-range and usage-count filters and their page-cache copies, usage links to relation lists,
 * and the item picker. They also cover opener parameters that preset a range and are then removed,
 * and the history query's input checks and person widening.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

/**
 * 考勤业务数据：列表过滤与使用记录、历史查询，经替身宿主从打开表单起执行。
 */
class AttBizDataTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/attbizdata.json")));
    }

    /**
     * Collects primary keys from the current view cast to a list view; calling it while a plain
     * form is in focus throws ClassCastException.
     */
    private List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        ((AbstractListView) runner.current()).getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    void searchRewritesMonthAndUsageFiltersAndRejectsLongRange() {
        runner.exec("open hsas_attbizdatadetaillist");
        // 2025-07-01 to 2026-07-02 is one year and a day, so the search is rejected and the
        // unfiltered rows 401 to 403 stay.
        assertTrue(runner.exec("filter monthandyearoption 2025-07-01 2026-07-02").contains("跨度应小于或等于1年"));
        assertEquals(List.of(401L, 402L, 403L), rowIds());
        // 恰好一年可以
        runner.exec("filter monthandyearoption 2025-08-01 2026-08-01");
        assertEquals(List.of(403L), rowIds());
        // A later range replaces the earlier one rather than narrowing it: 403 drops out and 401
        // and 402 appear.
        runner.exec("filter monthandyearoption 2026-10-01 2026-11-30");
        assertEquals(List.of(401L, 402L), rowIds());
        // The usage-count option is applied on top of the month filter and leaves only 401.
        runner.exec("filter usagecountoption 0");
        assertEquals(List.of(401L), rowIds());
        // The Base64 page-cache value decodes to a list of two maps once both the month and usage
        // filters are in effect.
        String cached = runner.current().getPageCache().get("filterValues");
        List<Map<String, List<Object>>> values = SerializationUtils.deSerializeFromBase64(cached);
        assertEquals(2, values.size());
        assertTrue(runner.current().getPageCache().get("allFilterList") != null);
    }

    @Test
    void usageLinksOpenDetailOrSummaryRelations() {
        runner.exec("open hsas_attbizdatadetaillist");
        // The detail list's usage link opens a modal F7 list of relation rows showing the payroll
        // task name, and the no-count link opens a different relation form.
        String shown = runner.exec("link usagecount 1");
        assertTrue(shown.contains("opened: bos_listf7 \"使用详情\" (Modal)") && shown.contains("2026年11月工资"), shown);
        assertEquals("hsas_calattbsdetailrel", runner.current().getMeta().id);
        runner.exec("close");
        runner.exec("link nocounttimes 1");
        assertEquals("hsas_calattdetnocntrel", runner.current().getMeta().id);
        assertTrue(runner.exec("link caltask.name 0").contains("opened: hsas_calpayrolltask"));
        // Three closes unwind the task form, the relation list and the detail list before the
        // summary list is opened.
        runner.exec("close");
        runner.exec("close");
        runner.exec("close");
        runner.exec("open hsas_attbizdatasummarylist");
        runner.exec("link usagecount 0");
        assertEquals("hsas_calattbizdatarel", runner.current().getMeta().id);
    }

    @Test
    void itemPickerLimitedToPermittedOrgs() {
        runner.exec("open hsas_attbizdatadetaillist");
        // Filtering on the item column through F7 shows only items 201 and 202.
        runner.exec("filterf7 attbizitem.id");
        assertEquals(List.of(201L, 202L), rowIds());
    }

    @Test
    void openerPresetsMonthRangeAndIdentifyNumbersOnce() {
        // ser: values are serialized custom params. The ids and date range limit the first load to
        // 401 and 402, and the params are then cleared from the show parameter, as the null checks
        // below expect.
        runner.exec("open hsas_attbizdatadetaillist attBizDataIds=ser:[401,402,403] startDate=ser:2026-10-01 endDate=ser:2026-11-30"
                + " formId=hsas_attbizdatadetail");
        assertEquals(List.of(401L, 402L), rowIds());
        FormView view = runner.current();
        assertNull(view.getFormShowParameter().getCustomParam("attBizDataIds"));
        assertNull(view.getFormShowParameter().getCustomParam("startDate"));
    }

    @Test
    void hisQueryChecksInputThenOpensAndRefreshesList() {
        runner.exec("open hsas_attbizdatahis params=ser:{\"isSummaryList\":true}");
        // With nothing filled, the message names both person and month; once the month option is
        // set, only person is named.
        assertTrue(runner.exec("op donothing_search").contains("维护查询条件：“人员”，“所属年月”"));
        runner.exec("set monthandyearoption 63");
        assertTrue(runner.exec("op donothing_search").contains("维护查询条件：“人员”。"));
        runner.exec("set depemp [301]");
        // Month option 5 makes attdaterang visible and then requires a start and end date.
        runner.exec("set monthandyearoption 5");
        assertEquals(Boolean.TRUE, runner.current().getState("attdaterang", "visible"));
        assertTrue(runner.exec("op donothing_search").contains("请填写日期范围"));
        runner.exec("set attstartdate 2026-01-01");
        // 2026-01-01 to 2027-01-02 exceeds one year by a day and is rejected like the list filter.
        runner.exec("set attenddate 2027-01-02");
        assertTrue(runner.exec("op donothing_search").contains("跨度应小于或等于1年"));
        runner.exec("set attenddate 2026-11-30");
        String shown = runner.exec("op donothing_search");
        assertTrue(shown.contains("opened: hsas_listtpl (InContainer)"), shown);
        // 人员扩到同一计薪人员的全部任职经历（含历史版本）
        assertEquals(List.of(421L, 422L, 424L), rowIds());
        // The result list opens inside a container of the history form, so its parent view is that
        // form.
        FormView his = (FormView) runner.current().getParentView();
        Map<String, Object> map = SerializationUtils.deSerializeFromBase64(his.getPageCache().get("allFilterList"));
        // The cached person filter holds the widened set 301 and 302, not just the chosen 301.
        assertEquals(Set.of(301L, 302L), map.get("depemp"));
        runner.exec("focus hsas_attbizdatahis");
        // After the audit-status value is set and the search repeated, the embedded list shows 421
        // and 424 only.
        runner.exec("set auditstatus ,C");
        runner.exec("op donothing_search");
        runner.exec("focus hsas_listtpl");
        assertEquals(List.of(421L, 424L), rowIds());
        runner.exec("focus hsas_attbizdatahis");
        // Clear removes the cached embedded-list page id and empties the person field.
        runner.exec("op donothing_clear");
        assertNull(his.getPageCache().get("listHisPageId"));
        assertEquals(0, his.getModel().getDataEntity().getDynamicObjectCollection("depemp").size());
    }

    @Test
    void hisItemAndPersonPickersFollowListKindAndOrgs() {
        runner.exec("open hsas_attbizdatahis params=ser:{\"isSummaryList\":false}");
        // With isSummaryList false, the item picker offers 201 only and the person picker offers
        // 301 only.
        runner.exec("f7 attbizitem");
        // 明细：只取明细类项目，且限有权组织（1）
        assertEquals(List.of(201L), rowIds());
        runner.exec("close");
        runner.exec("f7 depemp");
        assertEquals(List.of(301L), rowIds());
    }
}
