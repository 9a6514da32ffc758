/*
 * Maps item types 1 to 4 to their item entities and uses that map to resolve item mapping data. It
 * finds preset items by id and picks the preset items a write task type needs. It also looks up
 * selected items across all four entities by unique code, and fetches number, name and unique code
 * for mapped entries grouped by type. The lookups query once per item type, not once per item.
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 项目映射模板的公共方法：预置项目与四类映射项目（1 薪酬项目、2 支持项目、3 业务项目、4 取数项目）。
 */
public final class MigrationTemplateHelper {

    /** 项目类型 -> 项目实体 */
    private static final Map<String, String> ITEM_ENTITY = new HashMap<>(4);

    static {
        ITEM_ENTITY.put("1", "hsbs_salaryitem");
        ITEM_ENTITY.put("2", "hsbs_supportitem");
        ITEM_ENTITY.put("3", "hsbs_bizitem");
        ITEM_ENTITY.put("4", "hsbs_fetchitem");
    }

    private MigrationTemplateHelper() {
    }

    /** 预置项目；不是预置项目的 id 为 null。 */
    public static PresetItemEnum getPresetItemEnum(Long itemId) {
        for (PresetItemEnum item : PresetItemEnum.values()) {
            // A null id never matches, so the loop falls through to return null.
            if (itemId != null && item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * 写入任务类型的预置项目：未选类型时为空；0 按档案、核算组、期间类型、期间定位；
     * 1 再加薪资场景，一个期间多次时再加期间内次数。
     */
    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType, boolean isMulTimeOnePeriod) {
        List<PresetItemEnum> items = new ArrayList<>(6);
        if (writeTaskType == null || writeTaskType.isEmpty()) {
            return items;
        }
        items.addAll(Arrays.asList(PresetItemEnum.FILENUMBER, PresetItemEnum.PAYROLLGROUP, PresetItemEnum.PERIODTYPE,
            PresetItemEnum.PERIOD));
        // Example: type 1 with several runs per period gives six items: file, group, period type,
        // period, scene and run count. Any non-empty type other than 1 keeps only the first four.
        if ("1".equals(writeTaskType)) {
            items.add(PresetItemEnum.PAYROLLSCENE);
            if (isMulTimeOnePeriod) {
                items.add(PresetItemEnum.CALCOUNT);
            }
        }
        return items;
    }

    /**
     * 选中的项目（itemunicodeid 为项目的唯一编码）按唯一编码到四类项目中找到：键为唯一编码，值含 id、itemType、
     * dataTypeId，以及 comment（已在模板中的项目沿用原说明，否则为项目名称与数据类型）。
     */
    public static Map<String, Map<String, Object>> analyzeItemDatas(DynamicObjectCollection itemDatas,
        Map<Long, Map<String, Object>> existItemDataMap) {
        List<String> codes = new ArrayList<>(itemDatas.size());
        for (DynamicObject itemData : itemDatas) {
            codes.add(itemData.getString("itemunicodeid"));
        }
        // Each of the four entities is queried with the full code list. A code found in more than
        // one entity keeps the entry from whichever entity is iterated last, and HashMap iteration
        // order is not fixed.
        Map<String, Map<String, Object>> result = new HashMap<>(codes.size());
        for (Map.Entry<String, String> type : ITEM_ENTITY.entrySet()) {
            for (DynamicObject item : new SWCDataServiceHelper(type.getValue()).query("id,name,uniquecode,datatype",
                new QFilter("uniquecode", "in", codes).toArray())) {
                Map<String, Object> param = new HashMap<>(4);
                long id = item.getLong("id");
                param.put("id", id);
                param.put("itemType", type.getKey());
                param.put("dataTypeId", item.getLong("datatype.id"));
                // existItemDataMap is keyed by item id, not by code. An item already in the
                // template keeps its stored comment; otherwise a comment is built, for example
                // name Base and data type Amount give Base（Amount）.
                Map<String, Object> exist = existItemDataMap.get(id);
                param.put("comment", exist != null ? exist.get("comment")
                    : item.getString("name") + "（" + item.getString("datatype.name") + "）");
                result.put(item.getString("uniquecode"), param);
            }
        }
        return result;
    }

    /** 分录中映射项目的编码、名称、唯一编码：键为 “项目类型-项目id”。 */
    public static Map<String, Map<String, Object>> analyzeMatchItem(DynamicObjectCollection entryDatas) {
        Map<String, List<Long>> idsByType = new HashMap<>(4);
        for (DynamicObject entry : entryDatas) {
            String itemType = entry.getString("itemtype");
            // Entries whose type is not one of the four keys are dropped and get no result.
            if (ITEM_ENTITY.containsKey(itemType)) {
                idsByType.computeIfAbsent(itemType, t -> new ArrayList<>()).add(entry.getLong("itemid"));
            }
        }
        Map<String, Map<String, Object>> result = new HashMap<>(entryDatas.size());
        for (Map.Entry<String, List<Long>> type : idsByType.entrySet()) {
            for (DynamicObject item : new SWCDataServiceHelper(ITEM_ENTITY.get(type.getKey())).query("id,number,name,uniquecode",
                new QFilter("id", "in", type.getValue()).toArray())) {
                Map<String, Object> param = new HashMap<>(4);
                param.put("itemnumber", item.getString("number"));
                param.put("itemname", item.getString("name"));
                param.put("uniquecode", item.getString("uniquecode"));
                // Example: a type 2 item with id 42 is stored under the key 2-42.
                result.put(type.getKey() + "-" + item.getLong("id"), param);
            }
        }
        return result;
    }
}
