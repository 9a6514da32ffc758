/*
 * Reads the keys of salary calculation styles that match a filter given by the caller.
 */
package kd.swc.hsas.business.payrollscene.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算场景的数据读取。
 */
public final class SWCPayRollSceneHelper {

    private SWCPayRollSceneHelper() {
    }

    /** 满足条件的薪资核算方式（hsas_salarycalcstyle）主键；没有时为空数组。 */
    public static Object[] getValidCalSalaryStyleIdArr(QFilter filter) {
        // The single filter is wrapped in an array; ids are copied out as Long values in result
        // order, so no match gives a zero-length array.
        DynamicObject[] styles = new SWCDataServiceHelper("hsas_salarycalcstyle").queryOriginalArray("id", new QFilter[] {filter});
        Object[] ids = new Object[styles.length];
        for (int i = 0; i < styles.length; i++) {
            ids[i] = styles[i].getLong("id");
        }
        return ids;
    }
}
