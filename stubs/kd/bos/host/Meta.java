// Stand-in host: reads the form metadata from src/main/resources/metadata/<id>.json.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * 表单元数据：kind（bill、base、list、form、report、entity）、entity、caption、plugins（按顺序）、
 * fields（字段名 -> 类型，分录为嵌套对象）、controls（控件标识 -> 控件类名）、
 * items（工具栏按钮 -> 工具栏）、ops（按钮 -> 操作）、optypes（操作 -> 标准操作）、dbignore（不存库的字段）。
 */
public final class Meta {
    private static final Map<String, Meta> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public final String id;
    public final JSONObject json;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** 取表单元数据；没有元数据文件时为 null。 */
    public static Meta form(String id) {
        if (id == null) {
            return null;
        }
        Meta meta = FORMS.get(id);
        if (meta == null) {
            JSONObject json = read(id);
            if (json == null) {
                return null;
            }
            meta = new Meta(id, json);
            FORMS.put(id, meta);
        }
        return meta;
    }

    /** 取表单元数据；平台自己的表单没有元数据文件，得到一个没有插件的动态表单。 */
    public static Meta formOrBare(String id) {
        Meta meta = form(id);
        return meta != null ? meta : new Meta(id, new JSONObject());
    }

    /**
     * 某单据或实体的列表形态：本身是列表元数据时原样返回；否则为其实体的列表，
     * 插件取其 listplugins，列取 columns，过滤面板取 filters。
     */
    public static Meta listOf(Meta target) {
        if ("list".equals(target.json.getString("kind"))) {
            return target;
        }
        JSONObject json = new JSONObject();
        json.put("kind", "list");
        json.put("entity", target.entity());
        json.put("caption", target.caption());
        if (target.json.containsKey("listplugins")) {
            json.put("plugins", target.json.get("listplugins"));
        }
        for (String key : new String[]{"columns", "filters", "billform"}) {
            if (target.json.containsKey(key)) {
                json.put(key, target.json.get(key));
            }
        }
        return new Meta(target.id, json);
    }

    public static boolean exists(String id) {
        return form(id) != null;
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }

    public String kind() {
        String kind = json.getString("kind");
        return kind == null ? "form" : kind;
    }

    public String entity() {
        String entity = json.getString("entity");
        return entity == null ? id : entity;
    }

    public String caption() {
        String caption = json.getString("caption");
        return caption == null ? id : caption;
    }

    public List<String> plugins() {
        List<String> list = new ArrayList<>();
        if (json.getJSONArray("plugins") != null) {
            list.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        return list;
    }

    public Map<String, String> map(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject obj = json.getJSONObject(key);
        if (obj != null) {
            obj.forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }

    /** 实体类型，字段取自该标识的元数据；未声明的实体得到只有 id 的类型。 */
    public static MainEntityType entityType(String entity) {
        return TYPES.computeIfAbsent(entity, Meta::buildEntityType);
    }

    /** 不经缓存新建的实体类型（改它不影响缓存的类型）。 */
    public static MainEntityType freshEntityType(String entity) {
        Meta meta = form(entity);
        return meta != null && !entity.equals(meta.entity()) ? freshEntityType(meta.entity()) : buildEntityType(entity);
    }

    private static MainEntityType buildEntityType(String e) {
        {
            Meta meta = form(e);
            if (meta != null && !e.equals(meta.entity())) {
                return entityType(meta.entity());
            }
            MainEntityType type = meta != null && "bill".equals(meta.kind()) ? new BillEntityType(e) : new MainEntityType(e);
            fill(type, meta == null ? null : meta.json.getJSONObject("fields"));
            // 元数据 mustinput 里的字段为必录，dbignore 里的不存库（界面显示用）
            for (String key : new String[]{"mustinput", "dbignore"}) {
                if (meta != null && meta.json.getJSONArray(key) != null) {
                    for (String field : meta.json.getJSONArray(key).toJavaList(String.class)) {
                        if (type.getProperty(field) instanceof kd.bos.entity.property.FieldProp) {
                            kd.bos.entity.property.FieldProp prop = (kd.bos.entity.property.FieldProp) type.getProperty(field);
                            if ("mustinput".equals(key)) {
                                prop.setMustInput(true);
                            } else {
                                prop.setDbIgnore(true);
                            }
                        }
                    }
                }
            }
            if (meta != null && meta.json.getJSONObject("captions") != null) {
                // 字段的显示名称：captions 字段名 -> 名称（分录字段也可）
                meta.json.getJSONObject("captions").forEach((field, caption) -> {
                    if (type.findProperty(field) instanceof kd.bos.entity.property.FieldProp) {
                        ((kd.bos.entity.property.FieldProp) type.findProperty(field)).setDisplayName(String.valueOf(caption));
                    }
                });
            }
            if (meta != null && meta.json.getJSONObject("combos") != null) {
                // 下拉字段的可选项：combos 字段名 -> {值: 名称}
                meta.json.getJSONObject("combos").forEach((field, items) -> {
                    if (type.findProperty(field) instanceof ComboProp) {
                        ((JSONObject) items).forEach((value, name) -> ((ComboProp) type.findProperty(field)).getComboItems()
                                .add(new kd.bos.entity.ValueMapItem(null, value, new kd.bos.dataentity.entity.LocaleString(String.valueOf(name)))));
                    }
                });
            }
            return type;
        }
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new LongProp("id"));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                EntryType rowType = new EntryType(name);
                rowType.addProperty(new IntegerProp("seq"));
                fill(rowType, (JSONObject) field.getValue());
                rowType.setParent(type);
                type.addProperty(new EntryProp(name, rowType));
            } else {
                type.addProperty(prop(name, String.valueOf(field.getValue())));
            }
        }
    }

    private static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop(String name, String spec) {
        String kind = spec;
        String ref = null;
        int colon = spec.indexOf(':');
        if (colon > 0) {
            kind = spec.substring(0, colon);
            ref = spec.substring(colon + 1);
        }
        switch (kind) {
            case "long":
                return new LongProp(name);
            case "integer":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "amount":
                return new AmountProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "combo":
                return new ComboProp(name);
            case "billstatus":
                return new BillStatusProp(name);
            case "basedata":
                return new BasedataProp(name, ref);
            case "mulbasedata":
                return new kd.bos.entity.property.MulBasedataProp(name, ref);
            case "currency":
                return new CurrencyProp(name, ref);
            default:
                return new TextProp(name);
        }
    }
}
