// Stand-in host: the payroll calculation service's formula simulation and data fetch, working on the store (the payroll calculation itself is CalRequestHelper's).
package kd.bos.host.service.hscs;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * 公式模拟计算与模拟取数，答复 {success, message, data}；公式出错时 success 为 false，message 说明原因。
 * <p>
 * 模拟计算：以请求中的项目值执行公式（FormulaEvaluator），结果记在公式的结果编码下（薪酬项目的唯一编码，
 * 没有薪酬项目时为公式业务 ID），数值与金额为 BigDecimal，日期为 Date，文本为 String；结果为空值时不记。
 * <p>
 * 模拟取数：按核算名单的薪资档案与核算任务的期间，取公式依赖的业务项目与累计器的值：
 * 业务项目取期间内的业务数据（hsas_bizdata，按业务日期），各行 value 相加；属性值记在业务数据行上以属性唯一编码为名的字段，
 * 数值相加，其余取最近一行；累计器取期间与任务期间相交的累加结果（hsas_accresult）。没有存值的项目不返回，
 * 薪酬项目、支持项目与取数项目不取。
 */
public class IHSCSService {
    private static final String FORMULA = "hsas_formula";

    /** 模拟计算：requestMap 含 formulaId 与各项目的值（键为项目唯一编码，空的项目不在其中）。 */
    public Map<String, Object> analogCal(Map<String, Object> requestMap) {
        DynamicObject formula = Store.get().find(FORMULA, requestMap.get("formulaId"));
        try {
            if (formula == null || formula.getString("executeexp") == null) {
                throw FormulaEvaluator.error("公式不存在或尚未保存。");
            }
            Object result = new FormulaEvaluator(formula, requestMap).evaluate();
            Map<String, Object> data = new HashMap<>(1);
            if (result != null) {
                data.put(resultCode(formula), checkResultType(formula, result));
            }
            return answer(true, null, data);
        } catch (KDBizException ex) {
            return answer(false, ex.getMessage(), null);
        }
    }

    /** 模拟取数：按核算任务、核算名单取公式依赖项目的值。 */
    public Map<String, Object> fetchItemData(Long calTaskId, Long calPersonId, Long formulaId, Map<String, Object> spItemDataMap) {
        // The spItemDataMap argument is never read in this stub. Only business items and
        // accumulators are looked up, so salary, support and fetch items never appear in the
        // returned data.
        DynamicObject person = Store.get().find("hsas_calperson", calPersonId);
        DynamicObject task = Store.get().find("hsas_calpayrolltask", calTaskId);
        DynamicObject formula = Store.get().find(FORMULA, formulaId);
        if (person == null || task == null || formula == null) {
            return answer(false, "核算名单、核算任务或公式不存在。", null);
        }
        long fileId = person.getLong("salaryfile.id");
        Date start = task.getDate("startdate");
        Date end = task.getDate("enddate");
        Map<String, Object> data = new HashMap<>(16);
        List<String> props = FormulaEvaluator.codes(formula, "bsitemprop");
        for (String code : FormulaEvaluator.codes(formula, "dependonbsitem")) {
            QFilter filter = new QFilter("salaryfile", "=", fileId).and("bizitem", "=", itemId("hsbs_bizitem", code))
                .and("bizdate", ">=", start).and("bizdate", "<=", end);
            for (DynamicObject row : Store.get().query("hsas_bizdata", filter.toArray(), "bizdate", -1)) {
                merge(data, code, row.get("value"));
                props.forEach(prop -> merge(data, code + "_@_" + prop, row.get(prop)));
            }
        }
        for (String code : FormulaEvaluator.codes(formula, "dependonacc")) {
            QFilter filter = new QFilter("acc", "=", itemId("hsas_accumulator", code)).and("salaryfile", "=", fileId)
                .and("startdate", "<=", end).and("enddate", ">=", start);
            Store.get().query("hsas_accresult", filter.toArray(), "startdate desc", 1)
                .forEach(result -> data.put(code, result.getBigDecimal("resultvalue")));
        }
        return answer(true, null, data);
    }

    private static Object itemId(String entity, String uniqueCode) {
        List<DynamicObject> items = Store.get().query(entity, new QFilter("uniquecode", "=", uniqueCode).toArray(), null, 1);
        return items.isEmpty() ? null : items.get(0).getPkValue();
    }

    /** 数值相加，其余以后一行为准；空值不改变已有的值。 */
    private static void merge(Map<String, Object> data, String key, Object value) {
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        Object old = data.get(key);
        if (old instanceof BigDecimal && value instanceof BigDecimal) {
            value = ((BigDecimal) old).add((BigDecimal) value);
        }
        if (value != null) {
            data.put(key, value);
        }
    }

    /** 结果编码：薪酬项目的唯一编码；没有薪酬项目时为公式业务 ID（没有时为公式 ID），与打开模拟计算界面时一致。 */
    private static String resultCode(DynamicObject formula) {
        String uniqueCode = formula.getString("salaryitem.uniquecode");
        if (uniqueCode != null) {
            return uniqueCode;
        }
        long boId = formula.getLong("boid");
        return String.valueOf(boId == 0L ? formula.getLong("id") : boId);
    }

    /** 结果须合薪酬项目的数据类型（没有薪酬项目时为数值）。 */
    private static Object checkResultType(DynamicObject formula, Object result) {
        long dataType = formula.getLong("salaryitem.datatype.id");
        Class<?> expected = dataType == DataTypeEnum.DATE.getDbId() ? Date.class
            : dataType == DataTypeEnum.TEXT.getDbId() ? String.class : BigDecimal.class;
        if (!expected.isInstance(result)) {
            throw FormulaEvaluator.error("公式结果“{0}”与薪酬项目的数据类型不符。", result);
        }
        return result;
    }

    private static Map<String, Object> answer(boolean success, String message, Map<String, Object> data) {
        Map<String, Object> response = new LinkedHashMap<>(4);
        response.put("success", success);
        response.put("message", message);
        response.put("data", data);
        return response;
    }
}
