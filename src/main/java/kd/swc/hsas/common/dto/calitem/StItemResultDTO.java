/*
 * Extends the base result with the salary item's entry id, data source, values, currency and
 * proportion. It nests child results of the same type for proration segments.
 */
package kd.swc.hsas.common.dto.calitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 薪资项目结果：核算表分录行；按比例分段时子行为各段结果。
 */
public class StItemResultDTO extends BaseItemResultDTO {
    private Long entryId;
    private String dataSource;
    /**
     * Difference and calculated values are kept as BigDecimal alongside the base text result.
     */
    private BigDecimal diffValue;
    private BigDecimal calValue;
    private Long currencyId;
    private BigDecimal proportion;
    /**
     * Created empty with room for four and has no setter, so children are added through the
     * returned live list.
     */
    private List<StItemResultDTO> childItemResultList = new ArrayList<>(4);

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public BigDecimal getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(BigDecimal diffValue) {
        this.diffValue = diffValue;
    }

    public BigDecimal getCalValue() {
        return calValue;
    }

    public void setCalValue(BigDecimal calValue) {
        this.calValue = calValue;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getProportion() {
        return proportion;
    }

    public void setProportion(BigDecimal proportion) {
        this.proportion = proportion;
    }

    public List<StItemResultDTO> getChildItemResultList() {
        return childItemResultList;
    }
}
