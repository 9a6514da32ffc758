/*
 * Holds country key constants for Vietnamese insurance info; not instantiable.
 */
package kd.swc.hsas.common.constants;

/**
 * Description: 越南社保信息常量
 */
public final class VnInsuInfoConstants {

    /**
     * 国家（地区）基础资料中越南的主键
     */
    public static final Long VIETNAM = 1000233L;

    private VnInsuInfoConstants() {
    }
}
