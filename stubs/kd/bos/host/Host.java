// Stand-in host: opens forms by id, keeps the open views, and knows which one the user works in.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    /** 表单类型 -> 视图的创建。 */
    public interface ViewFactory {
        FormView create(Meta meta, FormShowParameter param, FormView parent);
    }

    public static final Map<String, ViewFactory> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("list", ListView::new);
        KINDS.put("bill", BillView::new);
        KINDS.put("base", BillView::new);
        KINDS.put("form", FormView::new);
        KINDS.put("report", kd.bos.mvc.report.ReportView::new);
    }

    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<FormView> OPEN = new ArrayList<>();

    private Host() {
    }

    /** 新的一次运行：清空视图，换一个空存储。 */
    public static synchronized void reset() {
        VIEWS.clear();
        OPEN.clear();
        Store.reset();
        kd.bos.form.PageCache.releaseAll();
        kd.bos.mutex.DataMutex.reset();
    }

    /** 该类型表单的打开参数。 */
    public static FormShowParameter parameterFor(String formId) {
        String kind = Meta.formOrBare(formId).kind();
        FormShowParameter param = "list".equals(kind) ? new ListShowParameter()
                : "base".equals(kind) ? new BaseShowParameter() : "report".equals(kind) ? new kd.bos.report.ReportShowParameter() : "bill".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        param.setFormId(formId);
        return param;
    }

    /** 打开表单，返回它的视图；插件在 preOpenForm 取消时为 null。 */
    public static synchronized FormView open(FormShowParameter param, FormView parent) {
        if (parent != null && param.getParentPageId() == null) {
            param.setParentPageId(parent.getPageId());
            param.setParentFormId(parent.getMeta().id);
        }
        Meta meta = Meta.formOrBare(param.getFormId());
        // 自定义参数经 JSON 传到新页面：集合成为 JSON 数组（List）
        param.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Set ? new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<>((java.util.Set<?>) v)) : v);
        if (param instanceof ListShowParameter && !"list".equals(meta.json.getString("kind"))) {
            // 通用列表（bos_list、bos_listf7 等）或 F7：显示所给单据（否则表单本身）的列表；
            // 单据元数据 listform 指定了列表表单时，按单据打开的通用列表（非 F7）如那个表单一样打开
            String bill = ((ListShowParameter) param).getBillFormId();
            Meta target = bill != null ? Meta.formOrBare(bill) : meta;
            String listForm = ((ListShowParameter) param).isLookUp() ? null : target.json.getString("listform");
            meta = listForm != null ? Meta.form(listForm) : Meta.listOf(target);
            if (param.getFormId() == null) {
                param.setFormId("bos_list");
            }
        } else if (param instanceof ListShowParameter && "list".equals(Meta.formOrBare(((ListShowParameter) param).getBillFormId()).json.getString("kind"))) {
            // 列表元数据另指定了列表形态的 billFormId：打开那个列表
            meta = Meta.form(((ListShowParameter) param).getBillFormId());
        }
        // 只有实体元数据的表单按单据打开参数打开时显示该实体的数据
        String kind = meta.json.containsKey("kind") && !("entity".equals(meta.kind()) && param instanceof BillShowParameter) ? meta.kind()
                : param instanceof ListShowParameter ? "list" : param instanceof BillShowParameter ? "bill" : "form";
        FormView view = KINDS.getOrDefault(kind, FormView::new).create(meta, param, parent);
        VIEWS.put(param.getPageId(), view);
        OPEN.add(view);
        if (parent != null) {
            parent.show("opened: " + param.getFormId() + (param.getCaption() == null ? "" : " \"" + param.getCaption() + "\"")
                    + " (" + param.getOpenStyle().getShowType() + ")");
        }
        if (!view.open()) {
            OPEN.remove(view);
            VIEWS.remove(param.getPageId());
            return null;
        }
        return view;
    }

    public static synchronized FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    public static synchronized void closed(FormView view) {
        OPEN.remove(view);
    }

    /** 用户转到一个已打开的页面（如嵌着列表的父页面），它成为当前视图。 */
    public static synchronized void focus(FormView view) {
        if (OPEN.remove(view)) {
            OPEN.add(view);
        }
    }

    /** 用户眼前的视图：最后打开且未关闭的。 */
    public static synchronized FormView current() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    public static synchronized List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }
}
