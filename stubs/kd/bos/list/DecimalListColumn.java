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
}
