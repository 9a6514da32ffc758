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
}
