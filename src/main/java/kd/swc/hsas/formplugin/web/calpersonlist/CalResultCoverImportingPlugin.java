/*
 * Drives a progress dialog for importing calculation-result cover data into a payroll task's
 * person list. Each progress-bar tick calls onProgress, which uses updateProgressAndRetLabel to
 * read the success, fail and total counts from a cache keyed by traceId and coverType. It then
 * refreshes the labels and panels and hands the percentage back to the bar. When the counts add
 * up, it writes "finished" to the page cache, and beforeClosed reads that flag to decide whether
 * to open the background task. Closing or releasing the page releases the import operation on the
 * payroll task. The caller must pass the custom params taskId, coverType, traceId and total.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算名单-核算结果覆盖导入进度界面
 */
public class CalResultCoverImportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    // 日志对象
    private static Log log = LogFactory.getLog(CalResultCoverImportingPlugin.class);

    private static final String KEY_BTN_ERRORDETAIL = "errordetail";

    private static final String KEY_BTN_VIEWLOG = "viewlog";

    // 成功数量
    private static final String LABEL_SUCCESSCOUNT = "success";

    // 总数量
    private static final String LABEL_TOTALCOUNT = "total";

    // 失败数量
    private static final String LABEL_FAILCOUNT = "fail";

    // 导入进度
    private static final String LABEL_PROCESS = "process";

    // 导入进度说明标题
    private static final String LABEL_TITLE = "title";

    // 后台任务按钮
    private static final String KEY_BTN_BG = "btn_bg";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // 注册监听
        this.addClickListeners(new String[] { KEY_BTN_ERRORDETAIL, KEY_BTN_VIEWLOG, KEY_BTN_BG });

        // 进度条注册监听事件
        ProgressBar calCheckWaitProcess = this.getControl("progressbarap");
        // Registering the listener is what makes the bar call onProgress on each tick; without it
        // the labels never refresh.
        calCheckWaitProcess.addProgressListener(this);
    }

    /**
     * 进度
     *
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        int progress = progressEvent.getProgress();
        log.info("onProgress:{}", Integer.valueOf(progress));
        // A report of 100 reapplies the result panels and stops the bar, so the cache is no longer polled.
        if (100 == progress) {
            // 全部导入完成，停止进度条
            this.getView().setVisible(false, "logid", "flexpanelap", "flexpanelap2", KEY_BTN_ERRORDETAIL,
                KEY_BTN_BG);
            updateProgressAndRetLabel(this.getView());
            bar.stop();
        } else {
            // 更新当前进度数字
            IFormView view = this.getView();
            // The computed percentage replaces the tick's value and is set back on the event, so
            // the bar shows the real import progress.
            progress = updateProgressAndRetLabel(view);
            progressEvent.setProgress(progress);
        }
    }

    /**
     * 启动
     *
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        ProgressBar importProgress = this.getControl("progressbarap");
        // Starting the bar here, after data binding, begins the polling that onProgress serves.
        importProgress.start();

        // 在父页面缓存中标识已调用导入操作
        this.getView().getParentView().getPageCache().put("invokeOperation", "true");
        // Result panels, the error-detail button and btn_know stay hidden until
        // updateProgressAndRetLabel sees the import end.
        this.getView().setVisible(false, "flexpanelap", "flexpanelap2", KEY_BTN_ERRORDETAIL, "btn_know");
        // 设置初始的提示信息
        IFormView view = this.getView();
        Label total = (Label) view.getControl(LABEL_TOTALCOUNT);
        Label title = (Label) view.getControl(LABEL_TITLE);
        title.setText(ResManager.loadKDString("导入进度", "CalResultCoverImportingPlugin_7", "swc-hsas-formplugin", new Object[0]));
        FormShowParameter params = this.getView().getFormShowParameter();
        // The caller must pass "total" as an Integer; unboxing fails if it is absent.
        int totalCnt = ((Integer) params.getCustomParam("total")).intValue();
        total.setText(totalCnt + "");
    }

    /**
     * Checks the import permission before every button click, so a user without it can neither
     * download errors nor jump to the background task.
     */
    @Override
    public void click(EventObject evt) {
        boolean hasPerm =
            SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae");
        if (!hasPerm) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无“核算名单”的“导入”权限，请联系管理员。", "HSASCalTableImportLogPlugin_1",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String controlKey = ((Control) evt.getSource()).getKey();
        Long taskId = getTaskId();
        if (KEY_BTN_ERRORDETAIL.equals(controlKey)) {
            // 下载错误文件
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
            String coverType = this.getCoverType();
            String traceId = this.getTraceId();
            String cacheKey = null;
            // coverType "2" picks the sum file key and any other value picks the proration key;
            // for example, traceId "abc" with coverType "2" reads importErrorFilePath_sum_abc.
            if (SWCStringUtils.equals("2", coverType)) {
                cacheKey = String.format(Locale.ROOT, "importErrorFilePath_sum_%s", traceId);
            } else {
                cacheKey = String.format(Locale.ROOT, "importErrorFilePath_proration_%s", traceId);
            }
            String errFilePath = appCache.get(cacheKey, String.class);
            // A blank path means the error file has not been written yet, so the user is told to
            // retry instead of being given a failed download.
            if (StringUtils.isNotBlank(errFilePath)) {
                this.getView().download(errFilePath);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("生成失败详情文件中，请稍后再试。若长时间无响应，请联系管理员。",
                    "CalResultCoverImportingPlugin_4", "swc-hsas-formplugin", new Object[0]));
            }
        } else if (KEY_BTN_BG.equals(controlKey)) {
            // 跳转后台任务列表
            String traceId = this.getTraceId();
            ISWCAppCache bgAppCache =
                SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", traceId));
            String bgTaskId = bgAppCache.get("bgTaskId", String.class);
            // The background task opens only when its id has been cached; either way the counts
            // are refreshed and the dialog closes.
            if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            }
            updateProgressAndRetLabel(getView());
            // Closing fires beforeClosed, which releases the import operation on the payroll task.
            this.getView().close();
        }
    }

    /**
     * Runs when the dialog closes and opens the background task if the import is still running.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 任务未结束，关闭时展示后台任务界面
        String finished = this.getView().getPageCache().get("finished");
        Long taskId = getTaskId();
        // "finished" is "1" only after updateProgressAndRetLabel saw success plus fail reach the
        // total; otherwise the import is still going.
        if (!SWCStringUtils.equals("1", finished)) {
            ISWCAppCache bgAppCache =
                SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", getTraceId()));
            String bgTaskId = bgAppCache.get("bgTaskId", String.class);
            if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            }
        }
        // The release runs whether or not the import finished, and pageRelease issues the same
        // call, so either hook frees the operation.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
            CalPersonOperationEnum.OP_IMPORT.getOperationKey());
    }

    /**
     * Releases the same import operation as beforeClosed, covering page release without a normal
     * close.
     */
    @Override
    public void pageRelease(EventObject e) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
            CalPersonOperationEnum.OP_IMPORT.getOperationKey());
    }

    /**
     * 更新导入进度的数量、标题和按钮显示，返回当前进度百分比
     *
     * @param view 视图
     */
    private int updateProgressAndRetLabel(IFormView view) {
        Label success = (Label) view.getControl(LABEL_SUCCESSCOUNT);
        Label total = (Label) view.getControl(LABEL_TOTALCOUNT);
        Label fail = (Label) view.getControl(LABEL_FAILCOUNT);
        Label process = (Label) view.getControl(LABEL_PROCESS);
        Label title = (Label) view.getControl(LABEL_TITLE);

        getTaskId();
        String traceId = getTraceId();
        String cacheKey = null;

        // coverType "2" reads the resultcoverimport_ progress entry and any other value reads
        // prorationcoverimport_. The pattern is passed unformatted together with traceId.
        if (SWCStringUtils.equals("2", getCoverType())) {
            cacheKey = "resultcoverimport_%s";
        } else {
            cacheKey = "prorationcoverimport_%s";
        }

        // 获取缓存中，该导入任务对应的进度
        Map<String, Integer> progressMap = CalResultCoverHelper.getImportProgressMap(traceId, cacheKey);
        log.info("progressMap:{}", progressMap.toString());
        // All three counts are unboxed below, so the helper's map must contain totalcount,
        // successcount and failcount.
        Integer totalCnt = progressMap.get("totalcount");
        Integer successCnt = progressMap.get("successcount");
        Integer failCnt = progressMap.get("failcount");
        // 设置数量label
        success.setText(successCnt + "");
        total.setText(totalCnt + "");
        fail.setText(failCnt + "");
        int percentage;
        // 已结束
        if (totalCnt.intValue() == successCnt.intValue() + failCnt.intValue()) {
            if (failCnt.intValue() > 0) {
                // 失败或部分成功
                if (totalCnt.equals(failCnt)) {
                    // 全部失败，展示失败详情按钮
                    view.setVisible(false, new String[] {"flexpanelap", "flexpanelap3", KEY_BTN_BG});
                    view.setVisible(true, new String[] {"flexpanelap2", KEY_BTN_ERRORDETAIL});
                } else {
                    // 部分失败，展示失败详情按钮
                    view.setVisible(false, new String[] {"flexpanelap2", "flexpanelap3", KEY_BTN_BG});
                    view.setVisible(true, new String[] {"flexpanelap", KEY_BTN_ERRORDETAIL});
                }
            } else {
                // 全部成功，不展示失败详情按钮
                view.setVisible(true, new String[] {"flexpanelap"});
                view.setVisible(false, new String[] {"flexpanelap2", "flexpanelap3", KEY_BTN_BG, KEY_BTN_ERRORDETAIL});
            }
            percentage = 100;
            view.setVisible(true, new String[] {"btn_know"});
            title.setText(ResManager.loadKDString("导入结果", "CalResultCoverImportingPlugin_8",
                "swc-hsas-formplugin", new Object[0]));
            // beforeClosed reads this flag to skip opening the background task after a finished
            // import.
            view.getPageCache().put("finished", "1");
        } else {
            title.setText(ResManager.loadKDString("导入进度", "CalResultCoverImportingPlugin_7",
                "swc-hsas-formplugin", new Object[0]));
            view.setVisible(false, new String[] {"btn_know"});

            // Rounding mode 1 is ROUND_DOWN, so 3 of 7 done gives 0.428…, which becomes 0.42 and
            // then 42. A total of 0 with no counts takes the finished branch, so this division
            // never sees zero.
            percentage = new BigDecimal(String.valueOf(successCnt.intValue() + failCnt.intValue()))
                .divide(new BigDecimal(String.valueOf(totalCnt)), 2, 1).multiply(new BigDecimal("100")).intValue();
        }
        process.setText(percentage + "");
        // 更新浮动进度显示
        CalResultCoverHelper.updateImportFloatingProcess(percentage, traceId);
        return percentage;
    }

    /**
     * Reads the taskId custom param, which must be a Long.
     */
    private Long getTaskId() {
        FormShowParameter params = this.getView().getFormShowParameter();
        Long taskId = (Long) params.getCustomParam("taskId");
        return taskId;
    }

    /**
     * Reads the coverType custom param, which selects between the sum and proration cache keys.
     */
    private String getCoverType() {
        FormShowParameter params = this.getView().getFormShowParameter();
        String coverType = (String) params.getCustomParam("coverType");
        return coverType;
    }

    /**
     * Reads the traceId custom param, which names the progress, error-file and background-task
     * cache entries.
     */
    private String getTraceId() {
        FormShowParameter params = this.getView().getFormShowParameter();
        return (String) params.getCustomParam("traceId");
    }
}
