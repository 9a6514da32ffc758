/*
 * Checks whether a payroll task still has a calculation or rollback record in progress, and
 * creates calculation version records that store the chosen formula ids as comma-joined text. The
 * two public methods are independent static calls that read and write through the data service
 * helpers, and no state is kept between calls.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算表计算的辅助：进行中的计算记录、计算版本。
 */
public final class CalTableCalHelper {

    private CalTableCalHelper() {
    }

    /**
     * 任务是否有进行中（calstatus 为 1）的该类计算记录（optype：1 计算，2 回滚）；calPersonIds 不为空时只看含这些人员的任务。
     */
    public static boolean checkIsHasCalingRecord(Long calTaskId, String opType, List<Long> calPersonIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("optype", "=", opType).and("calstatus", "=", "1");
        // When person ids are given but none of them belong to this task, the answer is false
        // without reading any records. Otherwise the record count alone decides, because the
        // person list never narrows the record query itself.
        if (calPersonIds != null && !calPersonIds.isEmpty()
            && new SWCDataServiceHelper("hsas_calperson").count(new QFilter("caltask", "=", calTaskId).and("id", "in", calPersonIds).toArray()) == 0) {
            return false;
        }
        return new SWCDataServiceHelper("hsas_calrecord").count(filter.toArray()) > 0;
    }

    /**
     * 按公式版本新建一个计算版本（hsas_calversion），返回其编号。
     */
    @SuppressWarnings("unchecked")
    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("hsas_calversion");
        Object calTaskId = formulaAndGradeMap.get("calTaskId");
        version.set("caltask", calTaskId);
        version.set("formulabaseids", join((List<Object>) formulaAndGradeMap.get("formulaBaseIdList")));
        version.set("formulavids", join((List<Object>) formulaAndGradeMap.get("formulaVidList")));
        version.set("creator", RequestContext.get().getCurrUserId());
        // The first save assigns the primary key that the number is built from (a pk of 1024 gives
        // "CV1024"), so the object is saved a second time to store that number.
        Object pk = SaveServiceHelper.save(new DynamicObject[] {version})[0];
        String number = "CV" + pk;
        version.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {version});
        return number;
    }

    /**
     * A null list becomes an empty string, and a list of 5 and 7 becomes "5,7".
     */
    private static String join(List<Object> ids) {
        return ids == null ? "" : ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
