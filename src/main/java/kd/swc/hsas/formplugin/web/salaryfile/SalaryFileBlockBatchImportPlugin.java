/*
 * Batch import plugin for salary-file-type data whose nested validator checks import rows in
 * parallel blocks. The validator splits rows into blocks, runs each block on a small pool with the
 * caller's request context, and turns each row into a dynamic object of the target entity. Base
 * data is resolved by id or number, and decimals and dates are parsed. Rows with a bad reference,
 * bad format or empty mandatory field are logged as failures; the rest get the built object
 * attached and are returned in block order.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;

/**
 * 薪资档案类数据的分块批量导入
 */
public class SalaryFileBlockBatchImportPlugin extends BatchImportPlugin {

    /**
     * 多线程校验导入记录：每条记录按目标实体的字段转成数据包（基础资料按编码找到），
     * 必录字段（实体元数据 mustinput）为空或基础资料编码不存在的行记错误；通过的记录带上数据包返回。
     */
    public static class MutiThreadValidator implements Callable<List<ImportRowEntity>> {
        /**
         * Rows per block; also sets the thread count, which is the number of blocks rounded up,
         * capped at 4 and at least 1.
         */
        private static final int BLOCK_SIZE = 200;
        private final MainEntityType mainEntityType;
        private final List<ImportRowEntity> rows;
        private final ImportLogger logger;
        private final RequestContext ctx;

        public MutiThreadValidator(MainEntityType mainEntityType, List<ImportRowEntity> rows, ImportLogger logger, RequestContext ctx,
                Object option) {
            this.mainEntityType = mainEntityType;
            this.rows = rows;
            this.logger = logger;
            this.ctx = ctx;
        }

        @Override
        public List<ImportRowEntity> call() throws Exception {
            List<Future<List<ImportRowEntity>>> futures = new ArrayList<>();
            // Example: 450 rows give (450+199)/200 = 3 blocks and 3 threads; 1000 rows give 5
            // blocks but 4 threads; 0 rows still create one thread, submit nothing and return an
            // empty list.
            ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(4, (rows.size() + BLOCK_SIZE - 1) / BLOCK_SIZE)));
            try {
                for (int from = 0; from < rows.size(); from += BLOCK_SIZE) {
                    // Blocks are views of rows, so the list must not be structurally changed while
                    // validation runs.
                    List<ImportRowEntity> block = rows.subList(from, Math.min(rows.size(), from + BLOCK_SIZE));
                    futures.add(pool.submit(() -> {
                        // Each task installs the caller's request context on its worker thread
                        // before validating; a null context leaves the thread as it is.
                        if (ctx != null) {
                            RequestContext.set(ctx);
                        }
                        List<ImportRowEntity> valid = new ArrayList<>(block.size());
                        for (ImportRowEntity row : block) {
                            if (validate(row)) {
                                valid.add(row);
                            }
                        }
                        return valid;
                    }));
                }
                List<ImportRowEntity> result = new ArrayList<>(rows.size());
                // Futures are read in submission order, so valid rows keep block order; a task
                // failure surfaces from get as an ExecutionException and aborts the whole call.
                for (Future<List<ImportRowEntity>> future : futures) {
                    result.addAll(future.get());
                }
                return result;
            } finally {
                // Runs even when a block fails; blocks already queued still run to completion.
                pool.shutdown();
            }
        }

        private boolean validate(ImportRowEntity row) {
            // Blocks run on several threads that share one logger, so tick and fail calls are
            // locked on it.
            synchronized (logger) {
                logger.tick();
            }
            DynamicObject obj = new DynamicObject(mainEntityType);
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                IDataEntityProperty prop = mainEntityType.getProperty(e.getKey());
                if (prop == null) {
                    continue;
                }
                Object v = e.getValue();
                if (prop instanceof MulBasedataProp) {
                    DynamicObjectCollection coll = obj.getDynamicObjectCollection(e.getKey());
                    // A JSON array is used as is, null as an empty list and any other single value
                    // as a one-item array; one unresolved item fails the whole row.
                    for (Object item : v instanceof JSONArray ? (JSONArray) v : v == null ? new JSONArray() : new JSONArray(List.of(v))) {
                        DynamicObject ref = find(((MulBasedataProp) prop).getBaseEntityId(), item);
                        if (ref == null) {
                            return fail(row, e.getKey(), item);
                        }
                        coll.add(ref);
                    }
                } else if (prop instanceof BasedataProp) {
                    DynamicObject ref = find(((BasedataProp) prop).getBaseEntityId(), v);
                    // An empty value just clears the field; only a non-empty value that cannot be
                    // found is an error, and an empty mandatory field is caught by the check
                    // below.
                    if (ref == null && v != null) {
                        return fail(row, e.getKey(), v);
                    }
                    obj.set(e.getKey(), ref);
                } else {
                    Object converted;
                    try {
                        converted = convert(prop, v);
                    } catch (IllegalArgumentException ex) {
                        SalaryFileImportDataOperate.log(row.getRowIndex(), String.format(ResManager.loadKDString(
                                "“%s”的值 %s 格式不正确。", "SalaryFileBlockBatchImportPlugin_2", "swc-hsas-formplugin"), e.getKey(), v), logger);
                        return failed();
                    }
                    obj.set(e.getKey(), converted);
                }
            }
            // Runs after all conversions, so a mandatory base data field left null above, or a
            // text field holding only spaces, fails here; only the first missing field is
            // reported.
            for (IDataEntityProperty prop : mainEntityType.getProperties()) {
                if (prop instanceof FieldProp && ((FieldProp) prop).isMustInput()) {
                    Object v = obj.get(prop.getName());
                    if (v == null || "".equals(v.toString().trim())) {
                        SalaryFileImportDataOperate.log(row.getRowIndex(), String.format(ResManager.loadKDString(
                                "请填写“%s”。", "SalaryFileBlockBatchImportPlugin_0", "swc-hsas-formplugin"), prop.getName()), logger);
                        return failed();
                    }
                }
            }
            row.setEntityDyobj(mainEntityType.getName(), obj);
            return true;
        }

        private boolean fail(ImportRowEntity row, String field, Object value) {
            // A reference object is reported by its number field; any other value by its text.
            String number = value instanceof JSONObject ? ((JSONObject) value).getString("number") : String.valueOf(value);
            SalaryFileImportDataOperate.log(row.getRowIndex(), String.format(ResManager.loadKDString(
                    "“%s”编码 %s 不存在。", "SalaryFileBlockBatchImportPlugin_1", "swc-hsas-formplugin"), field, number), logger);
            return failed();
        }

        private boolean failed() {
            synchronized (logger) {
                logger.fail();
            }
            return false;
        }

        /** 文本值按字段类型转换：小数为数值，日期按 yyyy-MM-dd。 */
        private static Object convert(IDataEntityProperty prop, Object v) {
            if (v == null) {
                return null;
            }
            if (prop instanceof DecimalProp) {
                return new java.math.BigDecimal(v.toString());
            }
            if (prop instanceof DateProp && !(v instanceof java.util.Date)) {
                try {
                    return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
                } catch (java.text.ParseException ex) {
                    // Wrapping the parse error lets the caller's single catch handle dates and
                    // numbers alike.
                    throw new IllegalArgumentException(ex);
                }
            }
            // Numbers and booleans keep their type; anything else is turned into text.
            return v instanceof Number || v instanceof Boolean ? v : v.toString();
        }

        /** 基础资料按 {"number": 编码}、{"id": 主键} 或编码文本找到。 */
        private static DynamicObject find(String entity, Object value) {
            if (value == null) {
                return null;
            }
            // A plain value is treated as a number code, e.g. "A01" becomes {"number": "A01"}.
            JSONObject ref = value instanceof JSONObject ? (JSONObject) value : new JSONObject(Map.of("number", value));
            // A reference with a nonzero id is loaded directly; otherwise the id is looked up by
            // number, and no match gives null.
            if (ref.getLongValue("id") != 0L) {
                return BusinessDataServiceHelper.loadSingleFromCache(ref.getLong("id"), entity);
            }
            DynamicObject found = QueryServiceHelper.queryOne(entity, "id",
                    new QFilter[]{new QFilter("number", "=", ref.getString("number"))});
            return found == null ? null : BusinessDataServiceHelper.loadSingleFromCache(found.get("id"), entity);
        }
    }
}
