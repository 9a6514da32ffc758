/*
 * Holds the export paging constant; the private constructor blocks instances.
 */
package kd.swc.hsas.common.constants;

/**
 * 核算结果表导出进度
 */
public final class CalTableExportProgressConstants {
    /** 导出时每页读取的数据量。 */
    public static final int PAGE_SIZE = 1000;

    private CalTableExportProgressConstants() {
    }
}
