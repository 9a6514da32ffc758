package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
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
}
