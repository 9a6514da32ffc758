// Stand-in of the maker's shared library: how an item value is shown (text, number, date, amount).
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"),
    NUM("num"),
    DATE("date"),
    AMOUNT("amount");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 薪酬项目数据类型（hsbs_datatype 主键，见 DataTypeEnum）对应的显示方式；未知时按文本。 */
    public static SWCShowType ofDataType(Long dataTypeId) {
        if (DataTypeEnum.NUMBERIC.getDbId().equals(dataTypeId)) {
            return NUM;
        }
        if (DataTypeEnum.AMOUNT.getDbId().equals(dataTypeId)) {
            return AMOUNT;
        }
        if (DataTypeEnum.DATE.getDbId().equals(dataTypeId)) {
            return DATE;
        }
        return TEXT;
    }
}
