/*
 * Holds constants for history migration tasks and cannot be instantiated.
 */
package kd.swc.hsas.common.constants;

/**
 * 历史数据迁移任务的常量。
 */
public final class ImportTaskConstants {

    /** 预处理新建核算任务时使用的默认人员范围 */
    public static final Long DEFAULT_EMPGROUPID = 1010L;

    private ImportTaskConstants() {
    }
}
