// Stand-in of the platform type: a currency reference field.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp() {
    }

    public CurrencyProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
