// Stand-in host: the start. Loads a data file, performs a script of user actions one a line, prints each screen.
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

/**
 * 用法：Runner 数据文件 脚本文件。脚本每行一个用户动作：
 * open FORMID [name=value ...] | set FIELD VALUE | set ENTRY.FIELD ROW VALUE | click KEY | op KEY |
 * select PK ...（表单上 select ENTRY ROW ... 勾选分录行）| f7 FIELD [ROW] | link FIELD ROW | answer Yes|No | tab TAB PAGE | tick | close | print |
 * filter FIELD [VALUE ...]（列表过滤面板给字段填值并搜索，无值为清除）| filterf7 FIELD（过滤面板字段的 F7）|
 * detail FIELD [ROW]（查看基础资料字段所引用的数据）| upload TOOLBAR|IMAGE FILE ...（用工具栏的上传按钮或图片控件上传文件）|
 * bgtask（点当前页面最近的后台任务浮窗）| colfilter FIELD（列头过滤：显示该列可选的值）| custom KEY [event:NAME] TEXT（自定义控件如公式编辑器把用户输入的文本
 * 以事件 NAME（缺省为 change）发给插件，\n 为换行）。
 * focus FORMID（转到仍开着的该页面，如嵌着列表的父页面）| node TREE NODEID（点击树控件的节点，可多选时为勾选）|
 * select LIST PK ...（表单上嵌的列表勾选行）| search KEY TEXT（搜索框回车）| paste ENTRY.FIELD ROW VALUE（粘贴值到分录已有行）|
 * unpick LIST [VALUE]（从 F7 已选列表点掉一项，无值为全部）| return {JSON}|[{JSON}, ...]|VALUE（在没有本应用插件的对话框上确认：
 * 把这些值（对象数组为这些行的集合）返回父页面并关闭，整数为 Long；VALUE 同 set 的值）。
 * open 的 pageId=ID 指定页面标识（按页面标识存在应用缓存里的值由数据文件 "@appcache" 给出）。
 * 值 null 为空，{...}/[...] 为 JSON（str:文本 原样为文本），123L 为长整数，int:123 为整数，bool:true 为布尔，其余为文本；ser:值 为序列化后的 Base64 文本
 * （其中 JSON 数组为 Long 集合，JSON 对象为 Map，yyyy-MM-dd 为日期）。
 * 每个动作后打印用户此时看到的界面。
 */
public final class Runner {
    private final StringBuilder out = new StringBuilder();

    public Runner(String dataJson) {
        Host.reset();
        Store.get().seed(JSON.parseObject(dataJson));
    }

    public static void main(String[] args) throws IOException {
        PrintStream console = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        if (args.length < 2) {
            console.println("usage: Runner DATA.json SCRIPT.txt");
            System.exit(2);
        }
        Runner runner = new Runner(Files.readString(Paths.get(args[0]), StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            console.print(runner.exec(line));
        }
    }

    public FormView current() {
        return Host.current();
    }

    /** 执行一行动作，返回之后的界面。出错时界面上显示错误。 */
    public String exec(String line) {
        out.setLength(0);
        out.append("> ").append(line.trim()).append('\n');
        List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        String verb = words.remove(0);
        kd.bos.context.RequestContext.get().beginRequest();
        for (FormView v : Host.views()) {
            if (!v.isClosed()) {
                v.beginRequest();
            }
        }
        try {
            act(verb, words);
            for (FormView v : Host.views()) {
                v.runPosted();
            }
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            FormView view = current();
            String text = "error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
            if (view != null) {
                view.show(text);
            } else {
                out.append(text).append('\n');
            }
        }
        print(!"print".equals(verb));
        return out.toString();
    }

    private void act(String verb, List<String> words) {
        FormView view = current();
        switch (verb) {
            case "open":
                open(words);
                break;
            case "set":
                if (words.size() >= 3 && words.get(0).contains(".")) {
                    String field = words.get(0).substring(words.get(0).indexOf('.') + 1);
                    view.getModel().setValue(field, value(String.join(" ", words.subList(2, words.size()))), Integer.parseInt(words.get(1)));
                } else {
                    view.getModel().setValue(words.get(0), value(String.join(" ", words.subList(1, words.size()))));
                }
                break;
            case "click":
                click(view, words.get(0));
                break;
            case "op":
                view.invokeOperation(words.get(0));
                break;
            case "select":
                if (!(view instanceof AbstractListView) && view.getControl(words.get(0)) instanceof kd.bos.list.BillList) {
                    // 表单上嵌的列表：select LIST PK ... 勾选列表行
                    ((kd.bos.list.BillList) view.getControl(words.get(0))).selectRows(new ArrayList<>(words.subList(1, words.size()).stream()
                            .map(w -> (Object) (w.matches("-?\\d+") ? Long.valueOf(w) : w)).toList()));
                    break;
                }
                if (!(view instanceof AbstractListView)) {
                    // 表单上：select ENTRY ROW ... 勾选分录行
                    view.selectEntryRows(words.get(0), words.subList(1, words.size()).stream().mapToInt(Integer::parseInt).toArray());
                    break;
                }
                ((AbstractListView) view).select(new ArrayList<>(words.stream().map(w -> (Object) (w.matches("-?\\d+") ? Long.valueOf(w) : w)).toList()));
                break;
            case "f7":
                ((BasedataEdit) view.getControl(words.get(0))).openF7(words.size() > 1 ? Integer.parseInt(words.get(1)) : -1);
                break;
            case "link":
                link(view, words.get(0), Integer.parseInt(words.get(1)));
                break;
            case "answer":
                answer(MessageBoxResult.valueOf(words.get(0)));
                break;
            case "tab":
                ((Tab) view.getControl(words.get(0))).select(words.get(1));
                break;
            case "tick":
                for (Map.Entry<String, String> c : view.getMeta().map("controls").entrySet()) {
                    if (view.getControl(c.getKey()) instanceof ProgressBar) {
                        ((ProgressBar) view.getControl(c.getKey())).tick();
                    }
                }
                break;
            case "close":
                view.close();
                break;
            case "custom": {
                // custom KEY [event:NAME] TEXT：事件名缺省为 change
                boolean named = words.size() > 1 && words.get(1).startsWith("event:");
                view.customEvent(words.get(0), named ? words.get(1).substring(6) : "change",
                        String.join(" ", words.subList(named ? 2 : 1, words.size())).replace("\\n", "\n"));
                break;
            }
            case "search":
                ((kd.bos.form.control.Search) view.getControl(words.get(0))).enter(String.join(" ", words.subList(1, words.size())));
                break;
            case "paste": {
                // paste ENTRY.FIELD ROW VALUE：把值成批填进分录已有行
                String[] target = words.get(0).split("\\.");
                java.util.Map<String, java.util.List<kd.bos.dataentity.Tuple<Integer, Object>>> columns = new java.util.LinkedHashMap<>();
                columns.computeIfAbsent(target[1], k -> new ArrayList<>()).add(new kd.bos.dataentity.Tuple<>(Integer.parseInt(words.get(1)),
                        value(String.join(" ", words.subList(2, words.size())))));
                ((kd.bos.form.control.EntryGrid) view.getControl(target[0])).setRowData(columns);
                break;
            }
            case "unpick":
                // unpick LIST [VALUE]：从 F7 已选列表点掉一项，无值为全部清除
                ((kd.bos.list.F7SelectedList) view.getControl(words.get(0))).remove(words.size() > 1 ? words.get(1) : null);
                break;
            case "return":
                // 平台自己的对话框（本应用没有插件）：用户确认后把这些值返回父页面并关闭
                view.returnDataToParent(returned(String.join(" ", words)));
                view.close();
                break;
            case "print":
                break;
            case "filter":
                ((AbstractListView) view).search(words.get(0), new ArrayList<>(words.subList(1, words.size())));
                break;
            case "detail":
                ((BasedataEdit) view.getControl(words.get(0))).viewDetail(words.size() > 1 ? Integer.parseInt(words.get(1)) : -1);
                break;
            case "bgtask":
                bgTask(view);
                break;
            case "upload":
                if (view.getControl(words.get(0)) instanceof kd.bos.form.control.Image) {
                    // 图片控件上传：upload IMAGE FILE ...
                    ((kd.bos.form.control.Image) view.getControl(words.get(0))).upload(new ArrayList<>(words.subList(1, words.size())));
                    break;
                }
                ((Toolbar) view.getControl(words.get(0))).upload(new ArrayList<>(words.subList(1, words.size())));
                break;
            case "colfilter":
                ((AbstractListView) view).columnFilter(words.get(0));
                break;
            case "focus":
                focus(words.get(0));
                break;
            case "node":
                ((kd.bos.form.control.TreeView) view.getControl(words.get(0))).clickNode(words.get(1));
                break;
            case "filterf7":
                if (view instanceof kd.bos.mvc.report.ReportView) {
                    ((kd.bos.mvc.report.ReportView) view).filterF7(words.get(0));
                    break;
                }
                ((AbstractListView) view).filterF7(words.get(0));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + verb);
        }
    }

    private void open(List<String> words) {
        FormShowParameter param = Host.parameterFor(words.get(0));
        for (String pair : words.subList(1, words.size())) {
            int eq = pair.indexOf('=');
            String name = pair.substring(0, eq);
            String v = pair.substring(eq + 1);
            if ("pkId".equals(name) && param instanceof BillShowParameter) {
                ((BillShowParameter) param).setPkId(Long.valueOf(v));
                // 平台从列表或别处打开单据时也常把主键放在自定义参数 pkId 里
                param.setCustomParam("pkId", Long.valueOf(v));
                param.setStatus(OperationStatus.VIEW);
            } else if ("status".equals(name)) {
                param.setStatus(OperationStatus.valueOf(v));
            } else if ("caption".equals(name)) {
                param.setCaption(v);
            } else if ("pageId".equals(name)) {
                // 页面标识（按页面标识存在应用缓存里的值由数据文件 "@appcache" 给出）
                param.setPageId(v);
            } else if ("parent".equals(name)) {
                continue;
            } else {
                param.setCustomParam(name, value(v));
            }
        }
        Host.open(param, words.stream().anyMatch(w -> w.equals("parent=current")) ? current() : null);
    }

    /** 转到最近打开、仍开着的该表单（按表单标识或元数据标识）。 */
    private static void focus(String formId) {
        List<FormView> views = Host.views();
        for (int i = views.size() - 1; i >= 0; i--) {
            FormView v = views.get(i);
            if (!v.isClosed() && (formId.equals(v.getFormShowParameter().getFormId()) || formId.equals(v.getMeta().id))) {
                Host.focus(v);
                return;
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }

    /** JSON 里的整数按长整数返回（平台返回的主键为 Long）。 */
    private static java.util.Map<String, Object> longs(JSONObject json) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        json.forEach((k, v) -> map.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        return map;
    }

    /** return 的值：JSON 对象为 Map，JSON 对象的数组为这些行（DynamicObjectCollection），整数为 Long；其余同 set 的值。 */
    private static Object returned(String text) {
        if (text.startsWith("[")) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : JSON.parseArray(text)) {
                longs((JSONObject) row).forEach(rows.addNew()::set);
            }
            return rows;
        }
        return text.startsWith("{") ? longs(JSON.parseObject(text)) : value(text);
    }

    /** 脚本中的值：null、JSON 对象或数组、123L 长整数、int:123 整数、bool:true 布尔，其余为文本。 */
    private static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            return JSON.parse(text);
        }
        if (text.startsWith("str:")) {
            return text.substring(4);
        }
        if (text.startsWith("int:")) {
            return Integer.valueOf(text.substring(4));
        }
        if (text.startsWith("bool:")) {
            return Boolean.valueOf(text.substring(5));
        }
        if (text.matches("-?\\d+L")) {
            return Long.valueOf(text.substring(0, text.length() - 1));
        }
        if (text.startsWith("ser:")) {
            return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(serializable(value(text.substring(4))));
        }
        return text;
    }

    /** ser: 的值：JSON 数组为 Long 集合，JSON 对象为 Map，yyyy-MM-dd 文本为日期，其余原样。 */
    private static java.io.Serializable serializable(Object v) {
        if (v instanceof com.alibaba.fastjson.JSONArray) {
            java.util.LinkedHashSet<Long> set = new java.util.LinkedHashSet<>();
            ((com.alibaba.fastjson.JSONArray) v).forEach(x -> set.add(Long.valueOf(x.toString())));
            return set;
        }
        if (v instanceof JSONObject) {
            java.util.HashMap<String, Object> map = new java.util.HashMap<>();
            ((JSONObject) v).forEach((k, x) -> map.put(k, x instanceof String ? serializable(x) : x));
            return map;
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Store.toDate(v);
        }
        return (java.io.Serializable) v;
    }

    /** 工具栏按钮（元数据 items：按钮 -> 工具栏）或控件点击；ops 里绑定的操作随后执行。 */
    private static void click(FormView view, String key) {
        String toolbar = view.getMeta().map("items").get(key);
        String opKey = view.getMeta().map("ops").get(key);
        boolean clicked;
        if (toolbar != null) {
            clicked = ((Toolbar) view.getControl(toolbar)).itemClick(key, opKey == null ? "" : opKey);
        } else {
            Control control = view.getControl(key);
            if (control == null) {
                throw new IllegalArgumentException("no control " + key + " on " + view.getMeta().id);
            }
            clicked = control.click();
        }
        if (clicked && opKey != null) {
            view.invokeOperation(opKey);
        }
    }

    private static void link(FormView view, String field, int row) {
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).link(field, row);
            return;
        }
        HyperLinkClickEvent event = new HyperLinkClickEvent(view.getControl(field), field, row);
        view.fire(p -> {
            if (p instanceof HyperLinkClickListener) {
                ((HyperLinkClickListener) p).hyperLinkClick(event);
            }
        });
    }

    private void answer(MessageBoxResult result) {
        List<FormView> views = Host.views();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).getConfirmListener() != null) {
                views.get(i).answer(result);
                return;
            }
        }
        throw new IllegalStateException("no confirm is waiting");
    }

    /** 打印各视图新出现的提示，再打印当前视图（full 为假时也打印，供 print 用）。 */
    private void print(boolean full) {
        for (FormView v : Host.views()) {
            for (String line : v.takeShown()) {
                out.append("  [").append(v.getMeta().id).append("] ").append(line).append('\n');
            }
        }
        FormView view = current();
        if (view == null) {
            out.append("  (no open form)\n");
            return;
        }
        FormShowParameter p = view.getFormShowParameter();
        out.append("  == ").append(p.getFormId()).append(" \"").append(p.getCaption() == null ? view.getMeta().caption() : p.getCaption())
                .append("\" ").append(view.getMeta().kind()).append(' ').append(view.getStatus()).append('\n');
        if (view instanceof AbstractListView) {
            AbstractListView list = (AbstractListView) view;
            out.append("  rows: ").append(list.getRows().size()).append(list.getFilters().isEmpty() ? "" : " filters " + list.getFilters()).append('\n');
            if (list.getColumns().stream().anyMatch(kd.bos.list.IListColumn::isFixed)) {
                out.append("  columns: ").append(list.getColumns()).append('\n');
            }
            for (DynamicObject row : list.getRows()) {
                out.append("    ").append(list.getColumns().isEmpty() ? line(row) : list.cells(row)).append('\n');
            }
            if (!list.getSelectedRows().isEmpty()) {
                out.append("  selected: ").append(Arrays.toString(list.getSelectedRows().getPrimaryKeyValues())).append('\n');
            }
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            out.append("  data: ").append(line(data)).append('\n');
            for (IDataEntityProperty prop : data.getDynamicObjectType().getProperties()) {
                if (prop instanceof EntryProp) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        out.append("    ").append(prop.getName()).append('[').append(i).append("] ").append(line(rows.get(i))).append('\n');
                    }
                }
            }
        }
        view.getStates().forEach((key, state) -> out.append("  control ").append(key).append(' ').append(state).append('\n'));
        if (!full && !view.getPageCache().getAll().isEmpty()) {
            out.append("  page cache: ").append(view.getPageCache().getAll()).append('\n');
        }
    }

    /** 一条数据的非空字段，基础资料显示为 主键(名称)。 */
    private static String line(DynamicObject obj) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v == null || v instanceof DynamicObjectCollection || ("id".equals(e.getKey()) && Long.valueOf(0L).equals(v))) {
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.getPkValue() + (ref.get("name") == null ? "" : "(" + ref.get("name") + ")");
            } else if (v instanceof java.util.Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd").format(v);
            }
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(v);
        }
        return sb.append('}').toString();
    }

    /** 用户点了当前页面最近一个后台任务的浮窗：按任务类型的元数据 plugins 创建点击处理。 */
    private static void bgTask(FormView view) {
        List<DynamicObject> tasks = Store.get().query("hbp_bgtask",
                new kd.bos.orm.query.QFilter("pageid", "=", view.getPageId()).toArray(), "id desc", 1);
        if (tasks.isEmpty()) {
            throw new IllegalStateException("no background task on " + view.getMeta().id);
        }
        DynamicObject task = tasks.get(0);
        List<String> plugins = Meta.formOrBare(task.getString("type")).plugins();
        if (plugins.isEmpty()) {
            throw new IllegalStateException("no click handler for background task type " + task.getString("type"));
        }
        try {
            kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick click = (kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick)
                    Class.forName(plugins.get(0)).getDeclaredConstructor().newInstance();
            click.click(String.valueOf(task.getPkValue()), view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(plugins.get(0), e);
        }
    }
}
