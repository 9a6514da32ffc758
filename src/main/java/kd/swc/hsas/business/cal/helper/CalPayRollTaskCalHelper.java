/*
 * Provides helpers for batch operations on a payroll calculation task. It builds a task value
 * object that carries the selected persons, and it picks the main person records that a calculate
 * or cancel-calculate may act on under the user's data rules. It also handles the close callbacks
 * of the calculation confirm dialog and the calculation check wait page. afterCalClosed runs twice
 * in one flow. First the dialog closes, and if it returned a cacheUUID, showCalCheckWait opens the
 * wait page with a callback to the same plugin under action id FORM_CAL_CHECK_WAIT. Then the wait
 * page closes. Each time, the boolean it returns tells the caller whether to release the task
 * lock.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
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
        // The modal style is set on the open style that the parameter already holds, so callers
        // only add custom params and a close callback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * 把核算名单上所选的核算人员归到其核算任务：返回 任务ID -> 核算任务（带所选人员）；任务已删除时为空。
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(Long calTaskId, Set<Long> calPersonIds) {
        // At most one entry is ever put, keyed by calTaskId.
        Map<Long, CalPayRollTask> result = new HashMap<>(1);
        // Only the fields copied onto the value object below are read. A missing task returns the
        // empty map.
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
        // With null or no person ids, calPersons is left unset rather than set to an empty list.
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
        // A null rule list stands for no data-rule permission and yields no persons. An empty list
        // adds no condition and leaves the task unfiltered.
        if (authorizedDataRuleQFilter == null) {
            return ids;
        }
        // calmainid = 0 keeps only main records. Every data-rule filter is ANDed onto this same
        // filter.
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("calmainid", "=", 0L);
        authorizedDataRuleQFilter.forEach(filter::and);
        // Operations other than OP_CAL and CANCEL_CAL add no status condition. Example: a person
        // in CALING is dropped for OP_CAL, excluded for CANCEL_CAL because CALING is not in its
        // list, and kept for any other operation.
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

    /** 计算校验等待页 */
    public static final String FORM_CAL_CHECK_WAIT = "hsas_calcheckwait";

    /**
     * 计算、撤销计算确认弹窗或计算校验等待页关闭后：弹窗返回计算缓存号（cacheUUID）时打开计算校验等待页，关闭时回到 plugin；
     * 等待页关闭时提示计算出错信息（errMap.errMsg）或证书校验结果。返回 true 表示没有发起计算（弹窗未执行即关闭、证书校验未通过），任务锁应释放。
     */
    @SuppressWarnings("unchecked")
    public static boolean afterCalClosed(IFormPlugin plugin, IFormView view, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Any action id other than the wait page's is treated as the confirm dialog closing.
        if (!FORM_CAL_CHECK_WAIT.equals(event.getActionId())) {
            // 弹窗未执行即关闭时没有返回数据；撤销计算的弹窗返回时已完成回滚
            if (returnData instanceof Map && ((Map<String, Object>) returnData).containsKey("cacheUUID")) {
                showCalCheckWait(plugin, view, (Map<String, Object>) returnData);
            }
            // Returns true only when the dialog returned nothing. A map without cacheUUID returns
            // false and opens nothing.
            return returnData == null;
        }
        // The wait page closing without data keeps the lock, because calculation was already
        // started.
        if (returnData == null) {
            return false;
        }
        Map<String, Object> backData = (Map<String, Object>) returnData;
        // An errMap shows its errMsg and returns at once, so the cached certificate result is not
        // read.
        Map<String, String> errMap = (Map<String, String>) backData.get("errMap");
        if (errMap != null) {
            view.showErrorNotification(errMap.get("errMsg"));
            return false;
        }
        // 超过同步校验人数时证书在后台校验，结果记在当前用户的计算校验缓存中
        Map<String, Object> result = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()))
            .get(String.format(Locale.ROOT, "check_cert_result_%s", backData.get("cacheUUID")), Map.class);
        // No cached certificate result means nothing to prompt, and the lock is kept.
        if (result == null) {
            return false;
        }
        CalHelper.handlePrompts(result, view);
        // Only an explicit Boolean TRUE success keeps the lock. A missing or false success
        // releases it.
        return !Boolean.TRUE.equals(result.get("success"));
    }

    /**
     * 打开计算校验等待页：cacheUUID、personCount（各任务计算人数之和）、isOneCalTaskForTax。
     */
    @SuppressWarnings("unchecked")
    private static void showCalCheckWait(IFormPlugin plugin, IFormView view, Map<String, Object> backData) {
        // Sums the per-task counts in taskInfo, which must be present. Example: {1: 30, 2: 12}
        // gives personCount 42.
        int personCount = 0;
        for (Number count : ((Map<Long, Number>) backData.get("taskInfo")).values()) {
            personCount += count.intValue();
        }
        FormShowParameter parameter = getModalFormShowParameter(FORM_CAL_CHECK_WAIT);
        parameter.setCustomParam("cacheUUID", backData.get("cacheUUID"));
        parameter.setCustomParam("personCount", personCount);
        parameter.setCustomParam("isOneCalTaskForTax", backData.get("isOneCalTaskForTax"));
        // The callback action id equals the form id, which is how afterCalClosed tells the wait
        // page's close apart from the dialog's.
        parameter.setCloseCallBack(new CloseCallBack(plugin, FORM_CAL_CHECK_WAIT));
        view.showForm(parameter);
    }
}
