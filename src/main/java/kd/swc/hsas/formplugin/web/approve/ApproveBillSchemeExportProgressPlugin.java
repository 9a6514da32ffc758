/*
 * Runs an export of several report pages in the background while a progress bar is shown, then
 * hands the collected download links back to the opening form. afterBindData starts the bar and
 * launches a one-off pool task that builds a pageId-to-URL map and stores it as JSON under
 * "downUrl" in the page cache. Each progress tick checks that key; once it is set, the view
 * returns the JSON to its parent, sets "isClose" and closes. beforeClosed reads the same "isClose"
 * flag to tell a close made by the code from a user close, and asks for confirmation only in the
 * user case.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ApproveBillSchemeExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log logger = LogFactory.getLog(ApproveBillSchemeExportProgressPlugin.class);
    /**
     * Key of the progress bar control; onProgress compares against it so events from any other
     * control are ignored.
     */
    private static final String EXPORTPROGRESSBAR = "exportprogressbar";

    @Override
    public void initialize() {
        // Registering here routes the bar's polling events to onProgress; without it the finished
        // export would never be picked up.
        ProgressBar progressBar = this.getControl(EXPORTPROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        ProgressBar progressBar = this.getControl(EXPORTPROGRESSBAR);
        // The bar is started before the task is submitted, so polling is already running when the
        // cache value appears.
        progressBar.start();
        exportData();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // 导出进度条
        if (SWCStringUtils.equals(progressKey, EXPORTPROGRESSBAR)) {
            // The background task writes this key even when it fails, so any non-empty value,
            // including "{}", means the export is over.
            String downUrl = this.getPageCache().get("downUrl");
            if (SWCStringUtils.isNotEmpty(downUrl)) {
                this.getView().hideLoading();
                progressEvent.setProgress(100);
                this.getView().returnDataToParent(downUrl);
                // Set before closing so that beforeClosed lets this close through without the
                // confirm box.
                this.getPageCache().put("isClose", "true");
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // The flag is set either after a finished export or after the give-up prompt is confirmed,
        // and any non-empty value skips the prompt.
        String isClose = this.getPageCache().get("isClose");
        if (SWCStringUtils.isNotEmpty(isClose)) {
            return;
        }
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener callBack =
            new ConfirmCallBackListener("giveUp", this);
        this.getView().showConfirm(ResManager.loadKDString("是否放弃导出？",
            "BankOfferExportProgressPlugin_1", "swc-hsas-formplugin"),
            options, callBack);
        // Cancelling keeps the form open until the user answers; the answer arrives in
        // confirmCallBack under the id "giveUp".
        beforeClosedEvent.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "giveUp":
                // 弹窗选择放弃则关闭
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    // The flag must be set before closing, or close would run beforeClosed again
                    // and show the prompt again.
                    this.getPageCache().put("isClose", "true");
                    this.getView().close();
                }
                break;
            default:
        }
    }

    private void exportData() {
        // Expected to be a JSON array of JSON object strings, each with a pageId and either a url
        // or a referReport. When the parameter is absent nothing is exported and downUrl is never
        // set.
        String exportSchemeString = (String) this.getView().getFormShowParameter().getCustomParam("exportSchemeList");
        if (SWCStringUtils.isEmpty(exportSchemeString)) {
            return;
        }
        List<String> exportSchemeList = JSON.parseObject(exportSchemeString, List.class);
        // The caller's request context is captured here and copied into the pool thread, which
        // would otherwise run without it.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("DOWNAPPROVEOVERREPORT_POOL_ASYNC", () -> {
            Map<String, String> urlMap = new HashMap<>(16);
            try {
                RequestContext.copyAndSet(ctx);
                for (String reportParamString : exportSchemeList) {
                    if (SWCStringUtils.isEmpty(reportParamString)) {
                        continue;
                    }
                    JSONObject reportParam = JSON.parseObject(reportParamString);
                    String reportPageId = reportParam.getString("pageId");
                    String reportParamUrl = reportParam.getString("url");
                    // An entry that already carries a url is used as it is; otherwise the report
                    // is exported from the open page with that pageId.
                    if (SWCStringUtils.isNotEmpty(reportParamUrl)) {
                        urlMap.put(reportPageId, reportParamUrl);
                    } else {
                        IFormView view = this.getView().getView(reportPageId);
                        if (null == view) {
                            continue;
                        }
                        String referReport = reportParam.getString("referReport");
                        // Only referReport values "1" and "2" are exported; other entries are
                        // skipped and get no map entry.
                        if (!"1".equals(referReport) && !"2".equals(referReport)) {
                            continue;
                        }
                        ReportList reportList = (ReportList) view.getControl("reportlistap");
                        if (null != reportList) {
                            // Waits for the report model to have a task result before exportExcel
                            // is called.
                            getReportTaskResult(reportList);
                            String url = reportList.exportExcel();
                            // Renames the parameter in the returned link, so "...?attachId=5"
                            // becomes "...?noattachId=5".
                            if (url.contains("attachId=")) {
                                url = url.replace("attachId=", "noattachId=");
                            }
                            urlMap.put(reportPageId, url);
                        }
                    }
                }
                this.getPageCache().put("downUrl", JSON.toJSONString(urlMap));
            } catch (Exception exception) {
                logger.error("down error:", exception);
                // The partial map is still published, so the bar finishes and the form closes with
                // whatever links were built.
                this.getPageCache().put("downUrl", JSON.toJSONString(urlMap));
            }
        });
    }

    private void getReportTaskResult(ReportList reportList) {
        // Polls up to 10 times with a 3 s sleep after each null result, about 30 s at most; after
        // that the caller goes on even without a result.
        int maxAttempts = 10;
        int attemptCount = 0;
        boolean success = false;
        while (!success && attemptCount < maxAttempts) {
            try {
                AbstractReportListModel model = (AbstractReportListModel) reportList.getReportModel();
                ReportTaskResult result = model.getReportTaskResult();
                if (result == null) {
                    attemptCount++;
                    Thread.sleep(3000);
                } else {
                    success = true;
                }
            } catch (Exception e) {
                // An exception also increases attemptCount, so it counts toward the limit.
                attemptCount++;
                logger.info("getReportTaskResult error :{}", e.getMessage());
            }
        }
        logger.info("attemptCount is {}", attemptCount);
    }
}
