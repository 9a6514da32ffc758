/*
 * Two default switches for the calculation-list sum row. An implementer overrides only the switch
 * it needs to change.
 */
package kd.sdk.swc.hsas.formplugin.calperson;

/**
 * 核算名单（薪资明细结果）合计的扩展点：首次加载是否自动合计、是否显示合计行。
 */
public interface ICalPersonListAutoSumPlugin {
    /** 首次加载时是否自动计算合计，缺省否。 */
    default boolean isAutoSum() {
        return false;
    }

    /** 是否显示合计，缺省是。 */
    default boolean isShowSum() {
        return true;
    }
}
