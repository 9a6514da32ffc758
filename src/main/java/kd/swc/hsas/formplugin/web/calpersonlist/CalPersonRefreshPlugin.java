/*
 * Shows and tracks a background refresh of a payroll task's calculation person list, polling a
 * shared progress record that is read from an app cache and keyed by the calTaskId custom
 * parameter. The progress bar's polling calls onProgress, which updates the percent and
 * elapsed-time labels and, at exactly 100, calls finishTask. finishTask ends any scheduled
 * background task, then either shows a finish panel when nothing changed or opens the result list
 * in the parent view and closes. Page cache flags "cancel" and "isFinish" link the click handlers
 * to beforeClosed, which moves an unfinished, uncancelled job into the background.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Serves as its own progress listener, so the bar's polling calls onProgress on this plugin; state
 * between events lives in the form's custom parameters and page cache, not in fields.
 */
public class CalPersonRefreshPlugin extends SWCDataBaseEdit implements ProgresssListener {

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String BTN_CLOSE = "btnclose";
    private static final String PROGRESS_AP = "progressap";
    private static final String FINISH_AP = "finishap";
    private static final String IMAGE_AP = "imageap";
    private static final String IMAGE_URL = "/images/pc/emotion/jszxt_168_96.png";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl("progressbarap");
        // Registering in initialize ties the listener to the bar before binding, so the polling
        // that start begins in afterBindData reaches onProgress.
        progress.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 取消按钮添加EventListener
        Button button = this.getView().getControl("btncancel");
        button.addClickListener(this);
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The finish panel and close button stay hidden until finishTask finds nothing to refresh.
        this.getView().setVisible(Boolean.FALSE, FINISH_AP,
            BTN_CLOSE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ProgressBar progressBar = this.getControl("progressbarap");
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = appCache.get(
            CalPersonHelper.getRefreshPersonProgresKey(payrolltaskId), CalPersonRefreshProgressInfo.class);

        // Without a progress record the label and bar keep their designed defaults.
        if (progressInfo == null) {
            return;
        }
        Label label = this.getControl(PROGRESS_NUM_LABEL);
        // With a record, the count and bar are reset to zero before start shows the real value.
        label.setText("0");
        progressBar.setPercent(0);
        progressInfo.getProgress();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Starting after binding means the controls already exist and hold their values when the
        // first snapshot is written.
        this.start();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        if (SWCStringUtils.equals(itemKey, "btnok")) {
            // OK only closes; beforeClosed then uses the page cache flags to decide whether the
            // job goes to the background.
            this.getView().close();
        } else if (SWCStringUtils.equals(itemKey, "btncancel")) {
            ProgressBar progressBar = this.getControl("progressbarap");
            // Stopping the bar stops the polling that drives onProgress, so finishTask is not
            // reached after a cancel.
            progressBar.stop();
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            // The end-task call is made only when a scheduled task id was passed in; a missing or
            // empty id skips it.
            if (SWCStringUtils.isNotEmpty(taskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
            }
        }
    }

    /**
     * Starts polling and shows the current snapshot at once, so the user does not wait for the
     * first tick; with no record only the bar is started.
     */
    private void start() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = appCache.get(
            CalPersonHelper.getRefreshPersonProgresKey(payrolltaskId), CalPersonRefreshProgressInfo.class);
        Label label = this.getControl(PROGRESS_NUM_LABEL);
        if (progressInfo != null) {
            // At 100 the bar percent is not set here and is left to onProgress; for example, 40
            // sets the bar and the label to 40, while 100 updates only the label and the time.
            if (progressInfo.getProgress() != 100) {
                progressBar.setPercent(progressInfo.getProgress());
            }
            label.setText(String.valueOf(progressInfo.getProgress()));
            Label timeLabel = this.getControl("timelabel");
            // Passes the start and end dates and FALSE, and the helper writes the elapsed time
            // into the time label.
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(),
                Boolean.FALSE);

        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Rereads the record on every poll, so progress written by the refresh job shows up here;
        // a missing record leaves the event's progress untouched.
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = appCache.get(
            CalPersonHelper.getRefreshPersonProgresKey(payrolltaskId), CalPersonRefreshProgressInfo.class);
        if (progressInfo == null) {
            return;
        }

        Label timeLabel = this.getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(),
            Boolean.FALSE);
        Label progressNumLabel = this.getControl(PROGRESS_NUM_LABEL);
        progressNumLabel.setText(String.valueOf(progressInfo.getProgress()));
        // Feeding the value back to the event keeps the bar in step with the label.
        progressEvent.setProgress(progressInfo.getProgress());
        // Only exactly 100 counts as done; finishTask overwrites this "true" with "1", and
        // beforeClosed checks only that the key is present.
        if (progressInfo.getProgress() == 100) {
            this.getView().getPageCache().put("isFinish", "true");
            finishTask(payrolltaskId, progressInfo);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String clkKey = ((Control) evt.getSource()).getKey();
        if (SWCStringUtils.equals(clkKey, "btncancel")) {
            this.getView().getPageCache().put("cancel", "true");
        }

    }

    private void finishTask(Long payrolltaskId, CalPersonRefreshProgressInfo progressInfo) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        this.getView().getPageCache().put("isFinish", "1");
        // The sizes of the three id lists choose the path; for example, 0 added, 2 updated and 0
        // deleted sum to 2 and open the result list.
        int addTotal = progressInfo.getAddIds().size();
        int updateTotal = progressInfo.getUpdateIds().size();
        int delTotal = progressInfo.getDelIds().size();

        String bgTaskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            HRBackgroundTaskHelper.getInstance().confirmEndTask(bgTaskId, "COMPLETED");
        }

        // 如果无需刷新任何数据只显示成功
        if (addTotal + updateTotal + delTotal == 0) {
            // Setting the cancel flag makes beforeClosed treat the later close as ended by the
            // user, so the job is not sent to the background.
            this.getView().getPageCache().put("cancel", "true");
            this.getView().setVisible(Boolean.TRUE, FINISH_AP,
                BTN_CLOSE);
            this.getView().setVisible(Boolean.FALSE, PROGRESS_AP,
                "btncancel", "btnok");
        } else {
            String refreshType = (String) this.getView().getFormShowParameter().getCustomParam("refreshType");
            // Opens the result list in the parent view and passes on the three id lists, the
            // refresh type and the task name; setHasRight(true) marks permission as granted.
            ListShowParameter show = ShowFormHelper.createShowListForm("hsas_calrefreshlist", true);
            show.setCustomParam("calTaskId", payrolltaskId);
            show.setCustomParam("addFileHisIds", progressInfo.getAddIds());
            show.setCustomParam("updateFileIds", progressInfo.getUpdateIds());
            show.setCustomParam("delFileIds", progressInfo.getDelIds());
            show.setCustomParam("refreshType", refreshType);
            show.setCustomParam("calTaskName",
                this.getView().getFormShowParameter().getCustomParam("calTaskName"));
            show.setHasRight(true);
            this.getView().getParentView().showForm(show);
            // Pushes the parent's pending form action to the client before this dialog closes.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Boolean isHasTask = (Boolean) this.getView().getFormShowParameter().getCustomParam("isHasTask");
        // A missing isHasTask counts as false.
        boolean hasTask = isHasTask != null && isHasTask;
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
        Object isCancel = this.getView().getPageCache().get("cancel");
        Object isFinish = this.getView().getPageCache().get("isFinish");

        if (isCancel != null) {
            if (SWCStringUtils.isNotEmpty(taskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
            }
        } else {
            // Only a close with no finish flag and no existing task hands the job to the
            // background.
            if (isFinish == null && !hasTask) {
                // 进入后台
                toBackground();
            }
        }
    }

    private void toBackground() {
        String clientJobInfo = (String) this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");

        // The client job info arrives as a JSON string; once parsed, the map supplies the task
        // name and is passed whole as the job's parameters.
        Map<String, Object> jobFormInfo = (Map<String, Object>) SerializationUtils
            .fromJsonString(clientJobInfo, Map.class);
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = SWCAppCache
            .get("cachekey_hsas_calperson_refresh")
            .get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), CalPersonRefreshProgressInfo.class);
        // Clears the show-in-progress flag on the progress record, if any, and stores it back.
        if (progressInfo != null) {
            progressInfo.setShowInProgress(false);
            SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), progressInfo);
        }

        // A new background task is created only when no scheduled task id was passed in and a main
        // view exists; the main and parent page ids tie the task to those pages.
        if (SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))) {
            IFormView mainView = this.getView().getMainView();
            if (mainView != null) {
                HRBackgroundTaskHelper hrBackgroundTaskHelper = HRBackgroundTaskHelper.getInstance();
                String bgTaskId = hrBackgroundTaskHelper.createBaskgroundTask("swc_hsas_getrefreshlist",
                    (String) jobFormInfo.get("taskName"), true, mainView.getPageId(),
                    this.getView().getParentView().getPageId(), jobFormInfo);
                hrBackgroundTaskHelper.showBaskgroundTask(bgTaskId);
            }
        }

    }

}
