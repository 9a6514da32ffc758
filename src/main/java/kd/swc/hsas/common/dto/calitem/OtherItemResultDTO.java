/*
 * Adds to the base result the kind of item, fetch or support, and an error flag. Each kind pairs a
 * short code with the entity its item is stored in.
 */
package kd.swc.hsas.common.dto.calitem;

/**
 * 其它核算项目（取数项目、支持项目）结果；项目基础资料已不存在时 error 为真。
 */
public class OtherItemResultDTO extends BaseItemResultDTO {
    /**
     * 其它核算项目的类别：编码与项目所在实体。
     */
    public enum ItemEnum {
        FETCH_ITEM("FT", "hsbs_fetchitem"),
        SUPPORT_ITEM("SP", "hsbs_supportitem");

        private final String code;
        private final String entity;

        ItemEnum(String code, String entity) {
            this.code = code;
            this.entity = entity;
        }

        public String getCode() {
            return code;
        }

        public String getEntity() {
            return entity;
        }
    }

    private ItemEnum itemEnum;
    /**
     * Starts as FALSE, so the getter returns non-null unless null is set explicitly.
     */
    private Boolean error = Boolean.FALSE;

    public ItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(ItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
