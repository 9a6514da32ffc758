/*
 * Shows a wait dialog whose progress bar polls application caches filled during a calculation
 * check, keyed by the cacheUUID show parameter and the current user's id. initialize makes the
 * plugin the bar's listener and afterBindData starts the bar. Each onProgress tick then calls
 * queryAndSetProgressDetails, which reads finish counters, an error message and a
 * certificate-failure flag and derives the percentage. When the check finishes, reports an error
 * or fails the certificate check, the dialog returns cacheUUID and isOneCalTaskForTax to its
 * parent and closes, and pageRelease removes the entries it read.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalCheckWaitPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log log = LogFactory.getLog(CalCheckWaitPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Registering here, before afterBindData starts the bar, is what routes the bar's ticks to
        // onProgress.
        ProgressBar process = this.getControl("waitprogress");
        process.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        int progress = evt.getProgress();
        log.info("onProgress:{}", progress);
        // A tick of exactly 100 sends the result to the parent and closes;
        // queryAndSetProgressDetails builds the same payload, so the keys the parent reads must
        // stay the same in both places.
        if (100 == progress) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String cacheUUID = formShowParameter.getCustomParam("cacheUUID").toString();
            Boolean isOneCalTaskForTax = (Boolean) formShowParameter.getCustomParam("isOneCalTaskForTax");
            Map<String, Object> backData = new HashMap<String, Object>(3);
            backData.put("cacheUUID", cacheUUID);
            backData.put("isOneCalTaskForTax", isOneCalTaskForTax);
            this.getView().returnDataToParent(backData);
            this.getView().close();
            return;
        }

        // Only ticks from the waitprogress bar drive the cache polling.
        if (StringUtils.equals(key, "waitprogress")) {
            queryAndSetProgressDetails(evt);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar process = this.getControl("waitprogress");
        process.start();
        process.setPercent(0);
    }

    @Override
    public void pageRelease(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String cacheUUID = formShowParameter.getCustomParam("cacheUUID").toString();
        // The error message lives in a cache named per cacheUUID, while the counters live in one
        // cache per user with cacheUUID in each key, so each must be cleaned on its own.
        ISWCAppCache errCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        errCache.remove("cal_param");

        // 清除缓存
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        String finishCacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", cacheUUID);
        String finishCheckCertCacheKey = String.format(Locale.ROOT, "finish_check_cert_%s", cacheUUID);
        String checkCertFailKey = String.format(Locale.ROOT, "check_cert_fail_%s", cacheUUID);
        cache.remove(finishCacheKey);
        cache.remove(finishCheckCertCacheKey);
        cache.remove(checkCertFailKey);
    }

    private void queryAndSetProgressDetails(ProgressEvent evt) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String cacheUUID = formShowParameter.getCustomParam("cacheUUID").toString();
        Boolean isOneCalTaskForTax = (Boolean) formShowParameter.getCustomParam("isOneCalTaskForTax");
        Integer personCount = (Integer) formShowParameter.getCustomParam("personCount");
        Map<String, Object> backData = new HashMap<String, Object>(3);
        backData.put("cacheUUID", cacheUUID);
        backData.put("isOneCalTaskForTax", isOneCalTaskForTax);

        // These cache names and key formats must match those in pageRelease, or entries are read
        // from one place and removed from another.
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        String finishCacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", cacheUUID);
        String finishCheckCertCacheKey = String.format(Locale.ROOT, "finish_check_cert_%s", cacheUUID);
        String checkCertFailKey = String.format(Locale.ROOT, "check_cert_fail_%s", cacheUUID);
        // 页面或父页面已不存在时清理进度缓存
        if (getView() == null || getView().getParentView() == null) {
            cache.remove(finishCacheKey);
            cache.remove(finishCheckCertCacheKey);
            return;
        }
        ISWCAppCache errMsgCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) calParamCache.get("cal_param", List.class);
        String errMsg = errMsgCache.get("cal_param", String.class);
        // An error message together with an empty or absent parameter list ends the wait at once
        // and sends the message back under errMap, with the key errMsg.
        if (SWCStringUtils.isNotEmpty(errMsg) && SWCListUtils.isEmpty(paramList)) {
            Map<String, String> errMsgMap = new HashMap<>(1);
            errMsgMap.put("errMsg", errMsg);
            backData.put("errMap", errMsgMap);
            evt.setProgress(100);
            this.getView().returnDataToParent(backData);
            this.getView().close();
            return;
        }
        String str = cache.get(checkCertFailKey, String.class);
        // 证书校验失败时直接结束
        if ("1".equals(str)) {
            evt.setProgress(100);

            this.getView().returnDataToParent(backData);
            this.getView().close();
            return;
        }
        Integer finishCheckCertCount = cache.get(finishCheckCertCacheKey, Integer.class);
        Integer finishCount = cache.get(finishCacheKey, Integer.class);
        // Missing counters count as zero, so progress stays at 0 until a counter is written.
        if (finishCount == null) {
            finishCount = 0;
        }
        if (finishCheckCertCount == null) {
            finishCheckCertCount = 0;
        }
        // Each person weighs 10 for the finish counter and 90 for the certificate counter, with
        // integer division: personCount 4, finishCount 4 and finishCheckCertCount 2 give (40 +
        // 180) / 4 = 55, and both counters at 4 give 400 / 4 = 100.
        int progress = (finishCount * 10 + finishCheckCertCount * 90) / personCount;
        evt.setProgress(progress);
        // Any value of 100 or more ends the wait and returns the payload.
        if (progress >= 100) {
            this.getView().returnDataToParent(backData);
            this.getView().close();
        }
    }

}
