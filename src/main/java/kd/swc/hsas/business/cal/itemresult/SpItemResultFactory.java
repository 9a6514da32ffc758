/*
 * Builds support-item results by running the fetch-item loop on spentry with the supportitem
 * field, the support-item enum and this factory's data precision map, so numbers are scaled per
 * item. Afterwards, any DTO whose start or end date is empty, error entries included, takes the
 * task period dates held here.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;

/**
 * 支持项目结果：核算表分录 spentry，数值按项目的数据精度；没有起止日期的行取任务期间。
 */
public class SpItemResultFactory extends AbstractItemResultFactory {
    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;

    public SpItemResultFactory(Long calTableId, Boolean isProration, Map<Long, Integer> dataPrecisionMap, DynamicObject calCurrency,
                               Date startDate, Date endDate) {
        super(calTableId, isProration, calCurrency);
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // A fetch-item factory built with this factory's table, proration flag and currency runs
        // the shared loop.
        List<BaseItemResultDTO> result = new BcDataResultFactory(calTableId, isProration, calCurrency)
                .otherItems("spentry", "supportitem", OtherItemResultDTO.ItemEnum.SUPPORT_ITEM, dataTypeMap, dataPrecisionMap);
        for (BaseItemResultDTO dto : result) {
            // Start and end are filled independently, so a row with only an end date keeps it and
            // gains the task start.
            if (dto.getStartDate() == null) {
                dto.setStartDate(startDate);
            }
            if (dto.getEndDate() == null) {
                dto.setEndDate(endDate);
            }
        }
        return result;
    }
}
