// Stand-in of the platform type: the host's view of a dynamic form; records what the user would see.
package kd.bos.mvc.form;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Ops;

public class FormView implements IFormView {
    /** 控件类名的查找包，元数据里写简单类名即可。 */
    public static final List<String> CONTROL_PACKAGES = new ArrayList<>(List.of(
            "kd.bos.form.control", "kd.bos.form.field", "kd.bos.list", "kd.bos.form.container", "kd.bos.report"));

    protected final Meta meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    private final PageCache pageCache;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private boolean opened;
    private ConfirmCallBackListener confirmListener;
    /** 等待回答的确认框带的自定义值。 */
    private String confirmCustomValue;
    private OperationStatus status;
    /** 插件在 getEntityType 给出的实体类型；没有时为 null。 */
    protected kd.bos.entity.MainEntityType newEntityType;

    public FormView(Meta meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.pageCache = new PageCache(param.getPageId());
        // 数据文件 "@pagecache"：{表单标识: {键: 值}}，该表单打开时页面缓存里已有的内容（如别的页面操作留下的上下文）
        com.alibaba.fastjson.JSONObject seeded = kd.bos.host.Store.get().setting("pagecache").getJSONObject(meta.id);
        if (seeded != null) {
            seeded.forEach((key, value) -> pageCache.put(key, value instanceof String ? (String) value : com.alibaba.fastjson.JSON.toJSONString(value)));
        }
        this.status = param.getStatus();
        this.model = new AbstractFormDataModel(Meta.entityType(meta.entity())) {
        };
        this.model.setChangeListener(e -> fire(p -> p.propertyChanged(e)));
    }

    public Meta getMeta() {
        return meta;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** 依次把事件发给各插件。 */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** 平台打开表单：创建插件，按平台顺序触发事件。返回是否打开。 */
    public boolean open() {
        java.util.List<String> classNames = meta.plugins();
        classNames.addAll(param.getCustPlugins());
        for (String className : classNames) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " of " + meta.id, e);
            }
        }
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        // 单据、基础资料的主工具栏 tbmain 的按钮点击发给每个插件
        if (this instanceof kd.bos.mvc.bill.BillView && meta.map("controls").containsKey("tbmain")
                && getControl("tbmain") instanceof kd.bos.form.control.Toolbar) {
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof kd.bos.form.control.events.ItemClickListener) {
                    ((kd.bos.form.control.Toolbar) getControl("tbmain")).addItemClickListener((kd.bos.form.control.events.ItemClickListener) plugin);
                }
            }
        }
        // 平台的打开前事件以打开参数为事件源
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            FormView target = parent != null ? parent : this;
            target.show("form not opened" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        opened = true;
        kd.bos.form.events.LoadCustomControlMetasArgs metaArgs = new kd.bos.form.events.LoadCustomControlMetasArgs(param);
        fire(p -> p.loadCustomControlMetas(metaArgs));
        for (Map<String, Object> item : metaArgs.getItems()) {
            state(String.valueOf(item.get("id")), "items", customItems(item.get("items")));
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
                new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(this, model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        newEntityType = typeArgs.getNewEntityType();
        if (newEntityType != null) {
            // 插件给出的实体类型（如运行时加的字段）成为模型的类型；列表表单保留自己的（过滤）字段，只加上新类型多出的属性
            kd.bos.entity.MainEntityType modelType = newEntityType;
            if (this instanceof kd.bos.list.IListView && !newEntityType.getName().equals(model.getDataEntityType().getName())) {
                modelType = new kd.bos.entity.MainEntityType(model.getDataEntityType().getName());
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                    modelType.getProperties().add(p);
                }
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : newEntityType.getProperties()) {
                    if (modelType.getProperty(p.getName()) == null) {
                        modelType.getProperties().add(p);
                    }
                }
            }
            model = new AbstractFormDataModel(modelType) {
            };
            model.setChangeListener(e -> fire(p -> p.propertyChanged(e)));
        }
        loadData();
        bindView();
        bindData();
        // 表单里嵌的列表控件（元数据 lists：控件 -> 实体）随后取数
        if (!(this instanceof kd.bos.list.IListView)) {
            meta.map("lists").forEach((key, entity) -> {
                if (getControl(key) instanceof kd.bos.list.BillList) {
                    kd.bos.list.BillList list = getControl(key);
                    list.setEntityId(entity);
                    list.refresh();
                }
            });
        }
        return true;
    }

    /** 界面绑定数据：beforeBindData、afterBindData，分录表格随后绑定（打开与刷新时）。 */
    protected void bindView() {
        // 绑定前模型仍在初始化：插件此时赋的值不触发值改变事件
        model.beginInit();
        try {
            fire(p -> p.beforeBindData(new EventObject(this)));
        } finally {
            model.endInit();
        }
        fire(p -> p.afterBindData(new EventObject(this)));
        // 分录表格绑定数据
        meta.map("controls").forEach((key, cls) -> {
            if ("EntryGrid".equals(cls) && getControl(key) instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) getControl(key)).bindData();
            }
        });
    }

    /** 界面绑定之后取数（列表在此取数，插件在 beforeBindData 中备好的值此时可用）。 */
    protected void bindData() {
        // 动态表单的数据在 loadData 中已备好
    }

    /** 新建数据：插件可在 createNewData 中给出数据包。 */
    protected void loadData() {
        BizDataEventArgs args = new BizDataEventArgs(this);
        fire(p -> p.createNewData(args));
        model.setDataEntity(args.getDataEntity() instanceof DynamicObject ? (DynamicObject) args.getDataEntity()
                : new DynamicObject(model.getDataEntityType()));
        // 元数据 defaults：新数据的字段缺省值
        if (meta.json.getJSONObject("defaults") != null) {
            meta.json.getJSONObject("defaults").forEach((field, value) -> {
                if (model.getDataEntity().getValues().get(field) == null) {
                    model.getDataEntity().set(field, kd.bos.host.Store.convert(model.getProperty(field), value));
                }
            });
        }
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        model.setDataChanged(false);
    }

    /** 运行时控件的界面元数据，简写为 键(名称)。 */
    private static List<String> customItems(Object items) {
        List<String> list = new ArrayList<>();
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                Map<?, ?> m = (Map<?, ?>) item;
                list.add(m.get("key") + (m.get("name") == null ? "" : "(" + m.get("name") + ")"));
            }
        }
        return list;
    }

    /** 客户端下一次往返才发回的事件（如程序改了列表勾选后客户端发来的行点击）。 */
    private final List<Runnable> posted = new ArrayList<>();

    public void post(Runnable event) {
        posted.add(event);
    }

    /** 发出等着的客户端事件（运行器在每个动作之后调用）。 */
    public void runPosted() {
        while (!posted.isEmpty()) {
            posted.remove(0).run();
        }
    }

    /** 自定义控件把用户的输入发给插件。 */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    public boolean isOpened() {
        return opened && !closed;
    }

    public void show(String line) {
        shown.add(line);
    }

    /** 取出上次打印后用户新看到的提示。 */
    public List<String> takeShown() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        return lines;
    }

    public void state(String key, String name, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name, value);
    }

    public Map<String, Map<String, Object>> getStates() {
        return states;
    }

    public Object getState(String key, String name) {
        Map<String, Object> s = states.get(key);
        return s == null ? null : s.get(name);
    }

    public ConfirmCallBackListener getConfirmListener() {
        return confirmListener;
    }

    /** 用户回答确认框。 */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        if (listener == null) {
            throw new IllegalStateException("no confirm is waiting on " + meta.id);
        }
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        e.setCustomVaule(confirmCustomValue);
        confirmCustomValue = null;
        if (listener.getPlugin() != null && plugins.contains(listener.getPlugin())) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** 用户在各分录表格里勾选的行（运行器 select ENTRY ROW ...）。 */
    private final Map<String, int[]> entrySelections = new HashMap<>();

    /** 用户勾选分录行：最后一行成为当前行（焦点行）。 */
    public void selectEntryRows(String entryKey, int... rows) {
        entrySelections.put(entryKey, rows.clone());
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[rows.length - 1]);
        }
    }

    private final kd.bos.form.IClientViewProxy clientProxy = new kd.bos.form.IClientViewProxy() {
        @Override
        public kd.bos.entity.datamodel.EntryState getEntryState(String entryKey) {
            return new kd.bos.entity.datamodel.EntryState(
                    entrySelections.getOrDefault(entryKey, new int[0]), model.getEntryCurrentRowIndex(entryKey));
        }

        /** 客户端控件方法调用记为该控件的状态：方法名 -> 参数。 */
        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            state(key, methodName, args == null || args.length != 1 ? java.util.Arrays.asList(args) : args[0]);
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) clientProxy;
        }
        return type.isInstance(pageCache) ? (T) pageCache : type.isInstance(model) ? (T) model : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key, null);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : createControl(key);
            if (args.getControl() != null) {
                pluginControls.add(key);
            }
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** 按元数据建控件：controls 里声明的类，或字段的编辑控件；未声明的为 null。 */
    protected Control createControl(String key) {
        String className = meta.map("controls").get(key);
        if (className != null) {
            return newControl(className);
        }
        IDataEntityProperty prop = model.getProperty(key);
        if (prop instanceof DateTimeProp) {
            return new DateEdit();
        }
        if (prop instanceof BasedataProp || prop instanceof kd.bos.entity.property.MulBasedataProp) {
            return new BasedataEdit();
        }
        if (prop instanceof kd.bos.entity.property.DecimalProp) {
            return new kd.bos.form.field.DecimalEdit();
        }
        return prop != null && !"id".equals(key) ? new FieldEdit() : null;
    }

    private static Control newControl(String className) {
        List<String> names = new ArrayList<>();
        if (className.contains(".")) {
            names.add(className);
        }
        CONTROL_PACKAGES.forEach(p -> names.add(p + "." + className));
        for (String name : names) {
            try {
                Constructor<?> c = Class.forName(name).getDeclaredConstructor();
                return (Control) c.newInstance();
            } catch (ClassNotFoundException e) {
                // 下一个包
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        throw new IllegalStateException("no control class " + className);
    }

    /** 自定义控件：随即向插件要控件（onGetControl），之后 getControl 得到插件给的控件。 */
    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            controls.remove(key);
            getControl(key);
        }
    }

    /** 根容器：元数据里声明的各控件。 */
    public Control getRootControl() {
        kd.bos.form.container.Container root = new kd.bos.form.container.FormRoot();
        root.setKey(meta.id);
        root.setView(this);
        for (String key : meta.map("controls").keySet()) {
            Control item = createControl(key);
            if (item != null) {
                item.setKey(key);
                item.setView(this);
                root.getItems().add(item);
            }
        }
        return root;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    /** 不带插件的视图：关闭它只关掉页面，不触发该页面插件的事件，也不回调父页面；其余调用转给该视图。 */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        FormView view = Host.view(pageId);
        return view == null ? null : (IFormView) java.lang.reflect.Proxy.newProxyInstance(IFormView.class.getClassLoader(),
                new Class<?>[]{IFormView.class}, (proxy, method, args) -> {
                    if ("close".equals(method.getName())) {
                        view.closed = true;
                        Host.closed(view);
                        return null;
                    }
                    try {
                        return method.invoke(view, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            state(key + "[" + row + "]", "enable", enable);
        }
    }

    @Override
    public void updateView() {
        // 界面整体刷新：各分录表格重新绑定数据
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) c).bindData();
            }
        }
    }

    @Override
    public void updateView(String key) {
        // 刷新分录：该分录表格重新绑定数据
        if ("EntryGrid".equals(meta.map("controls").get(key)) || controls.get(key) instanceof kd.bos.form.control.EntryGrid) {
            Control c = getControl(key);
            if (c instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) c).bindData();
            }
        }
    }

    /**
     * The platform redraws just that entry row on the client. This stub ignores the key and the
     * row and does nothing, so callers see no change from it.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showMessage(String message) {
        show("message: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    /**
     * The platform uses the delay to set how long the tip stays on screen. This stub ignores it
     * and only records the tip, as the one-argument form does.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    /**
     * As with the tip, the platform uses the delay to time the notice on screen. This stub ignores
     * it and only records the success line.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmListener = listener;
        show("confirm (" + options + "): " + message);
    }

    /**
     * The platform shows the dialog in the style the confirm types pick. This stub drops the types
     * and records the same line as the three-argument form.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /**
     * The types and the button captions are dropped here; the platform would show them in the
     * dialog. Only the message and the listener are kept.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, options, listener);
        confirmCustomValue = customValue;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener);
        show("confirm buttons: " + buttonNames);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message + (detail == null ? "" : " [" + detail + "]"), options, listener);
    }

    @Override
    public void showFieldTip(kd.bos.form.FieldTip fieldTip) {
        show("field tip " + fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    @Override
    public void showOperationResult(OperationResult result) {
        show("operation result: " + result);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InCurrentForm) {
            // 在当前页面打开：新页面取代本页面，本页面随之释放
            fire(p -> p.pageRelease(new EventObject(this)));
            closed = true;
            Host.closed(this);
            show("replaced by: " + parameter.getFormId());
            if (parent != null) {
                parameter.setParentPageId(parent.getPageId());
                parameter.setParentFormId(parent.meta.id);
            }
            Host.open(parameter, parent);
            return;
        }
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(meta.id);
        Host.open(parameter, this);
    }

    @Override
    public void hideLoading() {
        state(meta.id, "loading", false);
    }

    /**
     * On the platform the client's browser fetches the file at this URL. This stub only records
     * the URL as a shown line and downloads nothing.
     */
    @Override
    public void download(String url) {
        show("download: " + url);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Ops.invoke(this, operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    /** 关闭：beforeClosed 可取消；关闭后父页面的回调插件收到 closedCallBack。 */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        fire(p -> p.pageRelease(new EventObject(this)));
        fire(IFormPlugin::destory);
        closed = true;
        Host.closed(this);
        if (returnData != null) {
            (parent != null ? parent : this).show("returned from " + meta.id + ": "
                    + (returnData instanceof Object[] ? java.util.Arrays.toString((Object[]) returnData) : returnData));
        }
        Object f7 = param.getCustomParam(BasedataEdit.F7_FIELD);
        if (parent != null && f7 != null) {
            String[] target = f7.toString().split(":");
            if (returnData instanceof kd.bos.entity.datamodel.ListSelectedRowCollection && !((java.util.List<?>) returnData).isEmpty()) {
                Object pk = ((kd.bos.entity.datamodel.ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                if (parent.getModel().getProperty(target[0]) instanceof kd.bos.entity.property.MulBasedataProp) {
                    // 多选基础资料：回填全部选中的行
                    pk = java.util.Arrays.asList(((kd.bos.entity.datamodel.ListSelectedRowCollection) returnData).getPrimaryKeyValues());
                }
                parent.getModel().setValue(target[0], pk, Integer.parseInt(target[1]));
            }
        } else if (parent != null && param.getCloseCallBack() != null) {
            String actionId = param.getCloseCallBack().getActionId();
            String target = param.getCloseCallBack().getControllerClassName();
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, actionId, returnData);
            boolean named = parent.plugins.stream().anyMatch(p -> p.getClass().getName().equals(target));
            parent.fire(p -> {
                if (!named || p.getClass().getName().equals(target)) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key, "metadata", metadata);
    }

    /** 用户点开过滤字段的 F7（元数据 filters.f7：字段 -> 实体）；dispatch 把事件交给插件，未取消时打开该实体的选择列表。 */
    protected void openFilterF7(String field, Consumer<kd.bos.form.field.events.BeforeFilterF7SelectEvent> dispatch) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, field);
        com.alibaba.fastjson.JSONObject f7 = meta.json.getJSONObject("filters") == null ? null
                : meta.json.getJSONObject("filters").getJSONObject("f7");
        String entity = f7 == null ? null : f7.getString(field);
        e.setRefEntityId(entity);
        dispatch.accept(e);
        if (e.isCancel()) {
            return;
        }
        if (entity == null) {
            throw new IllegalArgumentException("no F7 for filter field " + field + " on " + meta.id);
        }
        kd.bos.list.ListShowParameter show = new kd.bos.list.ListShowParameter();
        show.setFormId(entity);
        show.setLookUp(true);
        show.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        showForm(show);
    }

    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * 新的一次请求：模型不带上次请求的初始化状态；平台每次请求新建插件实例，插件字段不跨请求保留。元数据 statelessplugins 里列出的插件
     * （按此设计、状态放在页面缓存里的）在每个用户动作开始时，应用自身类（kd.swc.hsas）声明的字段回到新实例的初值，
     * 随后如新实例一样收到 getEntityType，插件给的控件再向插件要。
     */
    public void beginRequest() {
        model.beginRequest();
        if (meta.json.getJSONArray("statelessplugins") == null) {
            return;
        }
        List<String> stateless = meta.json.getJSONArray("statelessplugins").toJavaList(String.class);
        for (IFormPlugin plugin : plugins) {
            if (!stateless.contains(plugin.getClass().getName())) {
                continue;
            }
            try {
                Object fresh = plugin.getClass().getDeclaredConstructor().newInstance();
                for (Class<?> c = plugin.getClass(); c != null && c.getName().startsWith("kd.swc.hsas."); c = c.getSuperclass()) {
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            f.set(plugin, f.get(fresh));
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("reset plug-in " + plugin.getClass().getName(), e);
            }
            // 新实例随请求重建模型时取实体类型（插件在其中备下本次请求要用的值），插件给的控件在本次请求中重新向插件要
            plugin.getEntityType(new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(this, model.getDataEntityType()));
            controls.keySet().removeAll(pluginControls);
        }
    }

    /** 插件在 onGetControl 中给出的控件。 */
    private final java.util.Set<String> pluginControls = new java.util.HashSet<>();
}
