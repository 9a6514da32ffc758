/*
 * Builds accumulator results for one calculation person. It queries the accumulation details of
 * that person in the person's calculation task and resolves each detail's accumulator through its
 * accumulation result. The accumulated value then becomes a DTO. dataTypeMap is not consulted:
 * each value is rounded half up to the calculation currency's amount precision.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累计项目结果：核算人员在本任务的累计明细 hsas_accdetails（累计结果 accresult 的累计器 acc），
 * 结果为累计值 accvalue，按币别金额精度。
 */
public class AccDataResultFactory extends AbstractItemResultFactory {
    private final Long calPersonId;
    private final DynamicObject calPerson;

    public AccDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency, Long calPersonId, DynamicObject calPerson) {
        super(calTableId, isProration, calCurrency);
        this.calPersonId = calPersonId;
        this.calPerson = calPerson;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(16);
        // The task id is read from calPerson, so calPerson must be non-null, while the person
        // filter uses the separate calPersonId.
        QFilter filter = new QFilter("caltask.id", "=", calPerson.getLong("caltask.id"));
        filter.and(new QFilter("calpersonid", "=", calPersonId));
        DynamicObject[] details = new SWCDataServiceHelper("hsas_accdetails").query("accresult,accvalue,startdate,enddate", new QFilter[]{filter});
        for (DynamicObject detail : details) {
            // Details whose accumulation result or accumulator reference is empty are skipped
            // rather than reported.
            DynamicObject acc = detail.getDynamicObject("accresult") == null ? null : detail.getDynamicObject("accresult").getDynamicObject("acc");
            if (acc == null) {
                continue;
            }
            AccItemResultDTO dto = new AccItemResultDTO();
            dto.setItemId(acc.getLong("id"));
            dto.setItemNumber(acc.getString("number"));
            dto.setItemName(acc.getString("name"));
            BigDecimal value = detail.get("accvalue") == null ? null : detail.getBigDecimal("accvalue");
            // For example, 1234.5 with a two-place currency becomes "1234.50"; a null value leaves
            // the result null.
            dto.setItemResult(value == null ? null : value.setScale(amountScale(calCurrency), RoundingMode.HALF_UP).toPlainString());
            dto.setStartDate(detail.getDate("startdate"));
            dto.setEndDate(detail.getDate("enddate"));
            result.add(dto);
        }
        return result;
    }
}
