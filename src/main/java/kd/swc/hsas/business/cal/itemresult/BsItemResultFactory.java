/*
 * Builds business-data results from the bsentry entry of one calculation table. Each row with a
 * resolved business item becomes one DTO, which adds the business item type and calc block to the
 * common fields. Values go through formatRow with no number scale and the calculation currency's
 * amount precision.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据核算结果：核算表分录 bsentry，每行一个业务项目（薪酬或考勤），不按比例分段时只取分段序号 0 的行。
 */
public class BsItemResultFactory extends AbstractItemResultFactory {

    public BsItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(16);
        DynamicObject calTable = new SWCDataServiceHelper("hsas_caltable").queryOne("bsentry", calTableId);
        // A missing calculation table yields an empty list.
        if (calTable == null) {
            return result;
        }
        for (DynamicObject row : calTable.getDynamicObjectCollection("bsentry")) {
            DynamicObject item = row.getDynamicObject("bizitem");
            // Unlike the fetch-item loop, rows with a missing business item are skipped silently
            // instead of producing an error entry.
            if (item == null || (!isProration && row.getInt("prorationindex") != 0)) {
                continue;
            }
            BsItemResultDTO dto = new BsItemResultDTO();
            fill(dto, item, row, "prorationindex", "startdate", "enddate");
            dto.setBizItemType(row.getString("bizitemtype"));
            dto.setCalBlock(row.getString("calblock"));
            dto.setItemResult(formatRow(row, dto.getDataType(), dataTypeMap, null, amountScale(calCurrency)));
            result.add(dto);
        }
        return result;
    }
}
