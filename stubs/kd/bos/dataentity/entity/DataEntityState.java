// Stand-in of the platform type: the change state of a data package.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean bizChanged;
    private boolean removedItems;

    /** 用户改过的本数据的字段（变更标记）。 */
    private final java.util.Set<String> bizChangedFields = new java.util.LinkedHashSet<>();

    public boolean isBizChanged() {
        return bizChanged || !bizChangedFields.isEmpty();
    }

    /** 设为未改时清掉各字段的变更标记。 */
    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
        if (!bizChanged) {
            bizChangedFields.clear();
        }
    }

    public java.util.Set<String> getBizChangedFields() {
        return bizChangedFields;
    }

    /** 分录是否删过行。 */
    public boolean isRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
