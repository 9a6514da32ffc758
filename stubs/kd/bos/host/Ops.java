// Stand-in host: runs operations with their before/after events, and the platform's standard operations on the store.
package kd.bos.host;

import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

public final class Ops {
    private static final Set<String> STANDARD = Set.of("save", "submit", "audit", "unaudit", "delete", "refresh", "new", "close", "returndata", "exportlist", "copy");

    private Ops() {
    }

    /** 操作的标准类型：元数据 optypes 里声明的，或同名的标准操作，其余为 donothing。 */
    public static String typeOf(FormView view, String key) {
        String type = view.getMeta().map("optypes").get(key);
        return type != null ? type : STANDARD.contains(key) ? key : "donothing";
    }

    /** beforeDoOperation（可取消）、执行、afterDoOperation；被取消时返回 null。 */
    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        // 元数据 opconfirms（操作 -> 提示）：执行前先确认，回调标识为操作；确认后带 confirmed 选项再执行
        String confirm = view.getMeta().map("opconfirms").get(key);
        if (confirm != null && (option == null || !option.containsVariable("confirmed"))) {
            view.showConfirm(confirm, kd.bos.form.MessageBoxOptions.YesNo, new kd.bos.form.ConfirmCallBackListener(key));
            return null;
        }
        FormOperate op = new FormOperate(key, typeOf(view, key), view, option);
        if (view instanceof IListView) {
            op.setListSelectedData(((IListView) view).getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                view.showErrorNotification(before.getCancelMessage());
            }
            return null;
        }
        OperationResult result = perform(view, op);
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
        return result;
    }

    private static OperationResult perform(FormView view, FormOperate op) {
        OperationResult result = new OperationResult();
        String entity = view.getEntityId();
        switch (op.getType()) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                if (view instanceof AbstractListView) {
                    java.util.List<DynamicObject> data = new java.util.ArrayList<>();
                    for (Object pk : op.getListSelectedData().getPrimaryKeyValues()) {
                        if (Store.get().find(entity, pk) != null) {
                            data.add(Store.get().find(entity, pk));
                        }
                    }
                    write(entity, op, data.toArray(new DynamicObject[0]), result);
                    ((AbstractListView) view).refresh();
                } else {
                    DynamicObject data = view.getModel().getDataEntity();
                    java.util.List<String> must = new java.util.ArrayList<>(view.getMeta().json.getJSONArray("mustinput") == null
                            ? java.util.List.<String>of() : view.getMeta().json.getJSONArray("mustinput").toJavaList(String.class));
                    // 插件运行时设为必录的字段（控件状态 mustInput）
                    view.getStates().forEach((key, state) -> {
                        if (Boolean.TRUE.equals(state.get("mustInput")) && !must.contains(key)
                                && data.getDynamicObjectType().getProperty(key) != null) {
                            must.add(key);
                        }
                    });
                    // 隐藏的字段（控件状态 visible=false）不校验必录
                    must.removeIf(field -> Boolean.FALSE.equals(view.getState(field, "visible")));
                    for (String field : must) {
                        Object v = data.get(field);
                        if (v == null || "".equals(v.toString().trim())) {
                            result.addErrorInfo(new OperateErrorInfo("请填写“" + field + "”。", data.getPkValue()));
                        }
                    }
                    if (result.getAllErrorInfo().isEmpty() && write(entity, op, new DynamicObject[]{data}, result)) {
                        view.getModel().setDataChanged(false);
                        view.setStatus(OperationStatus.EDIT);
                    }
                }
                view.show(op.getOperateKey() + ": " + result);
                break;
            case "delete":
                Object[] pks = view instanceof IListView ? op.getListSelectedData().getPrimaryKeyValues()
                        : new Object[]{view.getModel().getDataEntity().getPkValue()};
                for (Object pk : pks) {
                    if (Store.get().delete(entity, pk)) {
                        result.getSuccessPkIds().add(pk);
                    }
                }
                if (view instanceof AbstractListView) {
                    ((AbstractListView) view).clearSelection();
                    ((AbstractListView) view).refresh();
                }
                view.show("delete: " + result.getSuccessPkIds().size() + " deleted");
                break;
            case "refresh":
                if (view instanceof AbstractListView) {
                    ((AbstractListView) view).refresh();
                } else if (view instanceof BillView && view.getModel().getDataEntity().getPkValue() != null) {
                    ((BillView) view).reload();
                }
                break;
            case "new":
                if (view instanceof AbstractListView) {
                    view.showForm(Host.parameterFor(((AbstractListView) view).getBillFormId()));
                }
                break;
            case "copy":
                // 复制：以所选第一行为源新建一张单据（iscopy，copyfrom 源主键）
                if (view instanceof AbstractListView && !op.getListSelectedData().isEmpty()) {
                    kd.bos.form.FormShowParameter copy = Host.parameterFor(((AbstractListView) view).getBillFormId());
                    copy.setCustomParam("iscopy", Boolean.TRUE);
                    copy.setCustomParam("copyfrom", op.getListSelectedData().get(0).getPrimaryKeyValue());
                    view.showForm(copy);
                }
                break;
            case "export":
                export((AbstractListView) view, op, entity, result);
                break;
            case "deleteentry":
                // 删除分录行：元数据 entry 指定的分录（默认 entryentity）中用户勾选的行
                String entryKey = view.getMeta().json.getString("entry") == null ? "entryentity" : view.getMeta().json.getString("entry");
                int[] rows = view.getService(kd.bos.form.IClientViewProxy.class).getEntryState(entryKey).getSelectedRows();
                ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).deleteEntryRows(entryKey, rows);
                view.selectEntryRows(entryKey);
                view.show("deleteentry: " + rows.length + " rows deleted");
                break;
            case "importdata":
                // 人事导入：暂存在 hr_importdata 的行经导入插件与校验器后写入列表的实体
                kd.hr.impt.core.HRImportService.importData(view);
                break;
            case "importentry":
                // 分录引入：元数据 importentry 指定的分录
                kd.hrmp.hies.entry.core.HREntryImportService.importEntry(view, view.getMeta().json.getString("importentry"));
                break;
            case "close":
                view.close();
                break;
            case "exportlist":
                if (view instanceof AbstractListView) {
                    exportList((AbstractListView) view);
                }
                break;
            case "returndata":
                if (view instanceof IListView) {
                    view.returnDataToParent(((IListView) view).getSelectedRows());
                }
                view.close();
                break;
            default:
                runServicePlugin(view, op, entity, result);
                break;
        }
        return result;
    }

    /**
     * 自定义操作的服务端：实体元数据 opplugins（操作 -> 类名）登记的操作服务插件处理所选数据（单据为当前数据）；
     * 插件未记错误的数据算作成功。
     */
    private static void runServicePlugin(FormView view, FormOperate op, String entity, OperationResult result) {
        Meta meta = Meta.form(entity);
        String className = meta == null ? null : meta.map("opplugins").get(op.getOperateKey());
        if (className == null) {
            // 实体元数据 opsets 声明的操作：按条件改所选数据的字段（见 OperationServiceImpl）
            if (meta != null && meta.json.getJSONObject("opsets") != null && meta.json.getJSONObject("opsets").containsKey(op.getOperateKey())
                    && view instanceof IListView) {
                OperationResult done = new kd.bos.service.operation.OperationServiceImpl().localInvokeOperation(op.getOperateKey(), entity,
                        op.getListSelectedData().getPrimaryKeyValues(), op.getOption());
                result.getSuccessPkIds().addAll(done.getSuccessPkIds());
                done.getAllErrorInfo().forEach(result::addErrorInfo);
                result.setBillCount(done.getBillCount());
                if (!done.isSuccess()) {
                    result.setSuccess(false);
                }
                view.show(op.getOperateKey() + ": " + result.getSuccessPkIds().size() + " of " + result.getBillCount() + " succeeded"
                        + (result.getAllErrorInfo().isEmpty() ? "" : " " + result.getAllErrorInfo()));
                if (view instanceof AbstractListView) {
                    ((AbstractListView) view).refresh();
                }
            }
            return;
        }
        Object[] pks = view instanceof IListView ? op.getListSelectedData().getPrimaryKeyValues()
                : new Object[]{view.getModel().getDataEntity().getPkValue()};
        java.util.List<DynamicObject> data = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = pk == null ? null : Store.get().find(entity, pk);
            if (obj != null) {
                data.add(obj);
            }
        }
        DynamicObject[] done = beginTransaction(className, entity, op.getOperateKey(), op.getOption(), result, data.toArray(new DynamicObject[0]));
        for (DynamicObject obj : done) {
            if (!failed(result, obj)) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        result.setBillCount(done.length);
        view.show(op.getOperateKey() + ": " + result.getSuccessPkIds().size() + " of " + result.getBillCount() + " succeeded"
                + (result.getAllErrorInfo().isEmpty() ? "" : " " + result.getAllErrorInfo()));
    }

    /**
     * 实体元数据 opplugins 登记的操作服务插件（在事务开始时）处理这些数据，返回插件处理后的数据。
     */
    public static DynamicObject[] beginTransaction(String className, String entity, String operateKey, OperateOption option,
            OperationResult result, DynamicObject[] data) {
        kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin;
        try {
            plugin = (kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + className + " of " + entity, e);
        }
        plugin.setContext(option == null ? OperateOption.create() : option, result);
        kd.bos.entity.plugin.args.BeginOperationTransactionArgs args = new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(operateKey, data);
        plugin.beginOperationTransaction(args);
        return args.getDataEntities();
    }

    /** 操作服务插件给该数据记了错误。 */
    public static boolean failed(OperationResult result, DynamicObject obj) {
        return result.getAllErrorInfo().stream().anyMatch(err -> Store.compare(err.getPkValue(), obj.getPkValue()) == 0);
    }

    /**
     * 标准的保存、提交、审核、反审核：实体元数据 opplugins 登记的该操作的服务插件先处理数据（新数据此前已分到主键），
     * 插件未记错误的数据写入存储；返回是否全部写入。
     */
    private static boolean write(String entity, FormOperate op, DynamicObject[] data, OperationResult result) {
        String className = Meta.formOrBare(entity).map("opplugins").get(op.getOperateKey());
        if (className != null) {
            for (DynamicObject obj : data) {
                if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
                    obj.set("id", Store.get().genId());
                }
            }
            data = beginTransaction(className, entity, op.getOperateKey(), op.getOption(), result, data);
        }
        for (DynamicObject obj : data) {
            if (!failed(result, obj)) {
                write(entity, obj, op.getType(), result);
            }
        }
        return result.getAllErrorInfo().isEmpty();
    }

    private static void write(String entity, DynamicObject data, String type, OperationResult result) {
        // 编码规则（bos_coderule：entity、prefix、length、seq）：保存时给没有编码的数据编号
        if (data.getDynamicObjectType().getProperty("number") != null && (data.getString("number") == null || data.getString("number").isEmpty())) {
            java.util.List<DynamicObject> rules = Store.get().query("bos_coderule",
                    new kd.bos.orm.query.QFilter("entity", "=", entity).toArray(), null, 1);
            if (!rules.isEmpty()) {
                DynamicObject rule = rules.get(0);
                rule.set("seq", rule.getInt("seq") + 1);
                Store.get().put("bos_coderule", rule);
                data.set("number", rule.getString("prefix") + String.format("%0" + Math.max(rule.getInt("length"), 1) + "d", rule.getInt("seq")));
            }
        }
        if (data.getDynamicObjectType().getProperty("billstatus") != null) {
            if ("submit".equals(type)) {
                data.set("billstatus", "B");
            } else if ("audit".equals(type)) {
                data.set("billstatus", "C");
            } else if ("unaudit".equals(type)) {
                data.set("billstatus", "A");
            }
        }
        // 基础资料的数据状态（status）与单据状态一样随提交、审核变化
        if (data.getDynamicObjectType().getProperty("status") instanceof kd.bos.entity.property.BillStatusProp) {
            if ("submit".equals(type)) {
                data.set("status", "B");
            } else if ("audit".equals(type)) {
                data.set("status", "C");
            } else if ("unaudit".equals(type)) {
                data.set("status", "A");
            }
        }
        // 平台在每次写入时记下修改时间
        if (data.getDynamicObjectType().getProperty("modifytime") != null) {
            data.set("modifytime", new java.util.Date());
        }
        result.getSuccessPkIds().add(Store.get().put(entity, data));
    }

    /**
     * 引出列表：文件名缺省为 导出列表_列表标题_时间，插件可在写文件前改；列表当前的行按列显示的值写入 xlsx，
     * 写好后插件收到 afterExportFile，随后下载。
     */
    private static void exportList(AbstractListView list) {
        String caption = list.getFormShowParameter().getCaption() == null ? list.getMeta().caption() : list.getFormShowParameter().getCaption();
        kd.bos.form.events.BeforeExportFileEvent export = new kd.bos.form.events.BeforeExportFileEvent(list,
                "导出列表_" + caption + "_" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
        list.fire(p -> {
            if (p instanceof kd.bos.list.plugin.IListPlugin) {
                ((kd.bos.list.plugin.IListPlugin) p).beforeExportFile(export);
            }
        });
        java.io.File file;
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            org.apache.poi.ss.usermodel.Row head = sheet.createRow(0);
            for (int c = 0; c < list.getColumns().size(); c++) {
                head.createCell(c).setCellValue(list.getColumns().get(c).getListFieldKey());
            }
            for (DynamicObject data : list.getRows()) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                java.util.List<Object> values = list.cellValues(data);
                for (int c = 0; c < values.size(); c++) {
                    row.createCell(c).setCellValue(values.get(c) == null ? "" : String.valueOf(values.get(c)));
                }
            }
            java.nio.file.Path dir = java.nio.file.Files.createDirectories(java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "swc-export"));
            file = java.nio.file.Files.createTempDirectory(dir, "list").resolve(export.getFileName() + ".xlsx").toFile();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                wb.write(out);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        kd.bos.form.events.ExportFileEvent written = new kd.bos.form.events.ExportFileEvent(list, file.getName(), file);
        list.fire(p -> {
            if (p instanceof kd.bos.list.plugin.IListPlugin) {
                ((kd.bos.list.plugin.IListPlugin) p).afterExportFile(written);
            }
        });
        list.show("export: " + file.getName() + " (" + list.getRows().size() + " rows)");
        list.download(file.toURI().toString());
    }

    /**
     * 列表引出：所选行（未选时为列表全部行），查询字段为元数据 exportfields（默认 id），插件可在查询前后改字段、补数据；
     * 每条引出数据显示一行，分录行随后。
     */
    private static void export(AbstractListView list, FormOperate op, String entity, OperationResult result) {
        java.util.List<Object> pks = new java.util.ArrayList<>(java.util.Arrays.asList(op.getListSelectedData().getPrimaryKeyValues()));
        if (pks.isEmpty()) {
            list.getRows().forEach(r -> pks.add(r.getPkValue()));
        }
        String fields = list.getMeta().json.getString("exportfields");
        kd.bos.form.events.BeforeQueryOfExportEvent before = new kd.bos.form.events.BeforeQueryOfExportEvent(list, fields == null ? "id" : fields);
        list.fire(p -> {
            if (p instanceof kd.bos.list.plugin.IListPlugin) {
                ((kd.bos.list.plugin.IListPlugin) p).beforeQueryOfExport(before);
            }
        });
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, before.getSelectFields(),
                new kd.bos.orm.query.QFilter("id", "in", pks).toArray());
        kd.bos.form.events.AfterQueryOfExportEvent after = new kd.bos.form.events.AfterQueryOfExportEvent(list, rows);
        list.fire(p -> {
            if (p instanceof kd.bos.list.plugin.IListPlugin) {
                ((kd.bos.list.plugin.IListPlugin) p).afterQueryOfExport(after);
            }
        });
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
            StringBuilder line = new StringBuilder("exported:");
            for (String field : before.getSelectFields().split(",")) {
                String f = field.trim();
                if (row.getDynamicObjectType().getProperty(f) == null || row.getDynamicObjectType().getProperty(f) instanceof kd.bos.entity.property.EntryProp) {
                    continue;
                }
                line.append(' ').append(f).append('=').append(row.get(f) instanceof DynamicObject ? ((DynamicObject) row.get(f)).getPkValue() : row.get(f));
            }
            list.show(line.toString());
            for (kd.bos.dataentity.metadata.IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
                if (prop instanceof kd.bos.entity.property.EntryProp && !(prop instanceof kd.bos.entity.property.MulBasedataProp)) {
                    for (DynamicObject entry : row.getDynamicObjectCollection(prop.getName())) {
                        list.show("  " + prop.getName() + ": " + entry.getValues());
                    }
                }
            }
        }
    }
}
