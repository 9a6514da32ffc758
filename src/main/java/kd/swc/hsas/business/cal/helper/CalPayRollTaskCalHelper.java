package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算任务批量操作的辅助方法。
 */
public final class CalPayRollTaskCalHelper {

    private CalPayRollTaskCalHelper() {
    }

    /**
     * 以模态方式打开的表单参数。
     */
    public static FormShowParameter getModalFormShowParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * 把核算名单上所选的核算人员归到其核算任务：返回 任务ID -> 核算任务（带所选人员）；任务已删除时为空。
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(Long calTaskId, Set<Long> calPersonIds) {
        Map<Long, CalPayRollTask> result = new HashMap<>(1);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,number,name,taskstatus,calpersoncount,tasktype", calTaskId);
        if (task == null) {
            return result;
        }
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskId);
        calPayRollTask.setNumber(task.getString("number"));
        calPayRollTask.setName(task.getString("name"));
        calPayRollTask.setTaskStatus(task.getString("taskstatus"));
        calPayRollTask.setCalpersoncount(task.getInt("calpersoncount"));
        calPayRollTask.setTaskType(task.getString("tasktype"));
        if (calPersonIds != null && !calPersonIds.isEmpty()) {
            calPayRollTask.setCalPersons(new ArrayList<>(calPersonIds));
        }
        result.put(calTaskId, calPayRollTask);
        return result;
    }

    /**
     * 任务中可执行该操作的核算人员（只取主记录，按数据规则过滤，没有数据规则权限时为空）：
     * 计算取未审核、未在计算中的人员，撤销计算取已计算（含计算出错）的人员，其他操作取全部。
     */
    public static List<Long> filterCalData(Long calTaskId, CalPersonOperationEnum operation, String openTaxCal, List<QFilter> authorizedDataRuleQFilter) {
        List<Long> ids = new ArrayList<>();
        if (authorizedDataRuleQFilter == null) {
            return ids;
        }
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("calmainid", "=", 0L);
        authorizedDataRuleQFilter.forEach(filter::and);
        if (operation == CalPersonOperationEnum.OP_CAL) {
            filter.and("calstatus", "not in", Arrays.asList(CalStateEnum.CALING.getCode(), CalStateEnum.AUDIT.getCode(),
                CalStateEnum.APPROVALING.getCode(), CalStateEnum.APPROVALED.getCode()));
        } else if (operation == CalPersonOperationEnum.CANCEL_CAL) {
            filter.and("calstatus", "in", Arrays.asList(CalStateEnum.CALED.getCode(), CalStateEnum.PRECAL_CALED.getCode(),
                CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.CAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
                CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode()));
        }
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id", filter.toArray())) {
            ids.add(person.getLong("id"));
        }
        return ids;
    }
}
