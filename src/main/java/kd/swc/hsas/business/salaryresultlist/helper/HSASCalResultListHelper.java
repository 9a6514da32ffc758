/*
 * Resolves a payroll group version id to its group id by reading the boid of that hsas_payrollgrp
 * row.
 */
package kd.swc.hsas.business.salaryresultlist.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果列表
 */
public final class HSASCalResultListHelper {
    private HSASCalResultListHelper() {
    }

    /** 算薪组历史版本所属的算薪组（版本的 boid）；本身就是当前数据时为它自己。 */
    public static long getPayGroupIdByVid(long payRollGroupVid) {
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrp").queryOriginalOne("id,boid",
                new QFilter[]{new QFilter("id", "=", payRollGroupVid)});
        // No row with that id gives 0.
        if (version == null) {
            return 0L;
        }
        long boid = version.getLong("boid");
        // Example: version 101 with boid 100 gives 100; a boid of 0 gives 101 back.
        return boid == 0L ? payRollGroupVid : boid;
    }
}
