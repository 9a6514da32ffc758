/*
 * Data access for result templates: it finds the other default templates in a set of payroll
 * groups so that their flag can be cleared, and it loads the preset person fields a new template
 * starts with.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果模板的数据服务。
 */
public class CalResultTplServiceHelper {
    /** 核算结果模板 */
    private static final String ENTITY_CALRESULTTPL = "hsas_calresulttpl";
    /** 模板的人员及档案字段（预置，isdefault 为新模板默认带出的字段） */
    private static final String ENTITY_TPLPERSONFIELD = "hsas_tplpersonfield";
    /** 个人字段分录的各列 */
    private static final String[] PERSON_FIELD_COLUMNS = {"fieldsource", "fieldname", "fieldtype", "field", "fieldnumber", "perruleobj"};

    /**
     * 这些薪资核算组中已是默认模板的其他模板（不含 calResultTplId 本身）。
     *
     * @param payRollGroupIds 薪资核算组
     * @param calResultTplId 当前模板
     * @return 其他默认模板
     */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTplId) {
        // The in filter on the multi-select group field matches a template if any one of its
        // groups is in the list.
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "in", payRollGroupIds);
        filter.and("isdefault", "=", "1");
        filter.and("id", "!=", calResultTplId);
        // Returns full objects including payrollgroups, so the caller can change isdefault and
        // save them back directly.
        return new SWCDataServiceHelper(ENTITY_CALRESULTTPL).query("id,number,name,isdefault,payrollgroups", new QFilter[]{filter});
    }

    /**
     * 新模板默认带出的人员及档案字段，按 index 排序；每个含 fieldsource、fieldname、fieldtype、field、fieldnumber、perruleobj。
     *
     * @return 默认字段
     */
    public static List<Map<String, Object>> getDefaultPersonFieldList() {
        List<Map<String, Object>> list = new ArrayList<>();
        // The select list is built from PERSON_FIELD_COLUMNS, so the fields read and the map keys
        // below always match; rows are sorted by index.
        DynamicObject[] fields = new SWCDataServiceHelper(ENTITY_TPLPERSONFIELD).query(String.join(",", PERSON_FIELD_COLUMNS),
                new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)}, "index");
        for (DynamicObject field : fields) {
            // LinkedHashMap keeps the keys in column order, with fieldsource first and perruleobj
            // last, for each row.
            Map<String, Object> map = new LinkedHashMap<>();
            for (String column : PERSON_FIELD_COLUMNS) {
                map.put(column, field.get(column));
            }
            list.add(map);
        }
        return list;
    }
}
