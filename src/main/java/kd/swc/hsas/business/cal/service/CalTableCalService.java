/*
 * Records which formula version a calculation uses by writing into a caller-supplied version-data
 * map.
 */
package kd.swc.hsas.business.cal.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 核算表计算服务。
 */
public class CalTableCalService {

    /**
     * 把公式版本数据记为本次计算使用的版本：useNew 为真时用 formulaAndGradeMap 中的新版本，否则保留原来的；计算版本号一并记下。
     */
    @SuppressWarnings("unchecked")
    public void cacheVersionData(Map<String, Object> versionData, Map<String, Object> formulaAndGradeMap, boolean useNew) {
        // When useNew is false, any existing formula_grade_verion entry in versionData is left as
        // it is.
        if (useNew) {
            Map<String, List<Long>> version = new HashMap<>(2);
            version.put("formulaBaseIdList", (List<Long>) formulaAndGradeMap.get("formulaBaseIdList"));
            version.put("formulaVidList", (List<Long>) formulaAndGradeMap.get("formulaVidList"));
            versionData.put("formula_grade_verion", version);
        }
        // calVersionNo is written in both cases, as null when formulaAndGradeMap lacks it.
        versionData.put("calVersionNo", formulaAndGradeMap.get("calVersionNo"));
    }
}
