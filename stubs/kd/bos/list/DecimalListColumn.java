// Stand-in of the platform type: a list column of numbers.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    private int summary;

    /** 合计方式，0 为不合计。 */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
