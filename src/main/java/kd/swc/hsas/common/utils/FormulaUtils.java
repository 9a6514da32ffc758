/*
 * Static helpers for formula pages. One reads an application parameter row, one resolves a field
 * id from the runtime metadata of the analog-calculation form, and one reads a currency map from
 * an application cache region named per unique key. None keeps state of its own, so each call
 * queries or reads the cache afresh.
 */
package kd.swc.hsas.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 公式相关的公共方法。
 */
public final class FormulaUtils {

    /** 公式模拟计算界面 */
    private static final String ANALOGCAL_FORM = "hsas_formulaanalogcal";

    private FormulaUtils() {
    }

    /**
     * 是否以唯一编码表达式保存公式（打开公式时按当前语言的名称重建原文）。取应用参数 hsas_appparam 中
     * 编码为 useuniquecodeexp 的值，未设置时为是。
     */
    public static boolean isUseUniqueCodeExp() {
        // Only the value column is read, from the row whose number is useuniquecodeexp.
        DynamicObject param = new SWCDataServiceHelper("hsas_appparam").queryOne("value",
            new QFilter[] {new QFilter("number", "=", "useuniquecodeexp")});
        // Only a value of "0", or "false" in any case, turns the option off; a missing row, a null
        // value or any other text such as "1" gives true.
        return param == null || !"0".equals(param.getString("value")) && !"false".equalsIgnoreCase(param.getString("value"));
    }

    /** 模拟计算界面上币种字段（如 outputcurrency1）的字段 id，金额字段据此显示币种。 */
    public static String getCurrencyFieldId(String fieldKey) {
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(ANALOGCAL_FORM, MetaCategory.Entity), MetaCategory.Entity);
        return metadata.getFieldId(fieldKey);
    }

    /** 模拟计算缓存的输出币种：币种 id -> 币种字段标识。 */
    public static Map<String, String> getOutputCurrencyMap(String uniqueKey) {
        ISWCAppCache appCache = SWCAppCache.get("formulaItemData_" + uniqueKey);
        return appCache.get("outputCurrencyMap", Map.class);
    }
}
