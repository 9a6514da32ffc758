/*
 * Shared base for the item-result factories: each subclass reads one kind of calculation-table row
 * and turns it into result DTOs, and this class supplies the formatting they share. format picks a
 * raw value by the data type's show type and scales or renders it. amountScale and roundingMode
 * supply the decimal places and rounding that format uses. formatRow adapts a generic entry row to
 * format, and fill copies the item identity, proration index and dates common to every DTO.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;

/**
 * 核算项目结果工厂的公共部分：按数据类型的展示类型（hsbs_datatype.showtype：num、amount、text、date）把
 * 核算表中的原始值格式化为页面显示的结果。
 */
public abstract class AbstractItemResultFactory {
    public static final String SHOW_NUM = "num";
    public static final String SHOW_AMOUNT = "amount";
    public static final String SHOW_TEXT = "text";
    public static final String SHOW_DATE = "date";

    protected final Long calTableId;
    protected final boolean isProration;
    protected final DynamicObject calCurrency;

    protected AbstractItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        this.calTableId = calTableId;
        // A null isProration is treated as false, so subclasses can test the primitive flag
        // directly.
        this.isProration = Boolean.TRUE.equals(isProration);
        this.calCurrency = calCurrency;
    }

    /**
     * 构建结果列表。
     *
     * @param dataTypeMap 已启用数据类型 id -> 展示类型
     */
    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    /** 币别金额精度，币别为空时 2 位。 */
    protected static int amountScale(DynamicObject currency) {
        // A currency with precision 0 gives results such as "12" rather than "12.00".
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /** 进位规则 1010 四舍五入、1020 舍去、1030 进位，其余四舍五入。 */
    protected static RoundingMode roundingMode(long dataRoundId) {
        // Only ids 1020 and 1030 change the mode, and any other id rounds half up; for example
        // 1.235 at scale 2 gives 1.24 by default, 1.23 with 1020 and 1.24 with 1030.
        if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        }
        if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * 按展示类型取值并格式化：金额按 amountValue 与币别精度，数值按 numValue 与精度，日期为 yyyy-MM-dd，
     * 文本原样；数据类型未启用（无展示类型）时给出有值的原始文本。
     */
    protected static String format(String showType, BigDecimal numValue, BigDecimal amountValue, Date dateValue, String textValue,
                                   Integer numScale, int amtScale, RoundingMode mode) {
        // With no show type, the first non-null of text, number, amount and date is used unscaled,
        // so a disabled type still shows a value. A date is rendered as yyyy-MM-dd, and all-null
        // input gives null.
        if (showType == null) {
            Object raw = textValue != null ? textValue : numValue != null ? numValue : amountValue != null ? amountValue : dateValue;
            return raw instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) raw) : raw == null ? null : raw.toString();
        }
        switch (showType) {
            case SHOW_AMOUNT:
                // An amount falls back to numValue when amountValue is null and is then always
                // scaled to the currency precision; toPlainString keeps exponent forms such as
                // 1E+3 out of the page.
                BigDecimal amount = amountValue != null ? amountValue : numValue;
                return amount == null ? null : amount.setScale(amtScale, mode).toPlainString();
            case SHOW_NUM:
                if (numValue == null) {
                    return null;
                }
                // A null numScale keeps the stored scale, so 3.50 stays "3.50", while scale 1 with
                // HALF_UP gives "3.5".
                return (numScale == null ? numValue : numValue.setScale(numScale, mode)).toPlainString();
            case SHOW_DATE:
                return dateValue == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(dateValue);
            default:
                // Text and any unrecognised show type return textValue unchanged.
                return textValue;
        }
    }

    /** 核算表一般分录行（业务数据、取数项目、支持项目）的值：numvalue、textvalue、datevalue。 */
    protected static String formatRow(DynamicObject row, Long dataTypeId, Map<Long, String> dataTypeMap, Integer numScale, int amtScale) {
        // numvalue is passed as both number and amount, so an amount-typed row is scaled from
        // numvalue. Rounding here is always half up, unlike salary items, which use the item's own
        // rule.
        BigDecimal num = row.get("numvalue") == null ? null : row.getBigDecimal("numvalue");
        return format(dataTypeMap.get(dataTypeId), num, num, row.getDate("datevalue"), row.getString("textvalue"), numScale, amtScale,
                RoundingMode.HALF_UP);
    }

    /** 填公共字段。 */
    protected static void fill(BaseItemResultDTO dto, DynamicObject item, DynamicObject row, String prorationKey, String startKey, String endKey) {
        dto.setItemId(item.getLong("id"));
        dto.setItemNumber(item.getString("number"));
        dto.setItemName(item.getString("name"));
        dto.setDataType(item.getLong("datatype.id"));
        // Column names are passed in because entries name them differently; the salary entry, for
        // example, uses slprorationindex, slstartdate and slenddate.
        dto.setProrationIndex(row.getInt(prorationKey));
        dto.setStartDate(row.getDate(startKey));
        dto.setEndDate(row.getDate(endKey));
    }
}
