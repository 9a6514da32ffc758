// Stand-in of the platform type: how many batches of a batch-loaded report the list reads.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportBatchLoadInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int batchCount;

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }
}
