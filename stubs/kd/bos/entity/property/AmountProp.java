// Stand-in of the platform type: a Amount field property.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp() {
        super();
    }

    public AmountProp(String name) {
        super(name, java.math.BigDecimal.class);
    }

    protected AmountProp(String name, Class<?> type) {
        super(name, type);
    }

    /** 控制金额显示的币种字段。 */
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
