/*
 * Builds the prompt texts shown when a required payroll scene field is empty, keyed by field key.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算场景界面上字段未录入时的提示。
 */
public final class PayRollSceneErrorInfo {

    private static final String PROJECT = "swc-hsas-business";

    private PayRollSceneErrorInfo() {
    }

    /** 字段标识 -> 提示。 */
    public static Map<String, String> getErrMsgMap() {
        // A new map is built on every call, so callers may change it; only org and country are
        // covered, and other keys get null.
        Map<String, String> map = new HashMap<>(4);
        map.put("org", ResManager.loadKDString("请先维护“算发薪管理组织”。", "PayRollSceneErrorInfo_0", PROJECT));
        map.put("country", ResManager.loadKDString("请先维护“国家/地区”。", "PayRollSceneErrorInfo_1", PROJECT));
        return map;
    }
}
