/*
 * Reads every mark of a payroll task and groups the mark rows by calculation person id, so the
 * list can look up a person's marks in one map access. Persons without marks have no key in the
 * map.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算名单的人员标记（hsas_calpersonmark：calperson 核算人员、caltask 核算任务、marktype、content）。
 */
public class SalaryDetailResultMarkListHelper {

    /** 任务下各核算人员的标记：核算人员 -> 标记。 */
    public Map<Long, List<DynamicObject>> getAllCalPersonMarkInfoByCalTaskId(Long calTaskId) {
        Map<Long, List<DynamicObject>> marks = new HashMap<>(16);
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_calpersonmark").query("id,calperson,marktype,content",
                new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        for (DynamicObject row : rows) {
            // computeIfAbsent creates the list on a person's first mark, and later marks are
            // appended in query order.
            marks.computeIfAbsent(row.getLong("calperson"), k -> new ArrayList<>()).add(row);
        }
        return marks;
    }
}
