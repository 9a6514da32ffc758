// Stand-in of the maker's shared library: the HR import; runs the rows staged in the store (hr_importdata) through the plug-ins, validators and the standard checks, and saves the rows that pass.
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * 待导入的行在存储的 hr_importdata 里：entity（实体，分录为 实体.分录）、sheet、row（行号）、data（实体 -> 字段 -> 值，
 * 基础资料为 {"number": 编码}）。导入插件登记在实体元数据的 importplugins。
 * 顺序：模板校验、安装校验器、BEFORE 校验器、标准校验（基础资料按编码查找，缺省只取已审核、已启用的）、AFTER 校验器、保存无错的行。
 */
public final class HRImportService {
    public static final String DATA = "hr_importdata";

    private HRImportService() {
    }

    /** 列表上的“导入数据”。 */
    public static void importData(FormView view) {
        String entity = view instanceof AbstractListView ? ((AbstractListView) view).getListEntityId() : view.getEntityId();
        List<HRImportPlugin> plugins = new ArrayList<>();
        for (String className : pluginNames(entity, "importplugins")) {
            plugins.add((HRImportPlugin) newInstance(className));
        }
        BeforeTemplateValidateEventArgs template = new BeforeTemplateValidateEventArgs(entity);
        plugins.forEach(p -> p.beforeTemplateValidate(template));
        if (template.getErrorMsg() != null) {
            view.show("import " + entity + " stopped: " + template.getErrorMsg());
            return;
        }
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(entity);
        plugins.forEach(p -> p.beforeInitValidator(init));
        List<ImportBillData> rows = rows(entity, entity);
        ImportLog log = new ImportLog();
        validate(init.getValidators(), ValidatorOrderEnum.BEFORE, rows, log);
        List<Map<String, Long>> refs = new ArrayList<>();
        for (ImportBillData row : rows) {
            refs.add(resolveRefs(entity, entity, row, log, plugins));
        }
        validate(init.getValidators(), ValidatorOrderEnum.AFTER, rows, log);
        int saved = 0;
        for (int i = 0; i < rows.size(); i++) {
            ImportBillData row = rows.get(i);
            if (log.isFailed(row.getStartIndex())) {
                continue;
            }
            DynamicObject obj = new DynamicObject(Meta.entityType(entity));
            fill(obj, row.getData().getJSONObject(entity), refs.get(i));
            defaults(obj, entity);
            Store.get().put(entity, obj);
            saved++;
        }
        report(view, entity, rows.size(), saved, log);
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).refresh();
        }
    }

    public static void report(FormView view, String entity, int total, int saved, ImportLog log) {
        view.show("import " + entity + ": " + total + " rows, " + saved + " imported");
        log.getLogs().forEach(view::show);
    }

    public static List<String> pluginNames(String entity, String key) {
        Meta meta = Meta.form(entity);
        List<String> names = new ArrayList<>();
        if (meta != null && meta.json.getJSONArray(key) != null) {
            names.addAll(meta.json.getJSONArray(key).toJavaList(String.class));
        }
        return names;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("import plug-in " + className, e);
        }
    }

    /** 待导入的行：hr_importdata 中该目标的行，按行号。 */
    public static List<ImportBillData> rows(String target, String dataKey) {
        List<ImportBillData> rows = new ArrayList<>();
        for (DynamicObject staged : Store.get().query(DATA, new QFilter("entity", "=", target).toArray(), "row", -1)) {
            Object data = staged.get("data");
            JSONObject values = data instanceof JSONObject ? (JSONObject) data : JSONObject.parseObject(String.valueOf(data));
            JSONObject wrapped = new JSONObject();
            wrapped.put(dataKey, values);
            String sheet = staged.getString("sheet") == null ? "Sheet1" : staged.getString("sheet");
            rows.add(new ImportBillData(sheet, staged.getInt("row"), staged.getInt("row"), wrapped));
        }
        return rows;
    }

    public static void validate(Map<?, ? extends AbstractValidateHandler> validators, ValidatorOrderEnum order, List<ImportBillData> rows,
            ImportLog log) {
        for (AbstractValidateHandler handler : validators.values()) {
            if (handler.setValidatorRole() == order) {
                handler.validate(rows, log);
            }
        }
    }

    /**
     * 标准校验：各基础资料字段按编码查找（插件可在 beforeQueryRefBd 改条件）；找不到时记行日志。返回 字段 -> 主键。
     */
    public static Map<String, Long> resolveRefs(String entity, String dataKey, ImportBillData row, ImportLog log, List<HRImportPlugin> plugins) {
        Map<String, Long> refs = new java.util.LinkedHashMap<>();
        JSONObject values = row.getData().getJSONObject(dataKey);
        DynamicObjectType type = rowType(entity, dataKey);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            if (!(prop instanceof BasedataProp) || !(e.getValue() instanceof JSONObject)) {
                continue;
            }
            String refEntity = ((BasedataProp) prop).getBaseEntityId();
            String number = ((JSONObject) e.getValue()).getString("number");
            QFilter[] filters = {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
            BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(entity, e.getKey(), refEntity, filters);
            plugins.forEach(p -> p.beforeQueryRefBd(args));
            List<QFilter> all = new ArrayList<>();
            all.add(new QFilter("number", "=", number));
            if (args.getFilters() != null) {
                all.addAll(java.util.Arrays.asList(args.getFilters()));
            }
            List<DynamicObject> found = Store.get().query(refEntity, all.toArray(new QFilter[0]), null, 1);
            if (found.isEmpty()) {
                log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), row.getStartIndex(),
                        "“" + e.getKey() + "”编码“" + number + "”不存在或不可用。");
            } else {
                refs.put(e.getKey(), ((Number) found.get(0).getPkValue()).longValue());
            }
        }
        return refs;
    }

    /** 导入目标的行类型：实体，或 实体.分录 的分录行。 */
    public static DynamicObjectType rowType(String entity, String dataKey) {
        DynamicObjectType type = Meta.entityType(entity);
        IDataEntityProperty entry = entity.equals(dataKey) ? null : type.getProperty(dataKey);
        return entry instanceof kd.bos.entity.property.EntryProp ? ((kd.bos.entity.property.EntryProp) entry).getDynamicCollectionItemPropertyType() : type;
    }

    /** 把一行的值写入数据包：基础资料写主键，下拉字段的显示文本按元数据 combotext 换成值。 */
    public static void fill(DynamicObject obj, JSONObject values, Map<String, Long> refs) {
        DynamicObjectType type = obj.getDynamicObjectType();
        JSONObject comboText = comboText(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            if (prop == null) {
                continue;
            }
            Object value = refs.containsKey(e.getKey()) ? refs.get(e.getKey()) : e.getValue();
            if (comboText != null && comboText.getJSONObject(e.getKey()) != null && comboText.getJSONObject(e.getKey()).containsKey(value)) {
                value = comboText.getJSONObject(e.getKey()).get(value);
            }
            obj.set(e.getKey(), Store.convert(prop, value));
        }
    }

    private static JSONObject comboText(DynamicObjectType type) {
        DynamicObjectType main = type;
        while (main.getParent() instanceof DynamicObjectType) {
            main = (DynamicObjectType) main.getParent();
        }
        Meta meta = Meta.form(main.getName());
        return meta == null ? null : meta.json.getJSONObject("combotext");
    }

    /** 元数据 defaults：新数据未给值的字段取缺省值。 */
    private static void defaults(DynamicObject obj, String entity) {
        Meta meta = Meta.form(entity);
        if (meta != null && meta.json.getJSONObject("defaults") != null) {
            meta.json.getJSONObject("defaults").forEach((field, value) -> {
                if (obj.get(field) == null) {
                    obj.set(field, Store.convert(obj.getDynamicObjectType().getProperty(field), value));
                }
            });
        }
    }
}
