/*
 * Helpers for the pay-calculation step plan form. The plan's tree entry is flat: a row with pid 0
 * is a top-level step, and any other row is a sub-step whose pid is its parent's id. getCustomData
 * and removeUnusedInfo both rely on that rule. Field paths are walked through entity metadata,
 * following reference fields into the referenced entity, to find a property, its type name or its
 * display name; field trees are pruned by type; buttons and common filters are read from form
 * metadata. Two further methods read the feature switch and pick a plan for a new task.
 */
package kd.swc.hsas.business.calstep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;

/**
 * 算发薪向导方案的公共处理：步骤树数据、页面实体类型、字段路径与名称、页面按钮与常用过滤字段。
 */
public final class CalStepHelper {
    /**
     * Entry that holds steps and sub-steps as flat rows linked by pid.
     */
    private static final String KEY_CFGTREEENT = "cfgtreeent";

    /** 步骤行上随页面设置的字段，只有末级步骤才有。 */
    private static final String[] PAGE_SETTING_FIELDS = {"entity", "comfilterctls", "buttons", "filtercondition", "filterplugin",
        "iscalpersonfilter", "istaskfilter", "isperiodfilter", "calpersonfield", "calpersontarget", "taskfield", "tasktarget",
        "periodstartfield", "periodendfield", "periodtarget"};

    private CalStepHelper() {
    }

    /**
     * 步骤列表数据：steps 为顶层步骤（pid 为 0），每个含 id、name、enable 和 subSteps（子步骤，键相同）。
     * 有子步骤的步骤不能选（enable 为假），只有末级步骤可选。
     */
    public static Map<String, Object> getCustomData(DynamicObject cfg) {
        DynamicObjectCollection cfgtreeent = cfg.getDynamicObjectCollection(KEY_CFGTREEENT);
        // Sub-steps are grouped by pid into lists inside a LinkedHashMap, so each parent's
        // sub-steps keep their row order.
        Map<Long, List<DynamicObject>> children = cfgtreeent.stream().filter(o -> o.getLong("pid") != 0L)
                .collect(Collectors.groupingBy(o -> o.getLong("pid"), LinkedHashMap::new, Collectors.toList()));
        List<Map<String, Object>> steps = new ArrayList<>();
        // A second pass over the same rows picks the top-level steps in row order; a sub-step
        // whose pid names no top-level row never appears in the result.
        for (DynamicObject step : cfgtreeent) {
            if (step.getLong("pid") != 0L) {
                continue;
            }
            // A step without children gets an empty list and is therefore enabled; for example,
            // step 10 with sub-steps 11 and 12 gets enable false, while 11 and 12 get true.
            List<DynamicObject> subs = children.getOrDefault(step.getLong("id"), new ArrayList<>());
            Map<String, Object> map = stepMap(step.getLong("id"), step.getString("stepname"), subs.isEmpty());
            List<Map<String, Object>> subSteps = new ArrayList<>();
            for (DynamicObject sub : subs) {
                // Sub-steps take their name from substepname, and top-level steps from stepname.
                subSteps.add(stepMap(sub.getLong("id"), sub.getString("substepname"), true));
            }
            map.put("subSteps", subSteps);
            steps.add(map);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("steps", steps);
        return data;
    }

    private static Map<String, Object> stepMap(long id, String name, boolean enable) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", String.valueOf(id));
        map.put("name", name);
        map.put("enable", enable);
        return map;
    }

    /** 页面（表单标识）的主实体类型；单据为 BillEntityType。 */
    public static MainEntityType getEntityTypeByBillId(String billId) {
        return EntityMetadataCache.getDataEntityType(billId);
    }

    /** 过滤用的字段：路径末端是基础资料时取其主键（xxx.id），其余原样。 */
    public static String dealFieldForFilter(String field, MainEntityType type) {
        // Null or empty input is returned unchanged, with no metadata lookup.
        if (field == null || field.isEmpty()) {
            return field;
        }
        IDataEntityProperty prop = propertyByPath(type, field.split("\\."));
        // For example, org resolving to a BasedataProp becomes org.id, while org.name resolves to
        // a field of the referenced entity and stays unchanged; an unresolved path also stays
        // unchanged.
        return prop instanceof BasedataProp ? field + ".id" : field;
    }

    /** 按路径找属性，基础资料的下级属性在被引用实体里找；找不到为 null。 */
    private static IDataEntityProperty propertyByPath(DynamicObjectType type, String[] path) {
        DynamicObjectType current = type;
        IDataEntityProperty prop = null;
        // Each segment is looked up in the current type; only a BasedataProp moves the walk into
        // its referenced entity, and any other property sets current to null, so a further segment
        // after a plain field returns null.
        for (String name : path) {
            if (current == null) {
                return null;
            }
            // findProperty is called on main entity types, and getProperty on any other type.
            prop = current instanceof MainEntityType ? ((MainEntityType) current).findProperty(name) : current.getProperty(name);
            if (prop == null) {
                return null;
            }
            current = prop instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()) : null;
        }
        return prop;
    }

    /** 路径的显示名称，各段名称以“.”相连；认不出的段原样显示；开头的实体标识略去。 */
    public static String getPathNamebyNumber(MainEntityType type, String path) {
        List<String> names = new ArrayList<>();
        DynamicObjectType current = type;
        String[] segments = path.split("\\.");
        // 字段树的节点标识以实体标识开头，名称里不带它
        int start = segments.length > 1 && segments[0].equals(type.getName()) ? 1 : 0;
        // For example, with a type named hsas_x and the path hsas_x.org.name, the result is the
        // display name of org, a dot, and then the display name of name in the referenced entity.
        for (String name : java.util.Arrays.copyOfRange(segments, start, segments.length)) {
            // Once a segment is not a reference, current becomes null, and every later segment is
            // shown as its raw text.
            IDataEntityProperty prop = current == null ? null
                    : current instanceof MainEntityType ? ((MainEntityType) current).findProperty(name) : current.getProperty(name);
            // Only a FieldProp supplies a display name; an unknown segment or any other property
            // kind shows the segment text.
            names.add(prop instanceof FieldProp ? ((FieldProp) prop).getDisplayName().getLocaleValue() : name);
            current = prop instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()) : null;
        }
        return String.join(".", names);
    }

    /** 字段类型名：日期类为 DateTimeProp，其余为属性类的简单名。 */
    public static String typeName(IDataEntityProperty prop) {
        // Checked first so that every date-time property, subclasses included, reports the same
        // name.
        if (prop instanceof DateTimeProp) {
            return DateTimeProp.class.getSimpleName();
        }
        // A null property, as from a path that did not resolve, gives null.
        return prop == null ? null : prop.getClass().getSimpleName();
    }

    /** 从第 index 段起按路径找到的字段类型名。 */
    public static String getTypeByPath(int index, MainEntityType type, String[] path) {
        // index must lie between 0 and path.length, or the array size is negative; for example,
        // index 1 on a.b.c looks up b.c.
        String[] rest = new String[path.length - index];
        System.arraycopy(path, index, rest, 0, rest.length);
        return typeName(propertyByPath(type, rest));
    }

    /** 删去类型不符的字段节点：保留类型相符的节点及含有相符下级的节点；type 为空时不删。 */
    public static void deleteNotFitNode(TreeNode node, MainEntityType type, String fitType) {
        // A node is matched when its data equals fitType, so fitType must take the same form as
        // the node data; a node whose children are null is left untouched.
        if (fitType == null || fitType.isEmpty() || node.getChildren() == null) {
            return;
        }
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode child : node.getChildren()) {
            // Children are pruned first, so a branch is kept if it fits itself or if anything
            // fitting remains below it after pruning.
            deleteNotFitNode(child, type, fitType);
            boolean hasChildren = child.getChildren() != null && !child.getChildren().isEmpty();
            if (fitType.equals(child.getData()) || hasChildren) {
                kept.add(child);
            }
        }
        // The old child list is replaced by a new one rather than edited while it is being
        // iterated.
        node.setChildren(kept);
    }

    /**
     * 保存前清理：有子步骤的步骤不带页面设置；顶层步骤不用子步骤名称，子步骤不用步骤名称；
     * 跳过步骤里没有指向步骤的行去掉。
     */
    public static void removeUnusedInfo(DynamicObject cfg) {
        DynamicObjectCollection cfgtreeent = cfg.getDynamicObjectCollection(KEY_CFGTREEENT);
        // The set of all pids tells which rows have sub-steps.
        Set<Long> pids = cfgtreeent.stream().map(o -> o.getLong("pid")).collect(Collectors.toSet());
        for (DynamicObject step : cfgtreeent) {
            if (step.getLong("pid") == 0L) {
                step.set("substepname", null);
            } else {
                step.set("stepname", null);
            }
            // Only rows that some other row names as its parent get their page settings cleared.
            if (pids.contains(step.getLong("id"))) {
                for (String field : PAGE_SETTING_FIELDS) {
                    // Fields missing from this entry type are skipped, so the list may name fields
                    // the type lacks.
                    if (step.getDynamicObjectType().getProperty(field) != null) {
                        // Names that start with is are flags and are reset to false; all others
                        // are set to null.
                        step.set(field, field.startsWith("is") ? Boolean.FALSE : null);
                    }
                }
            }
        }
        DynamicObjectCollection stepdefpageent = cfg.getDynamicObjectCollection("stepdefpageent");
        // A row whose stepentid is 0 points at no step and is removed.
        stepdefpageent.removeIf(ent -> ent.getLong("stepentid") == 0L);
    }

    /** 页面列表工具栏上的按钮：按钮标识 -> 名称（页面元数据 buttons）。 */
    public static Map<String, String> getBtnInfo(String billNumber) {
        Map<String, String> btnInfo = new LinkedHashMap<>();
        // Missing metadata or a missing buttons node gives an empty map; each value goes through
        // String.valueOf, so a nested JSON object becomes its JSON text.
        JSONObject meta = FormMetadataCache.getFormMetadata(billNumber);
        if (meta != null && meta.getJSONObject("buttons") != null) {
            meta.getJSONObject("buttons").forEach((k, v) -> btnInfo.put(k, String.valueOf(v)));
        }
        return btnInfo;
    }

    /** 页面列表过滤面板的常用过滤字段（页面元数据 filters.common），名称取字段显示名，必录的取 filters.mustinput。 */
    public static List<Control> getCommonFilterColums(String billNumber) {
        List<Control> columns = new ArrayList<>();
        JSONObject meta = FormMetadataCache.getFormMetadata(billNumber);
        // A missing level anywhere (metadata, filters or the common list) gives an empty list.
        JSONObject filters = meta == null ? null : meta.getJSONObject("filters");
        if (filters == null || filters.getJSONArray("common") == null) {
            return columns;
        }
        MainEntityType type = getEntityTypeByBillId(billNumber);
        // An absent mustinput list means that no filter is required.
        List<String> mustInput = filters.getJSONArray("mustinput") == null ? new ArrayList<>()
                : filters.getJSONArray("mustinput").toJavaList(String.class);
        for (String field : filters.getJSONArray("common").toJavaList(String.class)) {
            CommonFilterColumn column = new CommonFilterColumn(field);
            // The caption is the dotted display name from getPathNamebyNumber, so a path through a
            // reference shows each segment's field name in turn.
            column.setCaption(getPathNamebyNumber(type, field));
            column.setMustInput(mustInput.contains(field));
            columns.add(column);
        }
        return columns;
    }

    /** 是否启用算发薪向导：应用参数 hsas_appparam 中 number 为 enablecalstep 的 value 为 true。 */
    public static boolean isEnableCalstep() {
        DynamicObject param = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_appparam").queryOriginalOne("value",
                new kd.bos.orm.query.QFilter("number", "=", "enablecalstep").toArray());
        // Only the exact text true enables the feature; a missing row or any other value gives
        // false.
        return param != null && "true".equals(param.getString("value"));
    }

    /**
     * 给新核算任务带出算发薪向导方案：已审核、可用且适用于该薪资核算组（按版本的 boid）与薪资方案的第一个方案，没有时清空。
     */
    public static void setCalStepCfg(DynamicObject task, long payrollGroupVid, long payrollSceneId) {
        DynamicObject groupV = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_payrollgrp").queryOne(payrollGroupVid);
        // Plans are matched on the group's boid; a group row whose boid is 0 is matched by its own
        // id, and a missing group gives 0, which finds nothing.
        long groupId = groupV == null ? 0L : (groupV.getLong("boid") == 0L ? groupV.getLong("id") : groupV.getLong("boid"));
        DynamicObject cfg = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calstepcfg").queryOriginalOne("id",
                new kd.bos.orm.query.QFilter("status", "=", "C").and("enable", "=", "1").and("payrollgroup", "=", groupId)
                        .and("payrollscene", "=", payrollSceneId).toArray());
        // calstepcfg is set to the plan id, or cleared to null when no plan matches.
        task.set("calstepcfg", cfg == null ? null : cfg.getLong("id"));
    }
}
