/*
 * Shows the progress of a batch operation on payroll calculation tasks in a dialog. The task
 * context arrives as JSON in the calPayRollTaskContext custom parameter and is parsed again on
 * each call. initialize hooks the progress bar to onProgress, afterBindData starts the bar and
 * shows task and person totals, and each onProgress poll reads counts and percent from
 * DefaultProcessHandler, closing the dialog at 100. On close, a finished run returns the context
 * to the parent, while an unfinished one is handed to a background task.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪酬核算：核算任务批量操作进度
 *
 */
public class CalPayRollTaskProcessPlugin extends AbstractFormPlugin implements ProgresssListener {
    
    /**
     * Keys of the controls this dialog reads and updates.
     */
    private static final String PROGRESSBAR_AP = "progressbarap";
    
    private static final String PAY_ROLL_TASK_COUNT = "payrolltaskcount";

    private static final String CAL_PERSON_COUNT = "calpersoncount";

    private static final String SUCCESS_COUNT = "successcount";

    private static final String FAIL_COUNT  = "failcount";
    
    private static final String TODO_COUNT = "todocount";
    
    private static final String FINISH = "finish";

    private static final String CONSUME_TIME = "consumetime";

    private static final String PROCESS = "process";
    
    @Override
    public void initialize() {
        super.initialize();
        //添加进度条事件
        ProgressBar progressBar = this.getControl(PROGRESSBAR_AP);
        // Once the bar is started in afterBindData, registering here makes it call onProgress on
        // each tick.
        progressBar.addProgressListener(this);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The finish control stays hidden until onProgress sees 100 percent.
        getView().setVisible(false, FINISH);
        // 启动进度条
        ProgressBar progressBar = this.getControl(PROGRESSBAR_AP);
        progressBar.start();
      //通过解析自定义参数，解析核算任务数量及核算人员数量并显示
        Label calTableCountLabel = this.getControl(CAL_PERSON_COUNT);
        Label payRollTaskCountLabel = this.getControl(PAY_ROLL_TASK_COUNT);
        int calTableCount = 0;
        int payRollTaskCount = 0;
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // Delete and abandon hide the person count and count only valid tasks; other operations
        // add the invalid tasks too. For example, two valid tasks of 10 and 5 persons plus one
        // invalid task of 3 show 3 tasks and 18 persons.
        if (calPersonOperationEnum==CalPersonOperationEnum.OP_DELETE || calPersonOperationEnum==CalPersonOperationEnum.OP_ABANDON) {
            //核算任务删除、废弃不显示条数数据
            this.getView().setVisible(false, "labelap2","calpersoncount","labelap3");
        }else{
            for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getInvalidDatas()) {
                payRollTaskCount++;
                calTableCount += calPayRollTask.getCountCalPersons();
            }
        }


        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            payRollTaskCount++;
            calTableCount += calPayRollTask.getCountCalPersons();
        }
        calTableCountLabel.setText(String.valueOf(calTableCount));
        payRollTaskCountLabel.setText(String.valueOf(payRollTaskCount));
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        Map<String, Object> result = DefaultProcessHandler.get(calPayRollTaskContext);
        // Progress is fetched again here rather than cached, which tells a manual close before the
        // end apart from the automatic close in onProgress.
        int processIntValue = ((BigDecimal)result.get("progress")).intValue();
        if (processIntValue >= 100){
            getView().returnDataToParent(SerializationUtils.toJsonString(calPayRollTaskContext));
        }else {
            // Only a run not already tied to a background task (no sch_taskid) and opened under a
            // main view is moved to a background task, carrying the serialized context; that
            // background task is then shown.
            String taskId = (String)getView().getFormShowParameter().getCustomParam("sch_taskid");
            if (SWCStringUtils.isEmpty(taskId)) {
                Map<String, Object> params = new HashMap<>();
                params.put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
                IFormView mainView = this.getView().getMainView();
                if (mainView != null) {
                    HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                    String bgTaskId = instance.createBaskgroundTask("swc_hsas_payrolltask",
                                                                    calPayRollTaskContext.getCalPersonOperationEnum().getOperationName(), true, mainView.getPageId(),
                                                                    this.getView().getParentView().getPageId(), params);
                    instance.showBaskgroundTask(bgTaskId);
                }
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = this.getView();
        CalPayRollTaskContext calPayRollTaskContext =getCalPayRollTaskContext();
        Map<String, Object> result = DefaultProcessHandler.get(calPayRollTaskContext);
        //显示成功记录数
        int sumSuccessCount = ((Integer)result.get("sumSuccessCount")).intValue();
        int sumFailCount = ((Integer)result.get("sumFailCount")).intValue();
        int sumCount = ((Integer)result.get("sumCount")).intValue();
        int processIntValue = ((BigDecimal)result.get("progress")).intValue();
        // The handler returns progress as a BigDecimal percent, truncated to an int for the bar
        // and the label.
        progressEvent.setProgress(processIntValue);
        Label process = this.getControl(PROCESS);
        process.setText(String.valueOf(processIntValue)+'%');
        //执行完毕，进度条停止
        if (processIntValue >= 100){
            ProgressBar progressBar = this.getControl(PROGRESSBAR_AP);
            progressBar.stop();
            view.setVisible(true, FINISH);
            view.close();
        }
        Label consumeTimeLabel = view.getControl(CONSUME_TIME);
        consumeTimeLabel.setText(SWCDateTimeUtils.getConsumeTime(calPayRollTaskContext.getStartTime()));
        Label successCount = view.getControl(SUCCESS_COUNT);
        successCount.setText(String.valueOf(sumSuccessCount));
        Label failCount = view.getControl(FAIL_COUNT);
        failCount.setText(String.valueOf(sumFailCount));
        Label todoCount = view.getControl(TODO_COUNT);
        // The pending count is what remains after successes and failures: 100 in total with 60
        // succeeded and 5 failed shows 35.
        todoCount.setText(String.valueOf(sumCount-sumSuccessCount-sumFailCount));
    }

    /**
     * Deserializes a fresh context from the JSON custom parameter on each call, so changes made to
     * a returned object are not kept between calls.
     */
    public CalPayRollTaskContext getCalPayRollTaskContext() {
       return SerializationUtils.fromJsonString(
               (String)getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
                       CalPayRollTaskContext.class);
    }
}
