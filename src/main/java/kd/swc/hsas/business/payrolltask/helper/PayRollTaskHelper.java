/*
 * Static lookups for payroll calculation tasks. They decide whether proration applies to a group
 * version and scene pair, count tasks sharing a name, return the current user as the default
 * tracker, and resolve the scene and period type behind a group's scene row.
 */
package kd.swc.hsas.business.payrolltask.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算任务的查询辅助。
 */
public final class PayRollTaskHelper {

    private PayRollTaskHelper() {
    }

    /**
     * 是否分段计算："1" 表示薪资核算组版本与薪资方案都启用了分段计算（prorationcal），否则 "0"。
     */
    public static String getProrationCalValue(long payrollGroupVid, long payrollSceneId) {
        DynamicObject groupV = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payrollGroupVid);
        DynamicObject scene = new SWCDataServiceHelper("hsas_payrollscene").queryOne(payrollSceneId);
        // Both records must exist and both flags must be true for "1"; a missing record gives "0"
        // rather than an error.
        return groupV != null && scene != null && groupV.getBoolean("prorationcal") && scene.getBoolean("prorationcal") ? "1" : "0";
    }

    /**
     * 同名的核算任务数。
     */
    public static int queryCount(String taskName) {
        // The name must match exactly and the count covers every task, with no org or status
        // condition.
        return new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter("name", "=", taskName).toArray());
    }

    /**
     * 默认的任务跟踪人：当前用户。
     */
    public static DynamicObject queryDefaultTracker() {
        return new SWCDataServiceHelper("bos_user").queryOne(RequestContext.get().getCurrUserId());
    }

    /**
     * 薪资核算组的薪资方案（hsas_payrollgrpschis）一行对应的薪资方案及其期间类型：payrollscene、periodtype；该行不存在时为 null。
     */
    public static java.util.Map<String, Long> querySceneAndGroupDetailInfoMap(Long grpSceneId) {
        DynamicObject grpScene = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne("payrollscene", grpSceneId);
        // A row without a scene returns null just as a missing row does, so callers cannot tell
        // the two apart.
        if (grpScene == null || grpScene.getDynamicObject("payrollscene") == null) {
            return null;
        }
        java.util.Map<String, Long> map = new java.util.HashMap<>(2);
        map.put("payrollscene", grpScene.getLong("payrollscene.id"));
        map.put("periodtype", grpScene.getLong("payrollscene.periodtype.id"));
        return map;
    }
}
