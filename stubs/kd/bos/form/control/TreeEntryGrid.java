// Stand-in of the platform type: a tree entry grid (rows with pid form a tree).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    /** 展开（false）或收起全部节点。 */
    public void setCollapse(boolean collapse) {
        state("collapse", collapse);
    }
}
