/*
 * A single-person salary detail report that swaps in a SalaryRptList control, normalizes the
 * person input, filters the salary file lookup by organization and data rules, and guards Excel
 * export. Each query stores the request trace id in the page cache as the last search flag and
 * clears the cached report data kept under the previous flag. Releasing the page clears the data
 * under the latest flag. Export sets an "isExporting" page-cache flag that blocks both new queries
 * and a second export. Before the flag is set, the export is checked against a system-wide cap on
 * concurrently exporting pages, held in the "hsas" app cache under a distributed lock.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.formplugin.web.control.SalaryRptList;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @description <h1>工资明细(单人)</h1>
 */
@SdkDeprecated
public class SalaryDetailFormRpt extends SalaryRptCiteBaseForm {

    private static Log LOGGER = LogFactory.getLog(SalaryDetailFormRpt.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);//系统默认处理
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is read.
        Object value = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "personfield":
                // 将输入中的空格替换为“;”，并确保以“;”结尾
                if (value != null) {
                    String personFieldStr = (String) value;
                    if (!StringUtils.isEmpty(personFieldStr)) {
                        personFieldStr = personFieldStr.replace(" ", ";");
                        if (!personFieldStr.endsWith(";")) {
                            personFieldStr = personFieldStr + ";";
                        }
                        // The rewritten value is set inside beginInit/endInit and then pushed to
                        // the client with updateView, because it is written from within this
                        // field's own change handler.
                        this.getModel().beginInit();
                        this.getModel().setValue(propertyName, personFieldStr);
                        this.getModel().endInit();
                        this.getView().updateView(propertyName);
                    }
                }
                break;
        }
    }

    /**
     * 使用SalaryRptList替换父类的ReportList
     */
    @Override
    protected ReportList buildCustomerReport() {
        // Builds the replacement list under the same key, "reportlistap". It copies the plugin
        // class name and client rules from the existing list with that key among the root
        // control's direct items, and sends package-data events to the report plugin proxy. If no
        // such item exists, the new list is returned with only its sequence column hidden and its
        // view and key set.
        ReportList reportList = new SalaryRptList();
        reportList.setShowSeq(false);
        reportList.setView(getView());
        reportList.setKey("reportlistap");
        FormRoot rootControl = (FormRoot) this.getView().getRootControl();
        List<Control> items = rootControl.getItems();
        for (Control item : items) {
            if (!"reportlistap".equals(item.getKey())) {
                continue;
            }
            ReportList oldReport = (ReportList) item;
            reportList.setHasSettingRow(false);
            reportList.setReportPluginClassName(oldReport.getReportPluginClassName());
            reportList.setClientRules(oldReport.getClientRules());
            if (reportList != null) {
                ReportViewPluginProxy service = (ReportViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
                reportList.addPackageDataListener(service::firePackageData);
            }
            break;
        }
        return reportList;
    }

    @Override
    protected void addDisplaySet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // Display settings here consist only of the subtotal settings.
        addSubTotalSet(queryParam, displaySetMap);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        super.beforeF7Select(event);
        // The report type's permission entity number drives the organization filter added to the
        // salary file lookup.
        String permEntity = this.getRptTypeVo().getPermEntityNum();
        switch (event.getFieldName()) {
            case "salaryfile.number":
                this.addOrgQFilter(permEntity, event);

                // 数据规则
                List<QFilter> salaryFileFilter = SWCPermissionServiceHelper
                        .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
                // A null result adds no data-rule filter; otherwise each returned filter is added
                // to the lookup.
                if (salaryFileFilter != null) {
                    salaryFileFilter.forEach(obj -> {
                        event.addCustomQFilter(obj);
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Runs after the base class has prepared the query, so every search rotates the
        // cached-data flag.
        updateQueryCache();
    }

    private void updateQueryCache() {

        SWCPageCache pageCache = new SWCPageCache(getView());
        // The previous flag is read before it is overwritten, so the cache cleared below belongs
        // to the earlier search, not the one about to run; on the first search it is null.
        String oldClickFlag = pageCache.get("last_click_search_flag", String.class);

        // The current request's trace id serves as the flag that identifies this search.
        String newClickFlag = RequestContext.get().getTraceId();
        pageCache.put("last_click_search_flag", newClickFlag);
        pageCache.saveChanges();
        LOGGER.info("[rpt]SalaryDetailFormRpt updateQueryCache oldClickFlag {} - newClickFlag {}", oldClickFlag, newClickFlag);

        SalaryRptService.clearCache(getView().getPageId(), oldClickFlag);
    }

    @Override
    protected boolean originalVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam) {

        SWCPageCache pageCache = new SWCPageCache(getView().getPageId());
        String isExporting = pageCache.get("isExporting", String.class);
        // A query is refused while this page's export flag is set; the flag is read by page id.
        if (SWCStringUtils.equals(isExporting, "1")) {
            getView().showErrorNotification(ResManager.loadKDString("正在执行导出操作，请稍后。", "SalaryDetailFormRpt_6", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        return super.originalVerifyQuery(queryParam, showParam);
    }

    /**
     * 执行操作前调用的方法
     *
     * @param args 操作事件参数
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IReportView view = this.getView();

        SWCPageCache pageCache = new SWCPageCache(view);
        // Only the exportexcel operation is handled; all other operations pass through untouched.
        if ("exportexcel".equals(key)) {
            String isExporting = pageCache.get("isExporting", String.class);
            if (!SWCStringUtils.equals(isExporting, "1")) {

                // 这里需要校验导出数量限制
                boolean checkResult = checkRptExportLimit(args);
                // A failed limit check has already cancelled the operation and shown a message, so
                // nothing more is done here.
                if (!checkResult) {
                    return;
                }

                // The flag is saved before the list is inspected, so any query or second export on
                // this page is refused from this point.
                pageCache.put("isExporting", "1");
                pageCache.saveChanges();
                try {
                    ReportList list = (ReportList) this.getControl("reportlistap");
                    if (list == null) {
                        return;
                    }
                    // If the list has a row at index 1, the flag stays set and the export
                    // proceeds. With no such row the flag is cleared at once. A missing list
                    // control returns with the flag still set.
                    DynamicObject rowData = list.getReportModel().getRowData(1);
                    if (rowData != null) {
                        return;
                    } else {
                        pageCache.remove("isExporting");
                        pageCache.saveChanges();
                    }
                } catch (Exception e) {
                    LOGGER.info("[rpt]SalaryDetailQueryRpt beforeDoOperation exportexcel error:", e);
                    pageCache.remove("isExporting");
                    pageCache.saveChanges();
                    throw e;
                }
            } else {
                view.showErrorNotification(ResManager.loadKDString("正在执行导出操作，请稍后。", "SalaryDetailFormRpt_6", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns true when the export may proceed. Otherwise it cancels the operation, shows a busy
     * message and returns false. The cap and the timeout come from system parameters, and a
     * missing cap defaults to -1.
     */
    private boolean checkRptExportLimit(BeforeDoOperationEventArgs args) {
        String cacheKey = "salaryDetailRptExportPageIds";
        String limitParamKey = "SALARYDETAIL_RPT_EXPORT_LIMIT";
        String timeOutMinutesKey = "SALARYDETAIL_RPT_EXPORT_LIMIT_TIMEOUT_MIN";
        // 从系统参数取
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(limitParamKey);
        customParam.getSearchKeySet().add(timeOutMinutesKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String limitStr = MapUtils.getString(systemParam, limitParamKey, "-1");
        // A negative cap, including the default, turns the check off, and then no page is
        // recorded.
        Integer limit = Integer.parseInt(limitStr);

        // 如果等于负数，代表不限制
        if (limit < 0) {
            return true;
        }

        // 加锁
        String lockKey = "salaryDetailRptExportLimit";
        try (DLock dLock = DLock.create(lockKey)) {
            // Waits up to 5000 ms for the lock. The map is read, changed and written back only
            // while the lock is held, so two pages cannot both take the last free slot.
            if (dLock.tryLock(5000L)) {

                // 正在导出的页面及其开始导出时间
                Map<String, Long> pageMap = (Map<String, Long>) SWCAppCache.get("hsas").get(cacheKey, Map.class);

                if (pageMap == null) {
                    pageMap = new HashMap<>(16);
                }

                // 达到限制时去掉已关闭或不在导出中的页面
                if (pageMap.size() >= limit) {
                    // Cleanup runs only when the map is at capacity. Example with a cap of 2 and
                    // pages A and B recorded: if A's export flag is cleared or gone with its page,
                    // A is dropped, and a size of 1 is below the cap. Pages of other sessions are
                    // not in the current one, so only the flag, read by page id, decides.
                    List<String> removeKeys = new ArrayList<>(10);
                    for (String pageId : pageMap.keySet()) {
                        String isExporting = new SWCPageCache(pageId).get("isExporting", String.class);
                        if (!SWCStringUtils.equals(isExporting, "1")) {
                            removeKeys.add(pageId);
                        }
                    }

                    for (String removeKey : removeKeys) {
                        pageMap.remove(removeKey);
                    }
                }

                // 仍达到限制时去掉超时的计数
                if (pageMap.size() >= limit) {

                    List<String> removeKeys = new ArrayList<>(10);
                    String timeOutMinStr = MapUtils.getString(systemParam, timeOutMinutesKey, "-1");
                    // A missing or negative timeout falls back to 30 minutes, which is 1,800,000
                    // ms in the comparison below.
                    Integer timeOutMin = Integer.parseInt(timeOutMinStr);

                    if (timeOutMin < 0) {
                        timeOutMin = 30;
                    }

                    for (Map.Entry<String, Long> pageDateEntry : pageMap.entrySet()) {
                        // An entry older than the timeout, measured in milliseconds from its
                        // recorded start time, is dropped even if that page still shows the export
                        // flag.
                        if (new Date().getTime() - pageDateEntry.getValue() > 1000 * 60 * timeOutMin) {
                            removeKeys.add(pageDateEntry.getKey());
                        }
                    }
                    for (String removeKey : removeKeys) {
                        pageMap.remove(removeKey);
                    }
                }

                // 清理后依然达到限制，取消本次请求
                if (pageMap.size() >= limit) {
                    LOGGER.error("salarydetail limit fail");
                    getView().showErrorNotification(ResManager.loadKDString("系统繁忙，请稍后重试。", "SalaryDetailFormRpt_7", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return false;
                }

                // 记录当前页面的导出时间
                pageMap.put(getView().getPageId(), new Date().getTime());
                // The current page is recorded with its start time, and the whole map is written
                // back to the app cache while the lock is still held.
                SWCAppCache.get("hsas").put(cacheKey, pageMap);
                return true;
            } else {
                // Failing to get the lock within the wait is handled the same way as a full cap.
                LOGGER.error("salarydetail limit trylock fail");
                getView().showErrorNotification(ResManager.loadKDString("系统繁忙，请稍后重试。", "SalaryDetailFormRpt_7", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
    }

    public void pageRelease(EventObject e) {
        // On page release, the cached report data under the last search flag is cleared, matching
        // what updateQueryCache does for the previous flag.
        SalaryRptService.clearCache(getView().getPageId(), new SWCPageCache(this.getView()).get("last_click_search_flag", String.class));
    }
}
