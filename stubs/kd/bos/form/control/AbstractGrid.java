// Stand-in of the platform type: a grid control and the paging state the client reports for it.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    /** 表格的分页状态：当前页（从 1 起）、每页行数、是否滚动加载及滚动起点。 */
    public static class GridState {
        private final int currentPageIndex;
        private final int pageRows;
        private final Boolean scrollLoad;
        private final int scrollStart;

        private int[] selectedRows = new int[0];

        public GridState(int currentPageIndex, int pageRows, Boolean scrollLoad, int scrollStart, int[] selectedRows) {
            this(currentPageIndex, pageRows, scrollLoad, scrollStart);
            this.selectedRows = selectedRows.clone();
        }

        /** 勾选的行（全局行号，从 0 起）。 */
        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public GridState(int currentPageIndex, int pageRows, Boolean scrollLoad, int scrollStart) {
            this.currentPageIndex = currentPageIndex;
            this.pageRows = pageRows;
            this.scrollLoad = scrollLoad;
            this.scrollStart = scrollStart;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public Boolean isScrollLoad() {
            return scrollLoad;
        }

        public int getScrollStart() {
            return scrollStart;
        }
    }
}
