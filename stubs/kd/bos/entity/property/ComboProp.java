// Stand-in of the platform type: a Combo field property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    /** 下拉项：值与名称。 */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }

    public ComboProp() {
        super();
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    protected ComboProp(String name, Class<?> type) {
        super(name, type);
    }

    public void setComboItems(java.util.List<kd.bos.entity.ValueMapItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    /** 同名同下拉项的副本（实体类型复制时用，改副本的下拉项不影响原属性）。 */
    public ComboProp copy() {
        ComboProp copy = this instanceof BillStatusProp ? new BillStatusProp(getName()) : new ComboProp(getName());
        copy.setComboItems(comboItems);
        copy.setDisplayName(getDisplayName());
        return copy;
    }
}
