// Stand-in of the maker's shared library: data types of salary items, with their ids in hsbs_datatype.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMBERIC(1010L),
    AMOUNT(1020L),
    TEXT(1030L),
    DATE(1050L);

    private final Long dbId;

    DataTypeEnum(Long dbId) {
        this.dbId = dbId;
    }

    public Long getDbId() {
        return dbId;
    }
}
