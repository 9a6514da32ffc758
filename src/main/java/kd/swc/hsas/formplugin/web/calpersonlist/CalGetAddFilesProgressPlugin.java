/*
 * Drives a progress dialog that polls a shared app cache for the progress of collecting persons
 * who can be added to a payroll task, keyed by the payrolltaskdataid custom parameter. After data
 * binding the progress bar starts, and each progress tick rereads the cached progress object to
 * update the percent label, the elapsed time and the bar. At 100 percent the bar stops and the
 * panels switch; when persons were found, the dialog closes itself. Closing then either opens the
 * add-person tree list on the parent view or, if the run is unfinished and no task exists, creates
 * a background task. A cancel click sets a page-cache flag first, so closing skips both.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalGetAddFilesProgressPlugin extends AbstractListPlugin implements ProgresssListener {

    private static final String BTN_CLOSE = "btnclose";

    private static final String BTN_MIN = "btnok";

    /**
     * 进度区间
     */
    private static final String PROGRESS_AP = "progressap";

    /**
     * 生成结果区间
     */
    private static final String FINISH_AP = "finishap";

    /**
     * 后台生成区间
     */
    private static final String ONGET_AP = "ongetap";


    /**
     * 后台生成完成区间
     */
    private static final String AFTERGET_AP = "aftergetap";

    /**
     * Hides the result panels and the close button so a new dialog shows only the progress panel;
     * finishTask reveals them later.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 结果区间是否展示
        this.getView().setVisible(Boolean.FALSE, FINISH_AP, AFTERGET_AP, BTN_CLOSE);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering here makes onProgress run on each tick of this bar once start has started
        // it.
        ProgressBar progress = this.getControl("progressbarap");
        progress.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btncancel", "btnok"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs start once per opening, so a task already at 100 percent is shown as finished at
        // once, without waiting for a tick.
        this.start();
    }

    /**
     * 按钮点击前
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // The flag is stored in beforeClick, ahead of click closing the view, so beforeClosed
        // reads it and neither opens the list nor creates a background task.
        if (SWCStringUtils.equals(clkKey, "btncancel")) {
            this.getView().getPageCache().put("cancel", "true");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        // 后台关闭
        if (SWCStringUtils.equals(itemKey, "btncancel")) {
            ProgressBar progressBar = this.getControl("progressbarap");
            // The bar is stopped before closing so no further onProgress ticks reread the cache.
            progressBar.stop();
            this.getView().close();
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            // Only when a sch_taskid parameter is present is that background task marked
            // COMPLETED.
            if (!SWCObjectUtils.isEmpty(taskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
            }
        }

    }

    private void start() {
        // 进度条
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        // 获取进度缓存数据
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(payrolltaskId),
            CalGetCouldAddPersonProgressInfo.class);
        // With no cached entry the bar keeps running at its initial value, and onProgress keeps
        // polling until the entry appears.
        if (progressInfo != null) {
            // finishTask stops the bar and switches panels; the percent is still set afterwards so
            // the stopped bar shows 100.
            if (progressInfo.getPercent() == 100) {
                finishTask(progressInfo);
                progressBar.setPercent(progressInfo.getPercent());
            } else {
                progressBar.setPercent(progressInfo.getPercent());
            }
            Label taglabel = this.getControl("percent");
            taglabel.setText(ResManager.loadKDString("{0}%", "CalGetAddFilesProgressPlugin_0",
                "swc-hsas-formplugin", progressInfo.getPercent()));
            Label timeLabel = this.getControl("timelabel");
            // The last argument is true only when the cached percent is 100, so the cached end
            // date applies to a finished run.
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(),
                (progressInfo.getPercent() == 100));
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(payrolltaskId),
            CalGetCouldAddPersonProgressInfo.class);
        // Until the cache holds an entry, a tick changes nothing.
        if (progressInfo == null) {
            return;
        }
        // 计算耗时
        Label timeLabel = this.getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(),
            (progressInfo.getPercent() == 100));
        // 进度文本
        Label taglabel = this.getControl("percent");
        taglabel.setText(ResManager.loadKDString("{0}%", "CalGetAddFilesProgressPlugin_0",
            "swc-hsas-formplugin", progressInfo.getPercent()));
        // The cached percent drives the bar directly; for example, a cached 40 moves the bar to
        // 40.
        progressEvent.setProgress(progressInfo.getPercent());
        if (progressInfo.getPercent() == 100) {
            finishTask(progressInfo);
        }
    }

    /**
     * Stops polling and shows the outcome: with no file ids, the finish panel replaces the
     * progress panel and only the close button remains; with file ids, the after-get panel shows
     * the count (25 ids give 获取成功可添加25人) and the dialog closes, which leads beforeClosed to open
     * the add-person list.
     */
    private void finishTask(CalGetCouldAddPersonProgressInfo progressInfo) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        if (SWCListUtils.isEmpty(progressInfo.getFileIds())) {
            this.getView().setVisible(Boolean.TRUE, FINISH_AP, BTN_CLOSE);
            this.getView().setVisible(Boolean.FALSE, PROGRESS_AP, "btncancel", "btnok");
        } else {
            this.getView().setVisible(Boolean.TRUE, BTN_CLOSE, AFTERGET_AP);
            this.getView().setVisible(Boolean.FALSE, "btncancel", "btnok", ONGET_AP, "btnok");
            Label taglabel = this.getControl("taglabel");
            taglabel.setText(ResManager.loadKDString("获取成功可添加{0}人", "CalGetAddFilesProgressPlugin_1",
                    "swc-hsas-formplugin",
                    progressInfo.getFileIds().size()));
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // An empty flag means the close did not come from the cancel button.
        String isCancel = this.getView().getPageCache().get("cancel");
        if (SWCStringUtils.isEmpty(isCancel)) {
            ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
            Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            Boolean isHasTask = (Boolean) this.getView().getFormShowParameter().getCustomParam("isHasTask");
            // A null isHasTask counts as false.
            boolean hasTask = (isHasTask != null && isHasTask) ? true : false;
            CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(payrolltaskId),CalGetCouldAddPersonProgressInfo.class);
            // A finished run that found persons opens the selection list and ends any background
            // task named by sch_taskid; a finished run with no file ids does nothing here.
            if (progressInfo != null && progressInfo.getPercent() == 100 && !SWCListUtils.isEmpty(progressInfo.getFileIds())) {
                showAddPersonPage();
                String taskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
                if (SWCStringUtils.isNotEmpty(taskId)) {
                    HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
                }
            } else if (progressInfo != null && progressInfo.getPercent() < 100 && SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid")) && !hasTask) {
                toBackground();
            }
        }
    }

    /**
     * 跳转树形列表
     */
    private void showAddPersonPage() {
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The list is created for hsas_enableaddpersonf7new but shown with form id
        // hsas_addpersontreelist. It opens modally from the parent view because this dialog is
        // closing, and its close callback goes to CalPersonOperateList with action addcalperson.
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_enableaddpersonf7new", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersontreelist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        // 展示历史版本的人员
        form.setCustomParam("option", "showhisversion");
        form.setCloseCallBack(new CloseCallBack(CalPersonOperateList.class.getName(), "addcalperson"));
        this.getView().getParentView().showForm(form);
        // The showForm was issued on the parent view, so that view's pending actions are sent from
        // here.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 后台运行进度
     */
    private void toBackground() {
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
        Map<String, Object> params = new HashMap<>(16);
        params.put("taskId", payrolltaskId);
        params.put("calTaskName", calTaskName);
        IFormView mainView = this.getView().getMainView();
        // Without a main view, no background task is created and nothing is shown.
        if (mainView != null) {
            HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
            // The task is tied to the main page and the parent page and receives the payroll task
            // id and name as taskId and calTaskName; its title embeds calTaskName.
            String bgTaskId = instance.createBaskgroundTask("swc_hsas_getcanaddperson",
                ResManager.loadKDString("获取可添加核算人员_{0}", "CalGetAddFilesProgressPlugin_2",
                    "swc-hsas-formplugin", calTaskName), true,
                mainView.getPageId(),
                this.getView().getParentView().getPageId(), params);
            instance.showBaskgroundTask(bgTaskId);
        }

    }


}
