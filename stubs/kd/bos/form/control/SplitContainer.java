// Stand-in of the platform type: a container split into panels, each of which can be hidden.
package kd.bos.form.control;

public class SplitContainer extends Control {

    /** 收起（隐藏）一侧的面板。 */
    public void hidePanel(SplitDirection direction, boolean hide) {
        state("hide_" + direction.name(), hide);
    }
}
