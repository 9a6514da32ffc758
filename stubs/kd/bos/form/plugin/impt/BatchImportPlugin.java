// Stand-in of the platform type: the import form's plug-in; imports the records of the uploaded file into the bill.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 导入表单（打开参数 BillFormId 为目标单据）。导入文件的内容在字段 importdata：JSON 数组，每项一条记录，
 * 基础资料写成 {"number": 编码} 或 {"id": 主键}。操作 importdata 开始导入：子类在 beforeSave 中调整或剔除记录，
 * 其余记录按编码找到基础资料后保存，最后显示成功、失败条数与各行消息。
 */
public class BatchImportPlugin extends AbstractFormPlugin {
    public static final String BILL_FORM_ID = "BillFormId";
    private static final String IMPORT_DATA = "importdata";

    /** 导入所在的请求上下文（分批、多线程校验时带入）。 */
    protected kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();

    public String getBillFormId() {
        return getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
    }

    /** 为真时记录按批交给 save，由插件自己保存。 */
    protected boolean isForceBatch() {
        return false;
    }

    /** 每批的记录数。 */
    protected int getBatchImportSize() {
        return 100;
    }

    /** 分批保存：插件把导入成功的行记入 logger 的删除行，出错的行记消息。 */
    protected kd.bos.entity.api.ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        // In this stub the default saves nothing and returns null, so under forced batching the
        // success count comes only from the row ranges a subclass records as deleted in the
        // logger; the platform's default save stores the batch itself.
        return null;
    }

    /** 导入目标单据的实体类型。 */
    protected MainEntityType buildMainEntityType(Object option) {
        return Meta.entityType(Meta.formOrBare(getBillFormId()).entity());
    }

    /** 保存前：可改写或从列表中删去记录，并给行记消息。 */
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (IMPORT_DATA.equals(e.getOperateKey())) {
            importData();
        }
    }

    private void importData() {
        Object text = getModel().getValue(IMPORT_DATA);
        if (text == null || text.toString().trim().isEmpty()) {
            getView().showTipNotification("请先上传导入文件。");
            return;
        }
        JSONArray rows = JSON.parseArray(text.toString());
        List<ImportBillData> billData = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // 第 1 行是表头，数据从第 2 行起
            billData.add(new ImportBillData(rows.getJSONObject(i), i + 2, i + 2));
        }
        ImportLogger logger = new ImportLogger();
        beforeSave(billData, logger);
        String entity = Meta.formOrBare(getBillFormId()).entity();
        MainEntityType type = Meta.entityType(entity);
        int success = 0;
        if (isForceBatch()) {
            for (int from = 0; from < billData.size(); from += getBatchImportSize()) {
                save(new ArrayList<>(billData.subList(from, Math.min(billData.size(), from + getBatchImportSize()))), logger);
            }
            for (int[] range : logger.getDelRows()) {
                success += range[1] - range[0] + 1;
            }
            billData.clear();
        }
        for (ImportBillData one : billData) {
            DynamicObject obj = toObject(type, one, logger);
            if (obj != null) {
                Store.get().put(entity, obj);
                success++;
            }
        }
        getView().showMessage("导入完成：成功 " + success + " 条，失败 " + logger.getFailCount() + " 条。");
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> log : logger.getLogCache().entrySet()) {
            getView().showTipNotification("第 " + log.getKey() + " 行：" + log.getValue());
        }
    }

    private static DynamicObject toObject(MainEntityType type, ImportBillData one, ImportLogger logger) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : one.getData().entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            if (prop == null) {
                continue;
            }
            Object v = e.getValue();
            if (prop instanceof BasedataProp && v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                Object pk = ref.getLongValue("id") != 0L ? ref.getLong("id") : null;
                if (pk == null && ref.getString("number") != null) {
                    DynamicObject found = QueryServiceHelper.queryOne(((BasedataProp) prop).getBaseEntityId(), "id",
                            new QFilter[]{new QFilter("number", "=", ref.getString("number"))});
                    pk = found == null ? null : found.get("id");
                    if (pk == null) {
                        logger.log(one.getStartIndex(), "“" + e.getKey() + "”编码 " + ref.getString("number") + " 不存在。").fail();
                        return null;
                    }
                }
                obj.set(e.getKey(), pk);
            } else {
                obj.set(e.getKey(), Store.convert(prop, v));
            }
        }
        return obj;
    }
}
