/*
 * Builds salary-item results from the preloaded salaryItemResults rows in two passes. The first
 * pass makes each index-0 row a parent DTO keyed by item id and holds back the other rows. The
 * second pass runs only with proration on; it sorts those rows by index and attaches each one to
 * its parent. Parents are then emitted in calculation-rule order, followed by items the rule does
 * not list. build fills the fields parents and children share, and isCalResult, set before the
 * call, decides whether values are shown.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;

/**
 * 薪资项目结果：核算表分录 hsas_caltableentry 中分段序号为 0 的行为项目结果，按比例分段时序号大于 0 的行
 * 为其各段结果（子行）。项目按计算规则分录的顺序排列，规则中没有的项目排在后面。
 */
public class SlItemResultFactory extends AbstractItemResultFactory {
    private final DynamicObjectCollection salaryItemResults;
    private final DynamicObject calRule;
    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;
    private final Map<Long, Integer> proportionScaleMap;
    /** 核算记录是否已有计算结果，"0" 时不展示结果值 */
    private String isCalResult;

    public SlItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency, DynamicObjectCollection salaryItemResults,
                               DynamicObject calRule, Map<Long, Integer> dataPrecisionMap, Date startDate, Date endDate,
                               Map<Long, Integer> proportionScaleMap) {
        super(calTableId, isProration, calCurrency);
        this.salaryItemResults = salaryItemResults;
        this.calRule = calRule;
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
        this.proportionScaleMap = proportionScaleMap;
    }

    public void setIsCalResult(String isCalResult) {
        this.isCalResult = isCalResult;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // Insertion order keeps row order for items absent from the rule; a second index-0 row for
        // the same item id replaces the earlier DTO.
        Map<Long, StItemResultDTO> parents = new LinkedHashMap<>(16);
        List<DynamicObject> childRows = new ArrayList<>(16);
        for (DynamicObject row : salaryItemResults) {
            if (row.getInt("slprorationindex") != 0) {
                childRows.add(row);
                continue;
            }
            StItemResultDTO dto = build(row, dataTypeMap);
            // Parents take the task period dates here, replacing the row dates that fill set
            // inside build.
            dto.setStartDate(startDate);
            dto.setEndDate(endDate);
            dto.setDiffValue(row.get("diffvalue") == null ? null : row.getBigDecimal("diffvalue"));
            // The calculated amount is exposed only when results exist, while diffvalue is copied
            // either way.
            dto.setCalValue(isCalculated() && row.get("calamountvalue") != null ? row.getBigDecimal("calamountvalue") : null);
            parents.put(dto.getItemId(), dto);
        }
        if (isProration) {
            // Rows with indexes 2, 1, 3 are attached in the order 1, 2, 3.
            childRows.sort(Comparator.comparingInt(r -> r.getInt("slprorationindex")));
            for (DynamicObject row : childRows) {
                // Segment rows whose item has no index-0 row are dropped.
                StItemResultDTO parent = parents.get(row.getLong("salaryitem.id"));
                if (parent == null) {
                    continue;
                }
                StItemResultDTO child = build(row, dataTypeMap);
                BigDecimal proportion = row.get("proportion") == null ? null : row.getBigDecimal("proportion");
                // proportionScaleMap is read without a null check, so it must be set whenever
                // proration is on; an item with no scale keeps its proportion unrounded.
                Integer scale = proportionScaleMap.get(child.getItemId());
                child.setProportion(proportion != null && scale != null ? proportion.setScale(scale, RoundingMode.HALF_UP) : proportion);
                parent.getChildItemResultList().add(child);
            }
        }
        List<BaseItemResultDTO> result = new ArrayList<>(parents.size());
        if (calRule != null) {
            for (DynamicObject ruleEntry : calRule.getDynamicObjectCollection("calruleitementry")) {
                // remove takes each listed item out of the map, so an item listed twice in the
                // rule is added once, and the leftovers are exactly the unlisted items.
                StItemResultDTO dto = parents.remove(ruleEntry.getLong("salaryitem.id"));
                if (dto != null) {
                    result.add(dto);
                }
            }
        }
        // Leftover items keep the order of their rows.
        result.addAll(parents.values());
        return result;
    }

    private boolean isCalculated() {
        // Any value other than "0", including null when never set, counts as calculated.
        return !"0".equals(isCalResult);
    }

    private StItemResultDTO build(DynamicObject row, Map<Long, String> dataTypeMap) {
        DynamicObject item = row.getDynamicObject("salaryitem");
        StItemResultDTO dto = new StItemResultDTO();
        fill(dto, item, row, "slprorationindex", "slstartdate", "slenddate");
        dto.setEntryId(row.getLong("id"));
        dto.setDataSource(row.getString("datasource"));
        DynamicObject currency = row.getDynamicObject("outputcurrency");
        // A row's output currency takes precedence over the calculation currency for both the
        // currency id and the amount scale.
        currency = currency == null ? calCurrency : currency;
        dto.setCurrencyId(currency == null ? null : currency.getLong("id"));
        // Rows flagged isnull, and every row before calculation, keep a null result.
        if (isCalculated() && !row.getBoolean("isnull")) {
            BigDecimal num = row.get("numvalue") == null ? null : row.getBigDecimal("numvalue");
            BigDecimal amount = row.get("calamountvalue") == null ? null : row.getBigDecimal("calamountvalue");
            // The number scale comes from the item's data precision and the rounding from its
            // dataround setting; for example, 10.005 with a two-place currency and rule 1020 gives
            // "10.00".
            dto.setItemResult(format(dataTypeMap.get(dto.getDataType()), num, amount, row.getDate("datevalue"), row.getString("textvalue"),
                    dataPrecisionMap.get(item.getLong("dataprecision.id")), amountScale(currency), roundingMode(item.getLong("dataround.id"))));
        }
        return dto;
    }
}
