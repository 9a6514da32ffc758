/*
 * Drives a confirmation dialog that cancels the calculation results of payroll tasks, building on
 * a parent plugin that supplies the task context and the entry rows. Before binding, the count
 * returned by initEntry chooses between two button sets. When the cancel-calculation operation
 * runs, each valid task is checked again and rolled back through CalRollBackService under one
 * batch number. The results are cached under that batch and returned to the parent view. If
 * nothing succeeds, the dialog stays open and shows the collected errors.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class CancelCalTaskConfirmPlugin extends CalCalPersonFormPlugin {

    private static final Log logger = LogFactory.getLog(CancelCalTaskConfirmPlugin.class);

    public static final String BUTTON_AP = "buttonap";
    public static final String CANCEL = "cancel";
    public static final String CANCEL_CAL = "cancelcal";
    public static final String CAN_CANCEL_CAL = "cancancelcal";
    public static final String NOT_CANCEL_CAL_LABEL = "flexpanelap1";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取传递的参数
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        int sumCancelCalCount = initEntry(calPayRollTaskContext);

        // The two sets are shown exclusively: with a count of 0, only buttonap and the
        // flexpanelap1 label appear; otherwise cancel, cancelcal and cancancelcal appear and the
        // first set is hidden.
        getView().setVisible(sumCancelCalCount == 0, BUTTON_AP, NOT_CANCEL_CAL_LABEL);
        getView().setVisible(sumCancelCalCount != 0, CANCEL, CANCEL_CAL, CAN_CANCEL_CAL);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        FormOperate operate = (FormOperate) arg.getSource();
        // Runs after the operation and only for the cancel-calculation key.
        if (SWCStringUtils.equals(operate.getOperateKey(), CalPersonOperationEnum.CANCEL_CAL.getOperationKey())) {
            StringBuilder msg = new StringBuilder();
            List<Map<String, Object>> calPersonCancelCalResponses = invokeCancelCal(msg);
            // An empty result means every task failed the recheck or threw. The dialog stays open
            // and shows the collected messages or, when none were collected, a generic
            // service-failure text.
            if (calPersonCancelCalResponses.size() == 0) {
                if (SWCStringUtils.isNotEmpty(msg.toString())) {
                    getView().showErrorNotification(msg.toString());
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("调用微服务失败，请联系相关人员处理。", "CalCalPersonFormPlugin_0", "swc-hsas-formplugin", new Object[0]));
                }
                return;
            }

            // On success the flag goes into the parent page's cache, not this dialog's, before the
            // responses are returned and the dialog closes.
            getView().getParentView().getPageCache().put("invokeOperation", "true");
            getView().returnDataToParent(calPersonCancelCalResponses);
            getView().close();
        }
    }

    private List<Map<String, Object>> invokeCancelCal(StringBuilder msg) {
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();

        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<Map<String, Object>> calPersonCancelCalResponses = new ArrayList<>();
        // One batch number is shared by every rollback in the loop and also names the cache entry
        // written afterwards.
        String batchNum = CalRequestHelper.getBatchNum();
        // 循环调用
        CalRollBackService calRollBackService = null;
        for (CalPayRollTask validData : validDatas) {
            Long calPayRollTaskId = validData.getCalPayRollTaskId();
            // 重新校验一次
            if (!checkIsCancelCaling(validData, msg)) {
                logger.error("the task is cancelcaling, taskNumber = {}",validData.getNumber());
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
                // 校验不通过的任务就跳过
                continue;
            }
            List<Long> calPersons = validData.getCalPersons();
            try {
                // A new service is built per task from its id and person ids, and calRollBack
                // returns the record id stored in the response. On an exception the task is only
                // logged and its message appended, so later tasks still run.
                calRollBackService = new CalRollBackService(calPayRollTaskId, calPersons);
                Long recordId = calRollBackService.calRollBack(CANCEL_CAL, batchNum);

                // A capacity of 5 with the default load factor gives a table of 8 with a threshold
                // of 6, so the five entries fit without resizing.
                Map<String, Object> calPersonCancelCalResponse = new HashMap<>(5);
                calPersonCancelCalResponse.put("calTaskId", validData.getCalPayRollTaskId());
                calPersonCancelCalResponse.put("calTaskName", validData.getName());
                calPersonCancelCalResponse.put("calRecordId", recordId);
                calPersonCancelCalResponse.put("calCount", calRollBackService.getCanRollBackCount());
                calPersonCancelCalResponse.put("starttime", SWCDateTimeUtils.format(new Date()));

                calPersonCancelCalResponses.add(calPersonCancelCalResponse);
            } catch (Exception e) {
                logger.error("CalRollBackService.calRollBack is fail,calTaskId = {}", calPayRollTaskId);
                logger.error("cancelCal error", e);
                msg.append(e.getMessage()).append('\n');
            }
        }

        // 把参数放到缓存中
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));
        Map<String, Object> calRequestParams = new HashMap<>(16);
        calRequestParams.put("data", calPersonCancelCalResponses);
        calRequestParams.put("traceId", calPayRollTaskContext.getTraceId());
        calRequestCache.put("cal_param", calRequestParams);

        return calPersonCancelCalResponses;
    }

    /**
     * 判断核算任务是否可以取消核算
     * 1. 互斥操作校验
     * 2. 是否存在回滚中的记录
     */
    private boolean checkIsCancelCaling(CalPayRollTask calPayRollTask, StringBuilder errorMsg) {
        // Returns true when the task may be cancelled. The mutex check runs first and the method
        // stops at the first failure, so at most one message per task is appended. The rollback
        // message gets the task number through %s, and each message ends in a newline so several
        // tasks' messages stack line by line.
        String cancelingMsg = ResManager.loadKDString("%s正在回滚中，请稍候。","CalPersonCalOperateList_12","swc-hsas-formplugin", new Object[0]);
        String mutexMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.CANCEL_CAL);
        if (SWCStringUtils.isNotEmpty(mutexMsg)) {
            errorMsg.append(mutexMsg).append('\n');
            return false;
        }
        // 存在回滚中的任务,跳过
        if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "2", null)) {
            errorMsg.append(String.format(Locale.ROOT, cancelingMsg, calPayRollTask.getNumber())).append('\n');
            return false;
        }
        return true;
    }
}
