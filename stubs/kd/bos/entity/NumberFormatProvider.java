// Stand-in of the platform type: formats the number fields of a list page to their properties' decimals.
package kd.bos.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.property.DecimalProp;

public class NumberFormatProvider {
    private final List<FmtField> fmtFields;
    private final DynamicObjectCollection collection;

    public NumberFormatProvider(List<FmtField> fmtFields, DynamicObjectCollection collection) {
        this.fmtFields = fmtFields == null ? new ArrayList<>() : fmtFields;
        this.collection = collection;
    }

    public List<FmtField> getFmtFields() {
        return fmtFields;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    /** 字段有格式时按其小数位数显示，否则原样；无格式的字段为 null。 */
    public String format(String fieldKey, Object value) {
        for (FmtField field : fmtFields) {
            if (field.getFieldKey().equals(fieldKey) && field.getProperty() instanceof DecimalProp) {
                if (value == null) {
                    return "";
                }
                return new BigDecimal(value.toString()).setScale(((DecimalProp) field.getProperty()).getScale(), RoundingMode.HALF_UP).toPlainString();
            }
        }
        return null;
    }
}
