/*
 * Static helpers for retro calculation: reading the retro on/off app parameter, the filter
 * selecting persons of retro tasks launched by a main task, the retro config's source-to-target
 * item rows, and the aggregation of hsas_retrodiff rows into per-person display values.
 * getRetroResultData matches difference rows to config rows from getRetroConfigData by srcItemId
 * and keys its sums by their groupKey, and takes reason text from getRetroReasonByFile. Config
 * rows are cached as JSON in the page cache per config id, so one page queries each config only
 * once.
 */
package kd.swc.hsas.business.cal.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 回溯计算工具：回溯功能开关、回溯名单条件、回溯配置（hsas_retrocfg）与回溯差异结果（hsas_retrodiff）。
 */
public final class RetroCalUtils {
    /** 应用参数中回溯计算开关的编码（hsas_appparam：number、value）。 */
    private static final String PARAM_RETRO_CAL = "retrocal";

    /**
     * Prefix joined with the config id to form the page cache key.
     */
    private static final String RETRO_CFG_CACHE = "retroCfgData_";

    /** 金额缺省精度。 */
    private static final int DEFAULT_SCALE = 2;

    private RetroCalUtils() {
    }

    /** 回溯计算功能是否已开启：应用参数 retrocal 为 1 或 true。 */
    public static Boolean isEnableRetroCal() {
        // A missing parameter row means the feature is off.
        DynamicObject param = new SWCDataServiceHelper("hsas_appparam").queryOriginalOne("value",
                new QFilter[]{new QFilter("number", "=", PARAM_RETRO_CAL)});
        if (param == null) {
            return Boolean.FALSE;
        }
        String value = param.getString("value");
        // "1" must match exactly and "true" ignores case; any other value, including null, is
        // false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** 回溯名单：由该核算任务发起的回溯任务中的人员。 */
    public static QFilter addRetorCondition(Long calTaskId) {
        // Matches persons whose task's main task id equals the given id.
        return new QFilter("caltask.maintask.id", "=", calTaskId);
    }

    /**
     * 回溯配置的结转分录，每行：groupKey（薪酬项目id_目标项目id）、srcItemId、srcItemName、targetItemId、
     * targetItemName、scale（薪酬项目精度）。按页面缓存，同一页面只查一次。
     */
    public static List<Map<String, String>> getRetroConfigData(Long retroCfgId, IFormView view) {
        List<Map<String, String>> result = new ArrayList<>(10);
        // A null or zero id returns an empty list without touching the cache.
        if (retroCfgId == null || retroCfgId == 0L) {
            return result;
        }
        // Without a view there is no page cache, so every call queries.
        SWCPageCache pageCache = view == null ? null : new SWCPageCache(view);
        if (pageCache != null) {
            // On a hit, rows are rebuilt from JSON and every non-null value becomes a string.
            String cached = pageCache.get(RETRO_CFG_CACHE + retroCfgId, String.class);
            if (cached != null) {
                for (Object row : JSONArray.parseArray(cached)) {
                    Map<String, String> map = new LinkedHashMap<>();
                    ((Map<?, ?>) row).forEach((k, v) -> map.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
                    result.add(map);
                }
                return result;
            }
        }
        // One row per config entry, ordered by entry sequence.
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_retrocfg").queryOriginalCollection(
                "itementry.salaryitem.id,itementry.salaryitem.name,itementry.salaryitem.dataprecision.scale,itementry.targetitem.id,itementry.targetitem.name",
                new QFilter[]{new QFilter("id", "=", retroCfgId)}, "itementry.seq asc");
        for (DynamicObject row : rows) {
            long srcItemId = row.getLong("itementry.salaryitem.id");
            long targetItemId = row.getLong("itementry.targetitem.id");
            // Entries missing either the source or the target item are skipped, so they are never
            // cached either.
            if (srcItemId == 0L || targetItemId == 0L) {
                continue;
            }
            Map<String, String> map = new LinkedHashMap<>(8);
            // Example: source item 101 and target item 202 give groupKey "101_202".
            map.put("groupKey", srcItemId + "_" + targetItemId);
            map.put("srcItemId", String.valueOf(srcItemId));
            map.put("srcItemName", row.getString("itementry.salaryitem.name"));
            map.put("targetItemId", String.valueOf(targetItemId));
            map.put("targetItemName", row.getString("itementry.targetitem.name"));
            Object scale = row.get("itementry.salaryitem.dataprecision.scale");
            // A null precision falls back to a scale of 2.
            map.put("scale", String.valueOf(scale == null ? DEFAULT_SCALE : scale));
            result.add(map);
        }
        if (pageCache != null) {
            // An empty result is cached too, so later calls on the same page return empty without
            // querying.
            pageCache.put(RETRO_CFG_CACHE + retroCfgId, JSON.toJSONString(result));
        }
        return result;
    }

    /**
     * 回溯名单的回溯结果：核算名单 id -> 字段值。字段为 retroreason（该档案被本任务引用的回溯事件原因）、
     * sl_薪酬项目id（项目名称）、srccalvalue_、retrocalvalue_、diffvalue_ 加 groupKey（原始值、回溯值、结转值）。
     */
    public static Map<Long, Map<String, Object>> getRetroResultData(List<Long> calPersonIds, Long calTaskId,
            List<Map<String, String>> retroCfgList, Map<Long, Long> calPersonFileRelMap) {
        Map<Long, Map<String, Object>> result = new HashMap<>(calPersonIds.size());
        // calPersonIds must not be null; an empty list returns an empty map.
        if (calPersonIds.isEmpty()) {
            return result;
        }
        // Reasons are looked up once for the distinct file ids, so calPersonFileRelMap must map
        // each person to their salary file.
        Map<Long, String> reasonMap = getRetroReasonByFile(calTaskId, new LinkedHashSet<>(calPersonFileRelMap.values()));
        for (Long personId : calPersonIds) {
            // A person with no file mapping or no reason gets no retroreason entry.
            String reason = reasonMap.get(calPersonFileRelMap.get(personId));
            if (reason != null) {
                result.computeIfAbsent(personId, k -> new LinkedHashMap<>()).put("retroreason", reason);
            }
        }
        // Without config rows only the reasons are returned.
        if (retroCfgList == null || retroCfgList.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("calperson", "in", calPersonIds);
        filter.and("maintask", "=", calTaskId);
        DynamicObjectCollection diffs = new SWCDataServiceHelper("hsas_retrodiff").queryOriginalCollection(
                "calperson,salaryitem.id,salaryitem.name,srccalvalue,retrocalvalue,diffvalue", new QFilter[]{filter});
        for (DynamicObject diff : diffs) {
            String itemId = String.valueOf(diff.getLong("salaryitem.id"));
            // One difference row adds into every config row sharing its source item, each under
            // that row's own groupKey.
            for (Map<String, String> cfg : retroCfgList) {
                if (!SWCStringUtils.equals(itemId, cfg.get("srcItemId"))) {
                    continue;
                }
                Map<String, Object> values = result.computeIfAbsent(diff.getLong("calperson"), k -> new LinkedHashMap<>());
                String groupKey = cfg.get("groupKey");
                // The name column is keyed by source item id alone, so all groupKeys for one item
                // share it.
                values.put("sl_" + itemId, diff.getString("salaryitem.name"));
                // Sums build up across rows of the same person and groupKey; for example diffvalue
                // 10.00 and -3.50 for groupKey 101_202 give 6.50.
                values.put("srccalvalue_" + groupKey, add(values.get("srccalvalue_" + groupKey), diff.getBigDecimal("srccalvalue")));
                values.put("retrocalvalue_" + groupKey, add(values.get("retrocalvalue_" + groupKey), diff.getBigDecimal("retrocalvalue")));
                values.put("diffvalue_" + groupKey, add(values.get("diffvalue_" + groupKey), diff.getBigDecimal("diffvalue")));
            }
        }
        return result;
    }

    /** 档案 -> 被该核算任务引用的回溯事件的原因（多个以“；”连接）。 */
    public static Map<Long, String> getRetroReasonByFile(Long calTaskId, Set<Long> salaryFileIds) {
        Map<Long, String> result = new HashMap<>(salaryFileIds.size());
        // salaryFileIds must not be null; an empty set returns an empty map without querying.
        if (salaryFileIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("salaryfile", "in", new ArrayList<>(salaryFileIds));
        filter.and("reftask", "=", calTaskId);
        // Ordered by id so joined reasons follow event creation order.
        DynamicObjectCollection events = new SWCDataServiceHelper("hsas_retroevent").queryOriginalCollection(
                "salaryfile,retroreason", new QFilter[]{filter}, "id asc");
        for (DynamicObject event : events) {
            String reason = event.getString("retroreason");
            if (SWCStringUtils.isEmpty(reason)) {
                continue;
            }
            // A reason already found as a substring of the joined text is not appended again;
            // reasons A, B, A give "A；B".
            result.merge(event.getLong("salaryfile"), reason, (a, b) -> a.contains(b) ? a : a + "；" + b);
        }
        return result;
    }

    private static BigDecimal add(Object sum, BigDecimal value) {
        // A missing or non-BigDecimal sum starts from zero, and a null value leaves the sum
        // unchanged.
        BigDecimal base = sum instanceof BigDecimal ? (BigDecimal) sum : BigDecimal.ZERO;
        return value == null ? base : base.add(value);
    }
}
