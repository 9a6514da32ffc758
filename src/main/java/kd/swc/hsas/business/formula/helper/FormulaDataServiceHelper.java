/*
 * Builds, caches and translates the catalogue of items and functions that a formula may reference.
 * getAllItemAndFuncData queries each category's entity once per use type and stores the result in
 * the page cache, together with two reverse lookup maps; getEditorKey and the tree helper read
 * that catalogue. getCurrentLangFormulaExp works the other way: it splits a stored unique-code
 * expression, swaps codes for names using those reverse maps or direct queries, and reformats the
 * result. The two static maps share one insertion order, which fixes the order of categories
 * everywhere.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式可用的项目与函数数据：类别代码 -> 名称 -> 项目信息（id、uniquecode、name、datatype，
 * 业务项目另有 props：属性名称 -> 属性编码，数据分级另有 results：结果列名称 -> 结果列编码）。
 * 数据按用途缓存在页面缓存 allItemAndFuncData+用途 下。
 */
public class FormulaDataServiceHelper {

    /** 页面缓存键前缀，与公式编辑界面一致 */
    public static final String CACHE_ALLDATA = "allItemAndFuncData";

    /** 类别代码 -> 显示名称 */
    private static final Map<String, String> CAPTIONS = new LinkedHashMap<>(8);

    /** 类别代码 -> 实体 */
    private static final Map<String, String> ENTITIES = new LinkedHashMap<>(8);

    static {
        // Insertion order here becomes the order of categories in the cached data, in the editor
        // word list and in lookups by caption.
        add("SL", "薪酬项目", "hsbs_salaryitem");
        add("SP", "支持项目", "hsbs_supportitem");
        add("FT", "取数项目", "hsbs_fetchitem");
        add("AC", "累计器", "hsas_accumulator");
        add("BS", "业务项目", "hsbs_bizitem");
        add("DM", "数据分级", "hsas_datagrade");
        add("FC", "函数", "hsbs_function");
    }

    private static void add(String code, String caption, String entity) {
        CAPTIONS.put(code, caption);
        ENTITIES.put(code, entity);
    }

    /** 类别的显示名称。 */
    public static String getCaption(String category) {
        return CAPTIONS.get(category);
    }

    /** 显示名称对应的类别代码；不是类别名称时为 null。 */
    public static String getCategory(String caption) {
        // Scans the seven captions in order; a null or unknown caption matches none, because
        // equals is called on the stored value.
        for (Map.Entry<String, String> entry : CAPTIONS.entrySet()) {
            if (entry.getValue().equals(caption)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 取公式可用的项目与函数数据，先看页面缓存。核算比例公式（用途 1）只能用取数项目、业务项目、数据分级和函数；
     * 薪酬项目按公式的适用区域过滤。
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formulaObj) {
        String useType = formulaObj.getString("usetype");
        SWCPageCache pageCache = new SWCPageCache(view);
        // There is one cache entry per use type. On a hit the method returns at once and leaves
        // the two relation maps untouched.
        String cacheKey = CACHE_ALLDATA + useType;
        Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get(cacheKey, Map.class);
        if (dataMap != null) {
            return dataMap;
        }
        dataMap = new LinkedHashMap<>(8);
        Map<String, String> uniqueCodeRelMap = new LinkedHashMap<>(16);
        Map<String, Map<String, String>> dmResultRelMap = new LinkedHashMap<>(16);
        // Use type 1 drops the salary, support and accumulator categories, so the result then has
        // four keys: FT, BS, DM and FC.
        boolean isProration = "1".equals(useType);
        for (Map.Entry<String, String> category : ENTITIES.entrySet()) {
            String code = category.getKey();
            if (isProration && ("SL".equals(code) || "SP".equals(code) || "AC".equals(code))) {
                continue;
            }
            QFilter filter = null;
            if ("SL".equals(code)) {
                // Only salary items are narrowed by the formula's country and area type; every
                // other category is read without a filter.
                filter = AreaHelper.addAreaFilter(formulaObj.getLong("country.id"), formulaObj.getString("areatype"));
            }
            QFilter[] filters = filter == null ? null : new QFilter[] {filter};
            Map<String, Map<String, Object>> items = new LinkedHashMap<>(16);
            String selectFields = "id,name,uniquecode";
            // datatype is selected only when the entity defines it, and the same check on each row
            // decides whether info gets a datatype id.
            if (EntityMetadataCache.getDataEntityType(category.getValue()).getProperties().containsKey("datatype")) {
                selectFields += ",datatype";
            }
            if ("BS".equals(code)) {
                selectFields += ",bizitempropentry.bizitemprop";
            } else if ("DM".equals(code)) {
                selectFields += ",resultentryidentify.resultname,resultentryidentify.resultcode";
            }
            // Rows come back ordered by unique code, and that order becomes each category map's
            // insertion order.
            for (DynamicObject item : new SWCDataServiceHelper(category.getValue()).query(selectFields, filters, "uniquecode")) {
                Map<String, Object> info = new LinkedHashMap<>(8);
                String uniqueCode = item.getString("uniquecode");
                info.put("id", item.getLong("id"));
                info.put("uniquecode", uniqueCode);
                info.put("name", item.getString("name"));
                if (item.containsProperty("datatype")) {
                    info.put("datatype", item.getLong("datatype.id"));
                }
                if ("BS".equals(code)) {
                    Map<String, String> props = new LinkedHashMap<>(8);
                    for (DynamicObject entry : item.getDynamicObjectCollection("bizitempropentry")) {
                        props.put(entry.getString("bizitemprop.name"), entry.getString("bizitemprop.propuniquecode"));
                    }
                    info.put("props", props);
                }
                if ("DM".equals(code)) {
                    Map<String, String> results = new LinkedHashMap<>(8);
                    DynamicObjectCollection resultList = item.getDynamicObjectCollection("resultentryidentify");
                    for (DynamicObject entry : resultList) {
                        results.put(entry.getString("resultname"), entry.getString("resultcode"));
                    }
                    info.put("results", results);
                    Map<String, String> rel = new LinkedHashMap<>(8);
                    // Inverts results so that it is keyed by result code, letting subNameOf turn a
                    // code back into its column name; a repeated code keeps the last name.
                    results.forEach((name, resultCode) -> rel.put(resultCode, name));
                    dmResultRelMap.put(uniqueCode, rel);
                }
                // Keyed by display name, so two rows with the same name leave one entry, holding
                // the later row's data at the earlier row's position.
                items.put(item.getString("name"), info);
                // This map is flat across categories, so a unique code used in two categories
                // resolves to the name from the later one.
                uniqueCodeRelMap.put(uniqueCode, item.getString("name"));
            }
            dataMap.put(code, items);
        }
        pageCache.put(cacheKey, dataMap);
        pageCache.put("uniqueCodeRelMap", uniqueCodeRelMap);
        pageCache.put("dmResultRelMap", dmResultRelMap);
        return dataMap;
    }

    /**
     * 编辑器取提示词用的键：页面缓存中该键下是编辑器可补全的全部引用与函数写法。
     */
    public static String getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap, DynamicObject formulaObj) {
        // Functions become name() and other items become [caption.name], the same text the trees
        // insert; for example, an FT item Attendance gives [取数项目.Attendance].
        List<String> words = new ArrayList<>(32);
        for (Map.Entry<String, Map<String, Map<String, Object>>> category : dataMap.entrySet()) {
            String caption = CAPTIONS.get(category.getKey());
            for (Map.Entry<String, Map<String, Object>> item : category.getValue().entrySet()) {
                if ("FC".equals(category.getKey())) {
                    words.add(item.getKey() + "()");
                } else {
                    words.add("[" + caption + "." + item.getKey() + "]");
                }
            }
        }
        // The key carries the use type, so each use type keeps its own word list.
        String key = "formulaEditorWords" + formulaObj.getString("usetype");
        new SWCPageCache(view).put(key, words);
        return key;
    }

    /**
     * 用当前语言的名称重建公式原文：唯一编码表达式中的 [类别代码.唯一编码] 换成 [类别.名称]，函数编码换成函数名称。
     * 关系表为空时从数据中读取；没有唯一编码表达式时返回原文。
     */
    public String getCurrentLangFormulaExp(DynamicObject formulaObj, Map<String, String> uniqueCodeRelMap,
        Map<String, Map<String, String>> dmResultRelMap) {
        String uniqueCodeExp = formulaObj.getString("uniquecodeexp");
        // A formula saved without a unique-code expression has nothing to translate, so its stored
        // text is returned as is.
        if (SWCStringUtils.isEmpty(uniqueCodeExp)) {
            return formulaObj.getString("originalexp");
        }
        List<OriginalNode> nodes = new FormulaSplitHelper().getOriginalNodesWithComment(uniqueCodeExp);
        for (OriginalNode node : nodes) {
            if (OriginalNode.REF.equals(node.getType())) {
                // Strips the brackets and splits on dots: [DM.G01.R2] gives DM, G01 and R2, where
                // R2 is a result-column code.
                String[] parts = node.getText().substring(1, node.getText().length() - 1).split("\\.");
                String caption = CAPTIONS.get(parts[0]);
                String name = nameOf(parts[0], parts[1], uniqueCodeRelMap);
                // References whose category or name can't be resolved keep their coded text.
                if (caption == null || name == null) {
                    continue;
                }
                StringBuilder text = new StringBuilder("[").append(caption).append('.').append(name);
                if (parts.length > 2) {
                    text.append('.').append(subNameOf(parts[0], parts[1], parts[2], dmResultRelMap));
                }
                node.setText(text.append(']').toString());
            } else if (OriginalNode.FUNC.equals(node.getType())) {
                // A function node's text is its unique code; it is looked up under category FC and
                // left unchanged when not found.
                String name = nameOf("FC", node.getText(), uniqueCodeRelMap);
                if (name != null) {
                    node.setText(name);
                }
            }
        }
        // Reformats instead of joining the nodes, so spacing and indentation follow the
        // formatter's layout rather than the source.
        return FormulaFormatHelper.formatFormula(nodes);
    }

    /**
     * Checks the cached relation by unique code alone, then falls back to one query against the
     * category's entity; an unknown category returns null without querying.
     */
    private static String nameOf(String category, String uniqueCode, Map<String, String> uniqueCodeRelMap) {
        if (uniqueCodeRelMap != null && uniqueCodeRelMap.containsKey(uniqueCode)) {
            return uniqueCodeRelMap.get(uniqueCode);
        }
        String entity = ENTITIES.get(category);
        if (entity == null) {
            return null;
        }
        DynamicObject item = new SWCDataServiceHelper(entity).queryOne("name", new QFilter[] {new QFilter("uniquecode", "=", uniqueCode)});
        return item == null ? null : item.getString("name");
    }

    /** 业务项目属性或数据分级结果列的名称；找不到时为编码本身。 */
    private static String subNameOf(String category, String uniqueCode, String subCode, Map<String, Map<String, String>> dmResultRelMap) {
        // Only data-grade columns have a cached shortcut; business-item properties are always
        // queried.
        if ("DM".equals(category) && dmResultRelMap != null && dmResultRelMap.get(uniqueCode) != null
            && dmResultRelMap.get(uniqueCode).get(subCode) != null) {
            return dmResultRelMap.get(uniqueCode).get(subCode);
        }
        String entity = ENTITIES.get(category);
        // Any category other than BS reads the result-column entry.
        String entryFields = "BS".equals(category) ? "bizitempropentry.bizitemprop"
            : "resultentryidentify.resultname,resultentryidentify.resultcode";
        DynamicObject item = new SWCDataServiceHelper(entity).queryOne("id," + entryFields, new QFilter[] {new QFilter("uniquecode", "=", uniqueCode)});
        if (item != null) {
            String entryKey = "BS".equals(category) ? "bizitempropentry" : "resultentryidentify";
            for (DynamicObject entry : item.getDynamicObjectCollection(entryKey)) {
                if ("BS".equals(category) && subCode.equals(entry.getString("bizitemprop.propuniquecode"))) {
                    return entry.getString("bizitemprop.name");
                }
                if ("DM".equals(category) && subCode.equals(entry.getString("resultcode"))) {
                    return entry.getString("resultname");
                }
            }
        }
        // Falling back to the code keeps the reference text complete when nothing matches.
        return subCode;
    }
}
