/*
 * Loads one calculation record with its task and creator names, and summarises the record's rows
 * in three related tables. The three summary methods each query rows for the record in id order
 * and pass them to the shared group method. That method merges rows with equal values into ordered
 * maps that carry a count. getFormulaMap is separate: it turns a set of formula ids into
 * id-to-name pairs, keeping only formulas whose version matches the given version number or has
 * none.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算记录（hsas_calrecord）报告的数据：记录本身，以及按类别汇总的失败明细、公式输出消息与计算提示消息。
 */
public class CalRecordViewHelper {
    /**
     * Dotted paths such as caltask.number and creator.name are read through references in the same
     * query, so no second lookup is needed.
     */
    private static final String REPORT_FIELDS = "id,caltask.id,caltask.number,caltask.name,caltask.isenableretro,optype,calstatus,"
            + "totalcount,sucesscount,failcount,salaryitemcount,calversionno,creator.name,starttime,endtime";

    /** 按主键取计算记录；任务名称与创建人名称为多语言值。没有时为 null。 */
    public DynamicObject getCalReportInfoById(Long calRecordId) {
        DynamicObject info = new SWCDataServiceHelper("hsas_calrecord").queryOriginalOne(REPORT_FIELDS,
                new QFilter[]{new QFilter("id", "=", calRecordId)});
        if (info == null) {
            return null;
        }
        // The original query returns these names as plain values, and they are put back wrapped as
        // locale values. Readers of the record therefore get the same value type as on a normally
        // loaded object.
        info.set("caltask.name", localeValue(info.get("caltask.name")));
        info.set("creator.name", localeValue(info.get("creator.name")));
        return info;
    }

    private static OrmLocaleValue localeValue(Object value) {
        // A missing name stays null instead of becoming a locale value that holds the text "null".
        return value == null ? null : new OrmLocaleValue(value.toString());
    }

    /** 该记录中某状态的明细（hsas_caldetail）按失败类型、失败要素、失败原因分组：failType、errorElement、failMsg、count。 */
    public List<Map<String, Object>> getCalFailGroupInfo(long recordId, String calStatus) {
        QFilter filter = new QFilter("record.id", "=", recordId).and("calstatus", "=", calStatus);
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_caldetail").queryOriginalCollection(
                "failtype,errorelement,failmsg", new QFilter[]{filter}, "id asc");
        // Source fields and output keys are matched by position, so failtype is written under
        // failType and errorelement under errorElement; both arrays must have the same length and
        // order.
        return group(rows, new String[]{"failtype", "errorelement", "failmsg"}, new String[]{"failType", "errorElement", "failMsg"});
    }

    /** 该记录的公式输出消息（hsas_calmessage）按公式和消息分组：fformulaid、fmessage、count。 */
    public List<Map<String, Object>> getCalMessageGroupData(long recordId) {
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_calmessage").queryOriginalCollection(
                "formula.id,message", new QFilter[]{new QFilter("record.id", "=", recordId)}, "id asc");
        return group(rows, new String[]{"formula.id", "message"}, new String[]{"fformulaid", "fmessage"});
    }

    /** 该记录的计算提示消息（hsas_caltipmessage）按类型和消息分组：type、message、count。 */
    public List<Map<String, Object>> getCalTipMessageGroupData(long recordId) {
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_caltipmessage").queryOriginalCollection(
                "type,message", new QFilter[]{new QFilter("record.id", "=", recordId)}, "id asc");
        return group(rows, new String[]{"type", "message"}, new String[]{"type", "message"});
    }

    /** 公式 id -> 公式名称，按公式编码排序；计算版本号相同的公式版本（hsas_formula 的 calversionno 为空表示通用）。 */
    public Map<Long, String> getFormulaMap(Set<Long> formulaIds, String calVersionNo) {
        // A LinkedHashMap keeps the rows in the query's "number asc" order, so callers iterate the
        // names sorted by formula code.
        Map<Long, String> result = new LinkedHashMap<>(formulaIds.size());
        if (formulaIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_formula").queryOriginalCollection("id,name,calversionno",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(formulaIds))}, "number asc");
        for (DynamicObject row : rows) {
            String version = row.getString("calversionno");
            // A formula with a null or empty version applies to every calculation version.
            // Otherwise it must equal calVersionNo exactly: with "V2", a row with "V1" is dropped
            // and a row with "" is kept.
            if (version == null || version.isEmpty() || version.equals(calVersionNo)) {
                result.put(row.getLong("id"), row.getString("name"));
            }
        }
        return result;
    }

    /**
     * Rows count as the same group when every listed field is equal, because the key is a List and
     * List.equals compares element by element. Groups come out in order of first appearance.
     * Example: rows (A,x), (B,y), (A,x) give [{A,x,count 2}, {B,y,count 1}].
     */
    private static List<Map<String, Object>> group(DynamicObjectCollection rows, String[] fields, String[] keys) {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> groupKey = new ArrayList<>(fields.length);
            for (String field : fields) {
                groupKey.add(row.get(field));
            }
            // A new group map is filled from the key values under the output names and starts at
            // count 0. The increment below then runs for every row, so each returned group has a
            // count of at least 1.
            Map<String, Object> map = groups.computeIfAbsent(groupKey, k -> {
                Map<String, Object> m = new LinkedHashMap<>(8);
                for (int i = 0; i < keys.length; i++) {
                    m.put(keys[i], k.get(i));
                }
                m.put("count", 0);
                return m;
            });
            map.put("count", (Integer) map.get("count") + 1);
        }
        return new ArrayList<>(groups.values());
    }
}
