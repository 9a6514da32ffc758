/*
 * Loads individual tax files by id, optionally narrowing them by tax region, stop status and
 * current version, and returns them keyed by id. Callers pass only the extra fields they need; id
 * is always selected so the result can be keyed. Null or empty input returns an empty map without
 * loading anything.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 薪资档案与个税档案关系的查询
 */
public final class SalaryTaxFileRelServiceHelper {

    /** 人员个税档案 */
    public static final String ENTITY_TAXFILE = "itc_taxfile";

    private SalaryTaxFileRelServiceHelper() {
    }

    /**
     * 这些个税档案中属于该个税区域的（区域为空或 0 时不限），按主键。
     *
     * @param regionId 个税区域
     * @param fileIds 个税档案主键
     * @param props 要用到的个税档案字段（顶层标识）
     * @param isShowStopTax 是否含已停止申报（taxstatus 为 0）的档案
     * @param onlyCurrentVersion 是否只取当前版本
     */
    public static Map<Long, DynamicObject> findTaxFiles(Long regionId, List<Long> fileIds, Set<String> props, boolean isShowStopTax,
            boolean onlyCurrentVersion) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (fileIds == null || fileIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", fileIds);
        // A null or 0 region applies no region filter.
        if (regionId != null && regionId != 0L) {
            filter.and("taxregion", "=", regionId);
        }
        if (!isShowStopTax) {
            // Unless stopped files are wanted, files with taxstatus "0" are excluded.
            filter.and("taxstatus", "!=", "0");
        }
        if (onlyCurrentVersion) {
            filter.and("iscurrentversion", "=", "1");
        }
        String select = "id" + (props == null || props.isEmpty() ? "" : "," + String.join(",", props));
        for (DynamicObject file : BusinessDataServiceHelper.load(ENTITY_TAXFILE, select, filter.toArray())) {
            // If an id comes back twice, the later file replaces the earlier one.
            result.put(file.getLong("id"), file);
        }
        return result;
    }
}
