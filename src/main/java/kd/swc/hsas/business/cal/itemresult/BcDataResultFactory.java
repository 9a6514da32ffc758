/*
 * Builds fetch-item results from the ftentry entry of one calculation table and provides
 * otherItems, the loop that SpItemResultFactory also uses for spentry. The loop loads only the
 * requested entry and drops segment rows when proration is off. Rows whose item reference no
 * longer resolves are marked as errors, and the rest are formatted through the base-class helpers.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 取数项目结果：核算表分录 ftentry。项目基础资料已被删除时给出 error 结果，页面据此提示。
 */
public class BcDataResultFactory extends AbstractItemResultFactory {

    public BcDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // Fetch items pass no precision map, so numbers keep their stored scale.
        return otherItems("ftentry", "fetchitem", OtherItemResultDTO.ItemEnum.FETCH_ITEM, dataTypeMap, null);
    }

    /** ftentry / spentry 的公共构建：itemField 引用项目，numScale 为数值精度（null 不处理）。 */
    List<BaseItemResultDTO> otherItems(String entry, String itemField, OtherItemResultDTO.ItemEnum itemEnum, Map<Long, String> dataTypeMap,
                                       Map<Long, Integer> dataPrecisionMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(16);
        // An unknown calTableId yields an empty list.
        DynamicObject calTable = new SWCDataServiceHelper("hsas_caltable").queryOne(entry, calTableId);
        if (calTable == null) {
            return result;
        }
        for (DynamicObject row : calTable.getDynamicObjectCollection(entry)) {
            // Without proration, only rows with index 0 remain.
            if (!isProration && row.getInt("prorationindex") != 0) {
                continue;
            }
            OtherItemResultDTO dto = new OtherItemResultDTO();
            dto.setItemEnum(itemEnum);
            DynamicObject item = row.getDynamicObject(itemField);
            // An unresolved item still yields a DTO carrying only the error flag, the item enum
            // and the raw id, so callers must check the flag before reading names or results.
            if (item == null) {
                dto.setError(Boolean.TRUE);
                dto.setItemId(row.getLong(itemField + ".id"));
                result.add(dto);
                continue;
            }
            fill(dto, item, row, "prorationindex", "startdate", "enddate");
            dto.setCalBlock(row.getString("calblock"));
            // The number scale is looked up by the item's data precision id; a null map or an
            // absent id gives null and no rescaling.
            Integer scale = dataPrecisionMap == null ? null : dataPrecisionMap.get(item.getLong("dataprecision.id"));
            dto.setItemResult(formatRow(row, dto.getDataType(), dataTypeMap, scale, amountScale(calCurrency)));
            result.add(dto);
        }
        return result;
    }
}
