/*
 * Counts a payroll task's calculation persons by calculation status and shows the result as one
 * sentence in the label inside the form's notice panel. setTaskSummary takes the text from the
 * page cache and queries only when the cache is empty. updateSummaryCache always re-queries and
 * overwrites the cache, so it is the call to make after statuses change. Both do nothing for a
 * task whose id is 0, and setTaskSummary also hides the panel for it.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算任务概要：按核算人员的核算状态统计人数，显示在任务表单的提示面板（noticeflex / tasksummary）上，并缓存在页面缓存中。
 */
public final class PayRollTaskSummaryService {

    /**
     * Page cache key shared by both public methods; the cached text stays until updateSummaryCache
     * overwrites it.
     */
    private static final String CACHE_KEY = "taskSummary";

    private PayRollTaskSummaryService() {
    }

    public static PayRollTaskSummaryService createInstance() {
        return new PayRollTaskSummaryService();
    }

    /**
     * 显示任务概要：取页面缓存中的概要，没有时统计；新任务不显示提示面板。
     */
    public void setTaskSummary(AbstractFormPlugin plugin) {
        long taskId = plugin.getModel().getDataEntity().getLong("id");
        // An id of 0 means the task has not been saved yet, so there are no persons to count.
        if (taskId == 0L) {
            plugin.getView().setVisible(Boolean.FALSE, "noticeflex");
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(plugin.getView());
        String summary = pageCache.get(CACHE_KEY, String.class);
        if (summary == null) {
            summary = buildSummary(taskId);
            pageCache.put(CACHE_KEY, summary);
        }
        show(plugin, summary);
    }

    /**
     * 重新统计任务概要并刷新缓存与界面。
     */
    public void updateSummaryCache(AbstractFormPlugin plugin) {
        long taskId = plugin.getModel().getDataEntity().getLong("id");
        if (taskId == 0L) {
            return;
        }
        String summary = buildSummary(taskId);
        new SWCPageCache(plugin.getView()).put(CACHE_KEY, summary);
        show(plugin, summary);
    }

    private void show(AbstractFormPlugin plugin, String summary) {
        plugin.getView().setVisible(Boolean.TRUE, "noticeflex");
        // getControl can return null when the form has no such label; the panel is made visible
        // either way.
        Label label = plugin.getControl("tasksummary");
        if (label != null) {
            label.setText(summary);
        }
    }

    private String buildSummary(long taskId) {
        Map<String, Integer> counts = new HashMap<>(8);
        int total = 0;
        // Only rows with calmainid 0 are read, each with just its status field; every row adds 1
        // to the count for its status and 1 to total.
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("calstatus",
            new QFilter("caltask", "=", taskId).and("calmainid", "=", 0L).toArray())) {
            counts.merge(person.getString("calstatus"), 1, Integer::sum);
            total++;
        }
        int uncal = counts.getOrDefault(CalStateEnum.UNCAL.getCode(), 0);
        // Audited sums the audit and approved states, and calculated is the remainder. For
        // example, total 10, uncalculated 3, audit 2 and approved 1 give calculated 10 - 3 - 3 =
        // 4. Any status other than these three is also counted as calculated.
        int audited = counts.getOrDefault(CalStateEnum.AUDIT.getCode(), 0) + counts.getOrDefault(CalStateEnum.APPROVALED.getCode(), 0);
        return MessageFormat.format(ResManager.loadKDString("核算人员 {0} 人：未计算 {1} 人，已计算 {2} 人，已审核 {3} 人。",
            "PayRollTaskSummaryService_0", "swc-hsas-business"), total, uncal, total - uncal - audited, audited);
    }
}
