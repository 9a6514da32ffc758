// Stand-in of the maker's shared library: rounding and precision settings of payroll items, read from the store.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * hsbs_dataround：取整方式，roundmode 为 RoundingMode 的名称（HALF_UP、UP、DOWN 等）；
 * hsbp_dataprecision：精度（薪酬项目的 dataprecision），scale 为小数位数。
 */
public final class ItemDataUtils {
    private ItemDataUtils() {
    }

    /** 取整方式；未找到或未设置时四舍五入。 */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject round = Store.get().find("hsbs_dataround", dataRoundId);
        String mode = round == null ? null : round.getString("roundmode");
        return mode == null || mode.isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(mode);
    }

    /** 小数位数；未找到时 18 位。 */
    public static int getScal(long dataPrecisionId) {
        DynamicObject precision = Store.get().find("hsbp_dataprecision", dataPrecisionId);
        return precision == null ? 18 : precision.getInt("scale");
    }
}
