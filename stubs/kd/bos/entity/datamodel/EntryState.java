// Stand-in of the platform type: the client state of an entry grid.
package kd.bos.entity.datamodel;

public class EntryState {
    private final int[] selectedRows;
    private final int focusRow;

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusRow = focusRow;
    }

    /** 勾选的行（从 0 起）。 */
    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    /** 焦点行；没有时为 -1。 */
    public int getFocusRow() {
        return focusRow;
    }

    /** 宿主一页显示全部行：当前页为 1。 */
    public Integer getCurrentPageIndex() {
        return 1;
    }
}
