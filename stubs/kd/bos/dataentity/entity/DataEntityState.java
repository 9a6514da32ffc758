// Stand-in of the platform type: the change state of a data package.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean bizChanged;
    private boolean removedItems;

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    /** 分录是否删过行。 */
    public boolean isRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
