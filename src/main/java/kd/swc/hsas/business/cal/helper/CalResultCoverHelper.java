package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 核算结果覆盖的公共方法：导入进度（应用缓存，按核算任务）、与其他操作的互斥、数据权限内的核算人员。
 */
public final class CalResultCoverHelper {
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    /** 结果覆盖导入进度所在的应用缓存区域 */
    public static final String CACHE_IMPORT = "hsas_resultcover_import";

    private CalResultCoverHelper() {
    }

    /** 导入进度的键。 */
    public static String importProgressKey(Long calTaskId) {
        return "resultcover_import_" + calTaskId;
    }

    /** 任务的结果覆盖导入进度（status：importing / done，userId，total，success，fail）；没有时为 null。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getImportProgressMap(Long calTaskId) {
        return SWCAppCache.get(CACHE_IMPORT).get(importProgressKey(calTaskId), HashMap.class);
    }

    /**
     * 核算任务正在导入结果覆盖数据时，别的操作（如审核）不能进行：返回提示，可以进行时为空串。
     */
    public static String checkTaskAndUserIsMutex(Long calTaskId, long userId, CalPersonOperationEnum operationEnum) {
        Map<String, Object> progress = getImportProgressMap(calTaskId);
        if (progress == null || !"importing".equals(progress.get("status"))) {
            return "";
        }
        Object importer = progress.get("userId");
        if (importer != null && Long.parseLong(importer.toString()) == userId) {
            return ResManager.loadKDString("您正在为该核算任务导入结果覆盖数据，请导入完成后再{0}。", "CalResultCoverHelper_0", SWC_HSAS_BUSINESS,
                    operationEnum.getOperationName());
        }
        return ResManager.loadKDString("其他用户正在为该核算任务导入结果覆盖数据，请导入完成后再{0}。", "CalResultCoverHelper_1", SWC_HSAS_BUSINESS,
                operationEnum.getOperationName());
    }

    /** 任务下当前用户按该权限项的数据规则可见的核算人员；无该权限时为空。 */
    public static List<Long> getValidDataAuthPersonIdList(Long calTaskId, String permItemId) {
        return new ArrayList<>(CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                permItemId, new ArrayList<>(), calTaskId));
    }
}
