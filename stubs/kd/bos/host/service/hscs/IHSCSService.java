// Stand-in of a remote service: the payroll calculation service (hscs) is a whole formula engine; this plain stand-in does not evaluate formulas or fetch data, it answers that the engine is not available here.
package kd.bos.host.service.hscs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公式模拟计算与模拟取数在薪资计算服务中执行公式；此环境没有该引擎，两个方法都答复失败并说明原因。
 */
public class IHSCSService {
    private static final String NOT_AVAILABLE = "薪资计算服务（公式计算引擎）不在此环境中，无法执行公式。";

    /** 模拟计算：requestMap 含 formulaId 与各项目的值。 */
    public Map<String, Object> analogCal(Map<String, Object> requestMap) {
        return notAvailable();
    }

    /** 模拟取数：按核算任务、核算名单取公式依赖项目的值。 */
    public Map<String, Object> fetchItemData(Long calTaskId, Long calPersonId, Long formulaId, Map<String, Object> spItemDataMap) {
        return notAvailable();
    }

    private static Map<String, Object> notAvailable() {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", false);
        response.put("message", NOT_AVAILABLE);
        return response;
    }
}
