/*
 * Extends the report list so a salary report that loads in background batches is read and exported
 * only against the correct batch count. Before every page fetch and before export, it reads the
 * last search flag from the page cache and uses it to find that search's "all loaded" flag and
 * total batch count. When everything is loaded and the stored task result reports a different
 * batch count, the count is overwritten and the task result is written back to the report cache.
 * Export first waits for loading to finish, and always clears the exporting marker afterwards.
 */
package kd.swc.hsas.formplugin.web.control;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportBatchLoadInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections4.MapUtils;

public class SalaryRptList extends ReportList {

    protected static final Log logger = LogFactory.getLog(SalaryRptList.class);

    /**
     * Syncs the batch count before the parent reads rows, so paging sees every batch of a fully
     * loaded search.
     */
    @Override
    public void getVirtualData(int startIndex, int length) {
        IFormView view = this.getView();
        updateReportResultCache(view);
        super.getVirtualData(startIndex, length);
    }

    /**
     * Returns the parent's export URL, which is produced in the finally block even if waiting or
     * syncing throws; an empty string is returned only if that call itself fails.
     */
    @Override
    public String exportExcel() {
        String pageId = view.getPageId();
        SWCPageCache pageCache = new SWCPageCache(pageId);
        String url = "";
        try {
            // Without a recorded search there are no batch keys to check, so the export runs on
            // whatever the report cache already holds.
            String clickFlag = pageCache.get("last_click_search_flag", String.class);
            if (StringUtils.isNotEmpty(clickFlag)) {
                String isLoadAllCacheKey = SalaryRptService.getLoadAllCacheKey(clickFlag);
                Boolean isLoadAll = pageCache.get(isLoadAllCacheKey, Boolean.class);
                IReportCache reportCache = ReportCacheManager.getInstance().getCache();
                AbstractReportListModel listModel = (AbstractReportListModel) getReportModel();
                ReportByBatchTaskResult reportTaskResult = (ReportByBatchTaskResult) listModel.getReportTaskResult();
                Integer waitTime = pageCache.get("export_excel_wait_time", Integer.class);
                // A missing or zero setting falls back to 300 one-second polls.
                if (waitTime == null || waitTime == 0) {
                    waitTime = 300;
                }
                int count = 0;
                // Polls until the "all loaded" flag is true and a task result exists. With
                // waitTime 300 the check runs for count 0 to 300 and breaks at 301, so it sleeps
                // about 301 seconds before giving up.
                while (true) {
                    if (null != isLoadAll && isLoadAll && reportTaskResult != null) {
                        break;
                    }
                    if (count > waitTime) {
                        logger.info("[rpt]SalaryRptList exportExcel waitTime out...");
                        // On timeout, an "export_wait_time_out" marker is stored in the cached
                        // query parameters for this page, so the export that follows can see the
                        // data may be partial.
                        ReportQueryParam queryParam = getReportCache().getReportQueryParam(pageId);
                        queryParam.getCustomParam().put("export_wait_time_out", "1");
                        getReportCache().setReportQueryParam(pageId, queryParam);
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.info("[rpt]SalaryRptList exportExcel error : {}", e);
                    }
                    // A fresh page cache object is built on each pass so the flag is read again
                    // rather than reused from the earlier read.
                    if (null == isLoadAll || !isLoadAll) {
                        pageCache = new SWCPageCache(pageId);
                        isLoadAll = pageCache.get(isLoadAllCacheKey, Boolean.class);
                    }
                    if (reportTaskResult == null) {
                        reportTaskResult = (ReportByBatchTaskResult) listModel.getReportTaskResult();
                    }
                    count++;
                }
                // Same correction as updateReportResultCache, but it skips a missing total count
                // and so leaves the batch count unchanged.
                if (isLoadAll != null && isLoadAll && reportTaskResult != null) {
                    Integer totalBatch = pageCache.get(SalaryRptService.getTotalBatchCacheKey(clickFlag), Integer.class);
                    ReportBatchLoadInfo batchLoadInfo = reportTaskResult.getBatchLoadInfo();
                    if (totalBatch != null && batchLoadInfo.getBatchCount() != totalBatch) {
                        logger.info("[rpt]SalaryRptList exportExcel totalBatch=", totalBatch);
                        batchLoadInfo.setBatchCount(totalBatch);
                        reportCache.setReportTaskResult(pageId, "reportlistap", reportTaskResult);
                    }
                }
            } else {
                logger.info("[rpt]SalaryRptList exportExcel clickFlag is null...");
            }
        } catch (Exception e) {
            logger.error("[rpt]SalaryRptList exportExcel error:", e);
        } finally {
            try {
                url = super.exportExcel();
            } finally {
                // Runs even if the export fails, so the timeout marker never carries over to the
                // next export on this page.
                ReportQueryParam queryParam = getReportCache().getReportQueryParam(pageId);
                if (queryParam != null && queryParam.getCustomParam().containsKey("export_wait_time_out")) {
                    queryParam.getCustomParam().remove("export_wait_time_out");
                    getReportCache().setReportQueryParam(pageId, queryParam);
                }
                // Also runs in every case, so the page is never left marked as exporting.
                clearImportingCache(pageCache);
            }
        }
        return url;
    }

    /**
     * 取消报表正在导出的标识，更新导出数量策略数据
     */
    private void clearImportingCache(SWCPageCache pageCache) {
        // Only a null cache is skipped; the limit bookkeeping then stays untouched.
        if (pageCache == null) {
            logger.info("[rpt]SalaryRptList  clearImportingCache pageCache is null...");
            return;
        }
        pageCache.put("isExporting", "0");
        pageCache.saveChanges();
        String limitParamKey = "SALARYDETAIL_RPT_EXPORT_LIMIT";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(limitParamKey);
        Map<String, String> paramMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // A missing parameter becomes "-1", which turns the limit off; a non-numeric value makes
        // parseInt throw.
        String limitStr = MapUtils.getString(paramMap, limitParamKey, "-1");
        Integer limit = Integer.parseInt(limitStr);
        // The app-wide map of exporting page IDs is only kept when a positive limit is set, so
        // only then is this page removed from it.
        if (limit >  0) {
        	String lockKey = "salaryDetailRptExportLimit";
        	// The lock is shared across nodes and serialises the read-modify-write of the shared
        	// map. If it is not acquired within 1000 ms, the page ID stays in the map and only an
        	// error is logged.
        	try(DLock lock = DLock.create(lockKey);){
        		if (lock.tryLock(1000)) {
        			Map<String, Long> pageMap = (Map<String, Long>) SWCAppCache.get("hsas").get("salaryDetailRptExportPageIds", Map.class);
        			if (pageMap != null) {
        				pageMap.remove(getView().getPageId());
        				SWCAppCache.get("hsas").put("salaryDetailRptExportPageIds", pageMap);
        			}
        		} else {
        			logger.error("salarydetail limit release trylock fail");
        		}
        	}
        }
    }

    /**
     * 当前值与目标值不一致时，用目标值修改当前值，并更新报表数据缓存
     */
    public void updateReportResultCache(IFormView view) {
        // The cache key is built from the page ID, so each open report page has its own flags.
        String pageId = view.getPageId();
        SWCPageCache pageCache = new SWCPageCache(pageId);
        String clickFlag = pageCache.get("last_click_search_flag", String.class);
        logger.info("[rpt]SalaryRptList updateReportResultCache clickFlag {}...", clickFlag);
        if (StringUtils.isEmpty(clickFlag)) {
            return;
        }
        String isLoadAllCacheKey = SalaryRptService.getLoadAllCacheKey(clickFlag);
        Boolean isLoadAll = pageCache.get(isLoadAllCacheKey, Boolean.class);
        // While batches are still loading the count is left alone, because the final total is not
        // yet known.
        if (null != isLoadAll && isLoadAll) {
            IReportCache reportCache = ReportCacheManager.getInstance().getCache();
            AbstractReportListModel listModel = (AbstractReportListModel) getReportModel();
            ReportByBatchTaskResult reportTaskResult = (ReportByBatchTaskResult) listModel.getReportTaskResult();
            // No task result means nothing has been cached for this list yet, so there is nothing
            // to correct.
            if (reportTaskResult == null) {
                return;
            }
            Integer totalBatch = pageCache.get(SalaryRptService.getTotalBatchCacheKey(clickFlag), Integer.class);
            ReportBatchLoadInfo batchLoadInfo = reportTaskResult.getBatchLoadInfo();
            // For example, a stored count of 3 with a cached total of 5 becomes 5, and the task
            // result is saved under the "reportlistap" control key.
            if (totalBatch != null && batchLoadInfo.getBatchCount() != totalBatch) {
                logger.info("[rpt]SalaryRptList updateReportResultCache totalBatch=", totalBatch);
                batchLoadInfo.setBatchCount(totalBatch);
                reportCache.setReportTaskResult(pageId, "reportlistap", reportTaskResult);
            }
        }
    }
}
