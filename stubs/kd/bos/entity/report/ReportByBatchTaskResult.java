// Stand-in of the platform type: the result of a report query whose rows arrive in batches.
package kd.bos.entity.report;

public class ReportByBatchTaskResult extends ReportTaskResult {
    private static final long serialVersionUID = 1L;
    private final ReportBatchLoadInfo batchLoadInfo = new ReportBatchLoadInfo();

    public ReportBatchLoadInfo getBatchLoadInfo() {
        return batchLoadInfo;
    }
}
