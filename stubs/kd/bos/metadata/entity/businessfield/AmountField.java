// Stand-in of the platform type: an amount field at design time, shown in the currency of another field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    private EntityMetadata entityMetadata;
    private String currencyFieldId;
    private int amountPrecisionType;

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }

    public void setAmountPrecisionType(int amountPrecisionType) {
        this.amountPrecisionType = amountPrecisionType;
    }

    /** 币种字段：按字段 id 在实体元数据里找到的字段标识。 */
    @Override
    public String describe() {
        String currency = entityMetadata == null ? currencyFieldId : entityMetadata.getFieldKey(currencyFieldId);
        return super.describe() + " currency " + currency;
    }
}
