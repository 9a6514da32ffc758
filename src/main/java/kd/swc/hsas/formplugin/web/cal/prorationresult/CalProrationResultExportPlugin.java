/*
 * Exports the proration results of one payroll calculation task to Excel files in the background,
 * or its retro results when the page was opened from the retro-result view. When the export
 * operation runs, beforeDoOperation first checks the export permission, then afterDoOperation
 * calls doExport. doExport builds the calperson filter from the list's filter panel, the selected
 * rows and the data rules, counts the matches and stops on zero or on more than 200000. It then
 * creates a background task, submits asynExportProrationResult to a thread pool and opens a modal
 * progress form carrying the same ids. The worker pages through calperson records, writes rows
 * into a streaming workbook, starts a new file whenever the row index passes EXCEL_MAX_COUNT, and
 * reports progress, file URLs and success through an app cache keyed by the export task id.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsas.business.cal.prorationresult.ProrationResultService;
import kd.swc.hsas.business.cal.utils.RetroCalUtils;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 明细结果表导出
 *
 */
public class CalProrationResultExportPlugin extends AbstractListPlugin {

    /**
     * Instance logger shared by the request thread and the pool thread; the worker's entries carry
     * the task id and trace id so both halves of one export can be matched.
     */
    private final Log log = LogFactory.getLog(CalProrationResultExportPlugin.class);

    /**
     * Operation key of the export button; both the permission check before the operation and the
     * export start after it react only to this key.
     */
    private static final String EXPORT = "donothing_export";
    /**
     * Permission item id used with the fixed app id and "hsas_calperson" in two places: the
     * hasPerm check that blocks the operation, and the data-rule query that limits which calperson
     * rows are exported.
     */
    private static final String EXPORT_PERMID = "4730fc9f000004ae";
    /**
     * Highest row index one file may hold; once the next row index exceeds it, the current
     * workbook is written out as a numbered file and a fresh one with its own header starts, so
     * data rows run up to index 1000000 inclusive.
     */
    private static final int EXCEL_MAX_COUNT = 1000000;
    /**
     * Sheet of the workbook started at rollover by the proration writer on the worker thread; the
     * caller takes it over so later pages and the final file use the new workbook.
     */
    private final ThreadLocal<SXSSFSheet> rolledSheet = new ThreadLocal<>();

    /**
     * Builds the single calperson filter used for the count and for every page query. It runs on
     * the request thread because it reads the filter container control; the worker only receives
     * the finished QFilter.
     */
    private QFilter getQueryFilters(Long calTaskId, Set<Long> calPersonIdSet, boolean isRetroExport) {
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        // 从界面过滤区域拿到条件过滤参数
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        // Filter values arrive grouped under "schemefilter", "fastfilter" and "customfilter"; a
        // missing group stays an empty list, so each parser call always gets a non-null list.
        Map<String, List<Map<String, List<Object>>>> filterValues = filterContainer.getCachedFilterValues().createMapFilterValues();
        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();
        if(filterValues.get("schemefilter")!=null){
            // The cast through the raw List only retypes the list for the parser; no entries are
            // converted.
            schemeFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("schemefilter");
        }
        if(filterValues.get("fastfilter")!=null){
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
        }
        if(filterValues.get("customfilter")!=null){
            customFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("customfilter");
        }
        // 解析方案条件过滤参数
        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);
        // 解析快速过滤条件参数
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        // 解析自定义过滤条件参数
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);
        // 获取当前薪酬核算任务下的核算名单
        QFilter filter = null;
        // Retro mode takes its whole base condition from RetroCalUtils, so the proration flag and
        // calculation-state exclusions below apply only to the ordinary proration export.
        if(isRetroExport){
            filter = RetroCalUtils.addRetorCondition(calTaskId);
        }else{
            // Proration export: persons of this task flagged as proration whose calculation status
            // is not uncalculated, calculating or preprocessing error.
            filter = new QFilter("caltask.id", "=", calTaskId);
            filter.and(new QFilter("isproration", "=", Boolean.TRUE));
            // 未核算、核算中、预处理异常的人员不能导出
            filter.and("calstatus", "not in", new String[]{ CalStateEnum.UNCAL.getCode(),CalStateEnum.CALING.getCode(),CalStateEnum.PRECAL_ERROR.getCode()});
        }
        // 增加数据权限过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X","hsas_calperson",EXPORT_PERMID);
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter.and(qFilter);
            }
        }else{
            // With no rule list, a condition that never holds is added, so the count becomes zero
            // and doExport stops with the "no data" tip instead of exporting unrestricted rows.
            filter.and(new QFilter("1", "!=", 1));
        }
        // Fast, custom and scheme conditions are ANDed onto the base filter in that order; the
        // reassignment keeps whatever margeFilter returns.
        filter = margeFilter(filter, fFilter);
        filter = margeFilter(filter, cFilter);
        filter = margeFilter(filter, sFilter);
        // Selected rows narrow the export to those calperson ids; with no selection every row
        // matching the filters and rules is exported.
        if(calPersonIdSet.size()>0){
            filter.and("id","in",calPersonIdSet);
        }
        return filter;
    }

    /**
     * ANDs every element of the array onto the accumulated filter and returns the result; a null
     * array leaves the filter unchanged, and a null starting filter is replaced by the first
     * element.
     */
    private QFilter margeFilter(QFilter filter, QFilter[] qfs) {
        if (qfs != null) {
            for (QFilter qFilter : qfs) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The permission check applies only to the export key; other operations pass untouched.
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // 没有核算名单导出权限时取消导出
        if(EXPORT.equals(opKey) && !SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X","hsas_calperson",EXPORT_PERMID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“导出”权限，请联系管理员。", "CalProrationResultExportPlugin_0", "swc-hsas-formplugin", new Object[] {}));
            // Cancelling the operation here keeps the export from going ahead for a user without
            // the export permission, after the error notification is shown.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The export starts only after the export operation has run, i.e. after beforeDoOperation
        // has let it through.
        if (EXPORT.equals(opKey)) {
            this.doExport();
        }
    }

    private void doExport() {
        // Task id, caller page key, retro config id and task name all come from the custom
        // parameters the page was opened with.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String pageFromOperateKey = (String)this.getView().getFormShowParameter().getCustomParam("pageFromOperateKey");
        log.info("doExport begin,calTaskId = {},traceId={},pageFromOperateKey = {}",calTaskId,RequestContext.get().getTraceId(),pageFromOperateKey);
        boolean isRetroExport = false;
        // 获取回溯id
        Long retroCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("retroCfgId");
        // 查询薪资组件回溯配置上的数据
        List<Map<String, String>> retroCfgDataList = RetroCalUtils.getRetroConfigData(retroCfgId,this.getView());
        // Retro mode only when the page was opened by "donothing_viewretroresult"; any other or
        // missing key gives the proration export.
        if(SWCStringUtils.isNotEmpty(pageFromOperateKey) && "donothing_viewretroresult".equals(pageFromOperateKey)){
            isRetroExport = true;
        }
        // A BillList bound to the current list view under the list control key "billlistap" is
        // built only to read the rows the user has selected.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_prorationresult");
        ListView listView = (ListView) getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        // Primary keys of the selected rows; an empty set means the export covers everything the
        // filters and rules allow.
        Set<Long> calPersonIdSet = selectedRows.stream().map(obj->((Long)obj.getPrimaryKeyValue())).collect(Collectors.toSet());
        QFilter filter = getQueryFilters(calTaskId,calPersonIdSet,isRetroExport);
        QFilter[] filterArr = {filter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Counted with the same filter array later given to the worker, so the worker's progress
        // percentages are relative to this count.
        int totalCount = helper.count(filterArr);
        // 没有数据，不需要导出
        if (totalCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可导出。", "CalProrationResultExportPlugin_5", "swc-hsas-formplugin", new Object[] {}));
            return;
        }
        // 最大导出上限20万
        if (totalCount > 200000) {
            this.getView().showTipNotification(ResManager.loadKDString("当前导出数据量为{0}条，已超过最大导出上限20万，请重新选择导出数据。", "CalProrationResultExportPlugin_17", "swc-hsas-formplugin", new Object[] {totalCount}));
            return;
        }
        // This id keys the worker's app cache entry and is passed to the background task and the
        // progress form as downLoadTaskId.
        String exportTaskId = TaskUtil.getExportTaskID();
        Map<String, Object> params = new HashMap<>(16);
        // 新建后台导出任务
        String name = null;
        if(isRetroExport){
            name = ResManager.loadKDString("回溯明细结果导出-%s", "CalProrationResultExportPlugin_7", "swc-hsas-formplugin", new Object[] {});
        }else{
            name = ResManager.loadKDString("分段结果明细导出-%s",  "CalProrationResultExportPlugin_6", "swc-hsas-formplugin", new Object[] {});
        }
        String calTaskName = (String)this.getView().getFormShowParameter().getCustomParam("name");
        // The localized name holds a %s placeholder filled with the task name from the page
        // parameter; a task named T gives "分段结果明细导出-T" in proration mode.
        name = String.format(Locale.ROOT,name,calTaskName);
        // 任务对应的数据
        params.put("downLoadTaskId", exportTaskId);
        params.put("totalCount", totalCount);
        params.put("isRetroExport", isRetroExport);
        // 初始状态
        params.put("status", 0);
        // The background task is created before the worker starts, so its id can be given both to
        // the worker for progress feedback and to the progress form.
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_prorationresult_export", name, true, this.getView().getPageId(), params);
        log.info("calTaskId = {},exportTaskId = {}",calTaskId,exportTaskId);
        // 提交异步线程处理
        RequestContext rct = RequestContext.get();
        // Effectively final copy of the mode flag, needed for capture by the lambda.
        boolean finalIsRetroExport = isRetroExport;
        SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
            RequestContext.copyAndSet(rct);
            log.info("proration or retro result export,calTaskId = {},traceId = {},pageFromOperateKey = {}",calTaskId,rct.getTraceId(),pageFromOperateKey);
            // Everything the worker needs is passed in as finished values: the filter, the count,
            // both task ids and the retro config list.
            asynExportProrationResult(filterArr,totalCount,exportTaskId,calTaskId,bgTaskId, finalIsRetroExport,retroCfgDataList);
        });
        // 显示进度条（任务id）
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_prorationexport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("totalCount", totalCount);
        parameter.setCustomParam("status", 0);
        parameter.setCustomParam("bgTaskId",bgTaskId);
        parameter.setCustomParam("downLoadTaskId",exportTaskId);
        // 如果是回溯分段结果，则显示的标题为回溯明细结果导出
        if(isRetroExport){
            parameter.setCaption(ResManager.loadKDString("回溯明细结果导出", "CalProrationResultExportPlugin_15", "swc-hsas-formplugin", new Object[] {}));
        }
        this.getView().showForm(parameter);
        log.info("doExport end,calTaskId = {}",calTaskId);
    }

    /**
     * 分批查询数据并写入excel文件
     */
    private void asynExportProrationResult(QFilter[] filters, int totalCount, String exportTaskId, Long calTaskId,
                                           String bgTaskId,boolean isRetroExport,List<Map<String, String>> retroCfgDataList) {
        // Runs on the pool thread. Loads the task once with only id, name, calversionno and
        // calrulev.id, which the writers use for file names and result lookups, then hands it to
        // the writer for the chosen mode.
        log.info("asynExportProrationResult start,calTaskId={},isRetroExport={}",calTaskId,isRetroExport);
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String props = "id,name,calversionno,calrulev.id";
        QFilter idFilter = new QFilter("id", "=" ,calTaskId);
        DynamicObject calTaskDy = calTaskHelper.queryOriginalOne(props,new QFilter[]{idFilter});
        // 回溯结果
        if(isRetroExport){
            exportRetroResultData(filters, totalCount, bgTaskId, retroCfgDataList, calTaskDy, exportTaskId);
            // 分段结果
        }else{
            exportProrationResultData(filters, totalCount, bgTaskId, calTaskDy,exportTaskId);
        }
        log.info("asynExportProrationResult end,calTaskId={}",calTaskId);
    }

    /**
     * 回溯明细结果导出
     */
    private void exportRetroResultData(QFilter[] filters, int totalCount, String bgTaskId, List<Map<String, String>> retroCfgDataList, DynamicObject calTaskDy, String exportTaskId) {
        // Writes the retro export. The cache entry starts with issuccess true and flips to false
        // on any exception; on success it ends with the URL list and complete set to the total.
        log.info("exportRetroResultData start");
        Long calTaskId = calTaskDy.getLong("id");
        // Cache key is "prorationresult_export_" plus the export task id; the proration path uses
        // the same key pattern and fields.
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "prorationresult_export_%s", exportTaskId));
        cache.put("totalCount", totalCount);
        cache.put("issuccess", Boolean.TRUE);
        cache.put("bgTaskId",bgTaskId);
        //每页数据量
        int pageSize = 1000;
        // Pages hold 1000 persons, matching the page size in queryRetroDataAndFillSheetContent;
        // 2500 persons give ceil(2.5) = 3 pages of 1000, 1000 and 500.
        int totalPages = (int) Math.ceil(totalCount * 1.0 / pageSize);
        log.info("totalPages = {},totalCount = {}", totalPages, totalCount);
        // 列值映射map{groupKey:{cellIndex:..,scale:..}}
        Map<String, Map<String, Integer>> colInexRelMap = new HashMap<>(16);
        SXSSFWorkbook wb = null;
        try {
            // 1000条写入一次
            wb = new SXSSFWorkbook(1000);
            //创建sheet
            String exportFileName = getExportFileName(calTaskDy, true);
            SXSSFSheet sheet = wb.createSheet();
            //设置窗口大小为-1 则手动控制数据量
            sheet.setRandomAccessWindowSize(-1);
            // The sheet takes the export file name as its name.
            wb.setSheetName(0, exportFileName);
            // 一个sheet分一个文件，一个文件最大100W行
            List<String> fileUrlList = new ArrayList<>(10);
            // 设置默认的头部并写入头部信息
            setColumnWidth(sheet);
            createHeadRow(sheet,wb, retroCfgDataList,colInexRelMap);
            // The retro header occupies rows 0 and 1, so data starts at row 2.
            int rowIndex = 2;
            for (int i = 0; i < totalPages; ) {
                //分段查询数据
                int currentPage = i;
                //查询数据并填充单元格数据
                rowIndex= queryRetroDataAndFillSheetContent(filters, currentPage, calTaskDy,sheet,cache, bgTaskId,rowIndex, fileUrlList, wb, retroCfgDataList,colInexRelMap);
                // 跳转下一页
                i++;
            }
            String fileName = null;
            // If files were already written at rollover, the last one gets the next suffix: two
            // rollover files _1 and _2 make this one _3. Without rollover the base name is used
            // with no suffix.
            if (fileUrlList.size() > 0) {
                int size = fileUrlList.size() + 1;
                fileName = exportFileName + "_" + size;
            } else {
                fileName = exportFileName;
            }
            // The file URL is appended last, so the cached list holds every file in the order
            // written.
            String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
            fileUrlList.add(url);
            cache.put("url", fileUrlList);
            // Overwrites the running count with the total, so complete equals totalCount once the
            // export has finished.
            cache.put("complete", totalCount);
        } catch (Exception exception) {
            log.error("exportRetroResultData error,calTaskId={},msg={}", calTaskId, exception.getMessage());
            log.error("exportRetroResultData  error : ", exception);
            // Any failure, from header setup, queries or file writing, is reported only through
            // this flag; no URL list is put in the cache then.
            cache.put("issuccess", Boolean.FALSE);
        } finally {
            // wb stays null if the workbook could not be created, so there is nothing to close.
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    log.error("wb close error.", e);
                }
            }
        }
        log.info("exportRetroResultData end");
    }

    /**
     * 分段结果明细导出
     */
    private void exportProrationResultData(QFilter[] filters, int totalCount, String bgTaskId,
                                           DynamicObject calTaskDy,String exportTaskId){
        // Writes the proration export with the same cache fields, rollover and file naming as the
        // retro path, but with a single header row and the shared page size constant.
        log.info("exportProrationResultData start");
        Long calTaskId = calTaskDy.getLong("id");
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "prorationresult_export_%s", exportTaskId));
        cache.put("totalCount", totalCount);
        cache.put("issuccess", Boolean.TRUE);
        cache.put("bgTaskId",bgTaskId);
        //每页数据量
        int totalPages = (int) Math.ceil(totalCount * 1.0 / CalTableExportProgressConstants.PAGE_SIZE);
        log.info("totalPages = {},totalCount = {},pageSize = {}", totalPages, totalCount,CalTableExportProgressConstants.PAGE_SIZE);
        SXSSFWorkbook wb = null;
        try {
            // 1000条写入一次
            wb = new SXSSFWorkbook(1000);
            //创建sheet
            String exportFileName = getExportFileName(calTaskDy, false);
            SXSSFSheet sheet = wb.createSheet();
            //设置窗口大小为-1 则手动控制数据量
            sheet.setRandomAccessWindowSize(-1);
            wb.setSheetName(0, exportFileName);
            // 一个sheet分一个文件，一个文件最大100W行
            List<String> fileUrlList = new ArrayList<>(10);
            // 设置默认的头部并写入头部信息
            setColumnWidth(sheet);
            createProrationHeadRow(sheet,wb);
            // The proration header is one row, so data starts at row 1.
            int rowIndex = 1;
            for (int i = 0; i < totalPages; ) {
                //分段查询数据
                int currentPage = i;
                //查询数据并填充单元格数据
                rowIndex= queryDataAndFillSheetContent(filters, currentPage, calTaskDy,sheet,cache, bgTaskId,rowIndex, fileUrlList, wb);
                if (rolledSheet.get() != null) {
                    sheet = rolledSheet.get();
                    wb = sheet.getWorkbook();
                    rolledSheet.remove();
                }
                // 跳转下一页
                i++;
            }
            // Same suffix rule as the retro path: a numbered name only when rollover files exist.
            String fileName = null;
            if (fileUrlList.size() > 0) {
                int size = fileUrlList.size() + 1;
                fileName = exportFileName + "_" + size;
            } else {
                fileName = exportFileName;
            }
            String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
            fileUrlList.add(url);
            cache.put("url", fileUrlList);
            cache.put("complete", totalCount);
        } catch (Exception exception) {
            log.error("exportProrationResultData error,calTaskId={},msg={}", calTaskId, exception.getMessage());
            log.error("exportProrationResultData  error : ", exception);
            cache.put("issuccess", Boolean.FALSE);
        } finally {
            if (rolledSheet.get() != null) {
                wb = rolledSheet.get().getWorkbook();
                rolledSheet.remove();
            }
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    log.error("wb close error.", e);
                }
            }
        }
        log.info("exportProrationResultData end");
    }

    private String getExportFileName(DynamicObject calTaskDy, boolean isRetroExport) {
        // Each call reads the current time, so a rollover file's base name can differ in its time
        // part from the final file's; the numeric suffix still gives the order.
        long time = System.currentTimeMillis();
        String calTaskName = calTaskDy.getString("name");
        String fileName = null;
        if(isRetroExport){
            fileName = ResManager.loadKDString("回溯明细结果表导出_{0}_{1}", "CalProrationResultExportPlugin_8",
                    "swc-hsas-formplugin", new Object[]{calTaskName,String.valueOf(time)});
        }else{
            fileName = ResManager.loadKDString("分段结果表导出_{0}_{1}", "CalProrationResultExportPlugin_1",
                    "swc-hsas-formplugin", new Object[]{calTaskName,String.valueOf(time)});
        }
        return fileName;
    }

    /**
     * 设置列宽
     */
    private void setColumnWidth(SXSSFSheet sheet) {
        // Doubles the default width of columns 0 to 11, the twelve proration columns; retro
        // columns beyond 11 keep the default width.
        for (int i = 0; i < 12; i++) {
            //column width is set in units of 1/256th of a character width
            int columnWidth = sheet.getColumnWidth(i);
            // 列宽加倍
            sheet.setColumnWidth(i, columnWidth * 2);
        }
    }

    /**
     * 回溯明细结果表最新数据并填充到sheet
     * @return 下一行索引
     */
    private int queryRetroDataAndFillSheetContent(QFilter[] filters, int currentPage, DynamicObject calTaskDy,
                                             SXSSFSheet sheet, ISWCAppCache cache,
                                             String bgTaskId, int rowIndex, List<String> fileUrlList,
                                             SXSSFWorkbook wb,List<Map<String, String>> retroCfgDataList, Map<String, Map<String, Integer>> colInexRelMap)throws IOException {
        // Loads one page of 1000 persons ordered by employee number, scenario name and task start
        // date, then fetches retro results for the whole page in one call, keyed by calperson id.
        log.info("queryRetroDataAndFillSheetContent start,currentPage = {}", currentPage);
        String fields = "id,filenumber,name,empnumber,caltask.payrollscenev.name,caltask.period.name,salaryfile.id";
        String orderBy = "empnumber asc,caltask.payrollscenev.name asc,caltask.startdate asc";
        // 分页查询核算名单
        DynamicObject[] calPersonArr = BusinessDataServiceHelper.load("hsas_calperson", fields, filters, orderBy, currentPage, 1000);
        log.info("calPerson size = {}", calPersonArr.length);
        List<Long> calPersonIdList = new ArrayList<>(calPersonArr.length);
        // Maps each calperson to its salary file; RetroCalUtils receives it together with the id
        // list and the retro config.
        Map<Long,Long> calPersonFileRelMap = new HashMap<>(calPersonArr.length);
        for(DynamicObject obj:calPersonArr){
            calPersonIdList.add(obj.getLong("id"));
            calPersonFileRelMap.put(obj.getLong("id"),obj.getLong("salaryfile.id"));
        }
        // 查询回溯结果
        Map<Integer, CellStyle> cellStyleMap = new HashMap<>(16);
        CellStyle numCellStyle = null;
        Map<Long, Map<String, Object>> resultMap = RetroCalUtils.getRetroResultData(calPersonIdList, calTaskDy.getLong("id"), retroCfgDataList,calPersonFileRelMap);
        Map<String, Object> tempMap = null;
        SXSSFRow row = null;
        Map<String, Integer> indexRelMap = null;
        for (DynamicObject calPerson : calPersonArr) {
            // 判断行号
            if (rowIndex > EXCEL_MAX_COUNT) {
                String exportFileName = getExportFileName(calTaskDy, true);
                int size = fileUrlList.size() + 1;
                String fileName = exportFileName + "_" + size;
                String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
                fileUrlList.add(url);
                wb.close();
                wb = new SXSSFWorkbook(1000);
                sheet = wb.createSheet();
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, exportFileName);
                setColumnWidth(sheet);
                createHeadRow(sheet, wb, retroCfgDataList, null);
                // 重置行索引
                rowIndex = 2;
            }
            row = sheet.createRow(rowIndex);
            // 档案编号
            createCell(0,calPerson.getString("filenumber"),row,null);
            // 姓名
            createCell(1,calPerson.getString("name"),row,null);
            // 工号
            createCell(2,calPerson.getString("empnumber"),row,null);
            // 核算场景
            createCell(3,calPerson.getString("caltask.payrollscenev.name"),row,null);
            // 回溯期间
            createCell(4,calPerson.getString("caltask.period.name"),row,null);
            // 其他动态值列
            tempMap = resultMap.get(calPerson.getLong("id"));
            // A person without retro results still gets a row with only the fixed columns, and the
            // row index still advances.
            if(tempMap==null || tempMap.size()==0){
                rowIndex ++;
                continue;
            }
            // "retroreason" goes to column 5; keys the header did not register are skipped; keys
            // starting with "sl_" carry item-name text; every other registered key is a numeric
            // value cast to BigDecimal.
            for(Map.Entry<String,Object> entry:tempMap.entrySet()){
                // 回溯原因
                if("retroreason".equals(entry.getKey())){
                    createCell(5,(String)entry.getValue(),row,null);
                    continue;
                }
                indexRelMap = colInexRelMap.get(entry.getKey());
                if(indexRelMap == null){
                    continue;
                }
                // 回溯薪酬项目名称
                if(entry.getKey().startsWith("sl_")){
                    createCell(indexRelMap.get("cellIndex"),(String)entry.getValue(),row,null);
                }else{
                    // 按精度缓存数值样式
                    numCellStyle = cellStyleMap.get(indexRelMap.get("scale"));
                    if(numCellStyle==null){
                        numCellStyle =  getNumberColumnStyle(wb,indexRelMap.get("scale"));
                        cellStyleMap.put(indexRelMap.get("scale"),numCellStyle);
                    }
                    createNumberCell(indexRelMap.get("cellIndex"),(BigDecimal)entry.getValue(),row,numCellStyle);
                }
            }
            rowIndex ++;
        }
        // Progress counts persons, not rows: complete grows by this page's person count. After
        // pages of 1000 and 1000 out of 2500, complete is 2000 and progress is 80.
        Integer complete = cache.get("complete", Integer.class);
        if (complete == null) {
            complete = 0;
        }
        complete += calPersonArr.length;
        cache.put("complete", complete);
        int totalCount = cache.get("totalCount", Integer.class);
        // intValue truncates, so 1 of 3 persons, 33.33 percent, is reported as 33.
        Double progress = Double.parseDouble(complete.toString()) / Double.parseDouble(String.valueOf(totalCount)) * 100;
        HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress.intValue(), "", null);
        log.info("queryRetroDataAndFillSheetContent end,currentPage = {}", currentPage);
        return rowIndex;
    }

      /**
     * 查询最新数据并填充到sheet
     * @return 下一行索引
     */
    private int queryDataAndFillSheetContent(QFilter[] filters, int currentPage, DynamicObject calTaskDy,
                                            SXSSFSheet sheet, ISWCAppCache cache,
                                            String bgTaskId, int rowIndex, List<String> fileUrlList,
                                            SXSSFWorkbook wb)throws IOException {
        // Loads one page of persons ordered by employee number, then fetches their proration
        // results by person ids, result ids, the task's rule version id and calculation version
        // number.
        log.info("queryDataAndFillSheetContent start,currentPage = {}", currentPage);
        String fields = "id,filenumber,name,empnumber,calresultid";
        String orderBy = "empnumber asc";
        // 分页查询核算名单
        DynamicObject[] calPersonArr = BusinessDataServiceHelper.load("hsas_calperson", fields, filters, orderBy, currentPage, CalTableExportProgressConstants.PAGE_SIZE);
        log.info("calPerson size = {}", calPersonArr.length);
        // Both id lists keep the page order and go to ProrationResultService together.
        List<Long>  calResultIdList = Arrays.asList(calPersonArr).stream().map(obj -> obj.getLong("calresultid")).collect(Collectors.toList());
        List<Long>  calPersonIdList = Arrays.asList(calPersonArr).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 按核算任务的核算版本号、规则版本id查询核算名单的分段结果
        String calVersionNo = calTaskDy.getString("calversionno");
        Long calRuleVid = calTaskDy.getLong("calrulev.id");
        ProrationResultService prorationResultService = new ProrationResultService();
        Map<Long,List<Map<String,Object>>> prorationResultMap = prorationResultService.getProrationResult(calPersonIdList,calResultIdList,calRuleVid,calVersionNo);
        List<Map<String,Object>> rowList = null;
        SXSSFRow row = null;
        // Each person expands to one row per proration result entry; a person with no entries gets
        // no row at all, unlike the retro export.
        for (DynamicObject calPerson : calPersonArr) {
            rowList = prorationResultMap.get(calPerson.getLong("id"));
            if (rowList == null || rowList.size() == 0) {
                continue;
            }
            for (Map<String,Object> rowMap : rowList) {
                //判断行号
                if (rowIndex > EXCEL_MAX_COUNT) {
                    String exportFileName = getExportFileName(calTaskDy, false);
                    int size = fileUrlList.size() + 1;
                    String fileName = exportFileName + "_" + size;
                    String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
                    fileUrlList.add(url);
                    wb.close();
                    wb = new SXSSFWorkbook(1000);
                    sheet = wb.createSheet();
                    rolledSheet.set(sheet);
                    sheet.setRandomAccessWindowSize(-1);
                    wb.setSheetName(0, exportFileName);
                    setColumnWidth(sheet);
                    createProrationHeadRow(sheet, wb);
                    // 重置行索引
                    rowIndex = 1;
                }
                row = sheet.createRow(rowIndex);
                // 档案编号
                createCell(0,calPerson.getString("filenumber"),row,null);
                // 姓名
                createCell(1,calPerson.getString("name"),row,null);
                // 工号
                createCell(2,calPerson.getString("empnumber"),row,null);
                // 项目类型
                createCell(3,(String)rowMap.get(ProrationResultColEnum.ITEMTYPE.getCode()),row,null);
                // 项目编号
                createCell(4,(String)rowMap.get(ProrationResultColEnum.ITEMNUMBER.getCode()),row,null);
                // 项目名称
                createCell(5,(String)rowMap.get(ProrationResultColEnum.ITEMNAME.getCode()),row,null);
                // 分段序号
                createCell(6,(String)rowMap.get(ProrationResultColEnum.PRORATIONINDEX.getCode()),row,null);
                // 数据类型
                createCell(7,(String)rowMap.get(ProrationResultColEnum.DATATYPE.getCode()),row,null);
                // 结果值
                createCell(8,(String)rowMap.get(ProrationResultColEnum.RESULTVALUE.getCode()),row,null);
                // 开始时间
                createCell(9,(String)rowMap.get(ProrationResultColEnum.STARTDATE.getCode()),row,null);
                // 结束时间
                createCell(10,(String)rowMap.get(ProrationResultColEnum.ENDDATE.getCode()),row,null);
                // 变动原因
                createCell(11,(String)rowMap.get(ProrationResultColEnum.CHANGEREASON.getCode()),row,null);
                rowIndex++;
            }
        }
        // Progress counts every person of the page, including those that produced no rows.
        Integer complete = cache.get("complete", Integer.class);
        if (complete == null) {
            complete = 0;
        }
        complete += calPersonArr.length;
        cache.put("complete", complete);
        int totalCount = cache.get("totalCount", Integer.class);
        Double progress = Double.parseDouble(complete.toString()) / Double.parseDouble(String.valueOf(totalCount)) * 100;
        HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress.intValue(), "", null);
        log.info("queryDataAndFillSheetContent end,currentPage = {}", currentPage);
        return rowIndex;
    }

    /**
     * Lays out the retro part of the two-row header after columns 0 to 2. Columns 3 to 5 hold
     * scene, period and reason, each merged over rows 0 and 1. Each retro config then takes four
     * columns from 6 on: item name, original, retro and carried-over value. When colInexRelMap is
     * given, it records each column index, plus the scale for numeric columns, under the keys the
     * result map uses.
     */
    private void createRetroHeadRow(SXSSFSheet sheet, SXSSFRow headRow, CellStyle headCellStyle,List<Map<String, String>> retroCfgDataList,Map<String, Map<String, Integer>> colInexRelMap) {
        String scenceName = ResManager.loadKDString("薪资核算场景", "CalProrationResultExportPlugin_9", "swc-hsas-formplugin", new Object[] {});
        String periodName = ResManager.loadKDString("薪资回溯期间", "CalProrationResultExportPlugin_10", "swc-hsas-formplugin", new Object[] {});
        String retroReason = ResManager.loadKDString("薪资回溯原因", "CalProrationResultExportPlugin_11", "swc-hsas-formplugin", new Object[] {});
        String srcCalValueText = ResManager.loadKDString("原始值", "CalProrationResultExportPlugin_12", "swc-hsas-formplugin", new Object[] {});
        String retroCalValueText = ResManager.loadKDString("回溯值", "CalProrationResultExportPlugin_13", "swc-hsas-formplugin", new Object[] {});
        String diffValueText = ResManager.loadKDString("结转值", "CalProrationResultExportPlugin_14", "swc-hsas-formplugin", new Object[] {});
        String srcItemNameText = ResManager.loadKDString("回溯薪酬项目", "CalProrationResultExportPlugin_16", "swc-hsas-formplugin", new Object[] {});
        createCell(3,scenceName,headRow,headCellStyle);
        createCell(4,periodName,headRow,headCellStyle);
        createCell(5,retroReason,headRow,headCellStyle);
        // Row 1 gets empty styled cells under columns 0 to 5; their content is covered by the
        // vertical merges below.
        SXSSFRow secondRow = sheet.createRow(1);
        createCell(0,"",secondRow,headCellStyle);
        createCell(1,"",secondRow,headCellStyle);
        createCell(2,"",secondRow,headCellStyle);
        createCell(3,"",secondRow,headCellStyle);
        createCell(4,"",secondRow,headCellStyle);
        createCell(5,"",secondRow,headCellStyle);
        Map<String, Integer> indexTempMap = null;
        int cellIndex = 6;
        String groupKey = null;
        // Configs A and B give A the columns 6 to 9 and B 10 to 13; row 0 shows each
        // targetItemName at 6 and 10, and row 1 shows the four sub-captions.
        for (Map<String, String> tempMap : retroCfgDataList) {
            groupKey = tempMap.get("groupKey");
            createCell(cellIndex, tempMap.get("targetItemName"), headRow, headCellStyle);
            createCell(cellIndex, srcItemNameText, secondRow, headCellStyle);
            if (colInexRelMap != null) {
                indexTempMap = new HashMap<>(2);
                indexTempMap.put("cellIndex", cellIndex);
                // The item-name column is keyed by "sl_" plus the source item id, with no scale,
                // since it holds text.
                colInexRelMap.put("sl_" + tempMap.get("srcItemId"), indexTempMap);
            }
            cellIndex++;
            createCell(cellIndex, srcCalValueText, secondRow, headCellStyle);
            createCell(cellIndex, "", headRow, headCellStyle);
            if (colInexRelMap != null) {
                indexTempMap = new HashMap<>(2);
                // Scale arrives as a string in the config; a missing or non-numeric value throws
                // NumberFormatException, which the export method catches and records as failure.
                indexTempMap.put("scale",Integer.valueOf(tempMap.get("scale")));
                indexTempMap.put("cellIndex", cellIndex);
                colInexRelMap.put("srccalvalue_" + groupKey, indexTempMap);
            }
            cellIndex++;
            createCell(cellIndex, retroCalValueText, secondRow, headCellStyle);
            createCell(cellIndex, "", headRow, headCellStyle);
            if (colInexRelMap != null) {
                indexTempMap = new HashMap<>(2);
                indexTempMap.put("scale",Integer.valueOf(tempMap.get("scale")));
                indexTempMap.put("cellIndex", cellIndex);
                colInexRelMap.put("retrocalvalue_" + groupKey, indexTempMap);
            }
            cellIndex++;
            createCell(cellIndex, diffValueText, secondRow, headCellStyle);
            createCell(cellIndex, "", headRow, headCellStyle);
            if (colInexRelMap != null) {
                indexTempMap = new HashMap<>(2);
                indexTempMap.put("scale", Integer.valueOf(tempMap.get("scale")));
                indexTempMap.put("cellIndex", cellIndex);
                colInexRelMap.put("diffvalue_" + groupKey, indexTempMap);
            }
            cellIndex++;
        }
        // Columns 0 to 5 are merged vertically across rows 0 and 1.
        mergeCell(sheet,0,1,0,0);
        mergeCell(sheet,0,1,1,1);
        mergeCell(sheet,0,1,2,2);
        mergeCell(sheet,0,1,3,3);
        mergeCell(sheet,0,1,4,4);
        mergeCell(sheet,0,1,5,5);
        int firstCol = 6;
        int size = retroCfgDataList.size();
        // Each config's title in row 0 is merged across its four columns, 6 to 9, then 10 to 13,
        // and so on.
        for(int index = 0;index < size; index++){
            mergeCell(sheet,0,0,firstCol,firstCol+3);
            firstCol += 4;
        }
    }

    /**
     * Row and column bounds are zero-based and inclusive, so (0,1,3,3) joins rows 0 and 1 of
     * column 3.
     */
    private void mergeCell(SXSSFSheet sheet,int firstRow,int lastRow,int firstCol,int lastCol){
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
    }


    /**
     * Writes the single proration header row; captions for columns 3 to 11 come from
     * ProrationResultColEnum descriptions in the order queryDataAndFillSheetContent fills them.
     */
    private void createProrationHeadRow(SXSSFSheet sheet,SXSSFWorkbook wb){
        SXSSFRow headRow = sheet.createRow(0);
        CellStyle headCellStyle = getHeadColumnStyle(wb);
        // 档案编号
        createCell(0,ResManager.loadKDString("档案编号", "CalProrationResultExportPlugin_2", "swc-hsas-formplugin", new Object[] {}),headRow,headCellStyle);
        // 姓名
        createCell(1,ResManager.loadKDString("姓名", "CalProrationResultExportPlugin_3", "swc-hsas-formplugin", new Object[] {}),headRow,headCellStyle);
        // 工号
        createCell(2,ResManager.loadKDString("工号", "CalProrationResultExportPlugin_4", "swc-hsas-formplugin", new Object[] {}),headRow,headCellStyle);
        // 项目类型
        createCell(3,ProrationResultColEnum.ITEMTYPE.getDesc(),headRow,headCellStyle);
        // 项目编号
        createCell(4,ProrationResultColEnum.ITEMNUMBER.getDesc(),headRow,headCellStyle);
        // 项目名称
        createCell(5,ProrationResultColEnum.ITEMNAME.getDesc(),headRow,headCellStyle);
        // 分段序号
        createCell(6,ProrationResultColEnum.PRORATIONINDEX.getDesc(),headRow,headCellStyle);
        // 数据类型
        createCell(7,ProrationResultColEnum.DATATYPE.getDesc(),headRow,headCellStyle);
        // 结果值
        createCell(8,ProrationResultColEnum.RESULTVALUE.getDesc(),headRow,headCellStyle);
        // 开始时间
        createCell(9,ProrationResultColEnum.STARTDATE.getDesc(),headRow,headCellStyle);
        // 结束时间
        createCell(10,ProrationResultColEnum.ENDDATE.getDesc(),headRow,headCellStyle);
        // 变动原因
        createCell(11,ProrationResultColEnum.CHANGEREASON.getDesc(),headRow,headCellStyle);
    }

    /**
     * 设置回溯明细结果表头部信息
     */
    private void createHeadRow(SXSSFSheet sheet, SXSSFWorkbook wb, List<Map<String, String>> retroCfgDataList, Map<String, Map<String, Integer>> colInexRelMap) {
        // Writes row 0 with the three person columns shared by both exports, then the retro part;
        // with a null map only the layout is written.
        SXSSFRow headRow = sheet.createRow(0);
        CellStyle headCellStyle = getHeadColumnStyle(wb);
        // 档案编号
        createCell(0,ResManager.loadKDString("档案编号", "CalProrationResultExportPlugin_2", "swc-hsas-formplugin", new Object[] {}),headRow,headCellStyle);
        // 姓名
        createCell(1,ResManager.loadKDString("姓名", "CalProrationResultExportPlugin_3", "swc-hsas-formplugin", new Object[] {}),headRow,headCellStyle);
        // 工号
        createCell(2,ResManager.loadKDString("工号", "CalProrationResultExportPlugin_4", "swc-hsas-formplugin", new Object[] {}),headRow,headCellStyle);
        createRetroHeadRow(sheet,headRow,headCellStyle,retroCfgDataList,colInexRelMap);
    }

    /**
     * Also used for data cells: writes text into any row and applies the style only when one is
     * given, otherwise the cell keeps the default style.
     */
    private void createCell(int cellIndex, String name, SXSSFRow headRow, CellStyle cellStyle) {
        SXSSFCell cell = headRow.createCell(cellIndex);
        cell.setCellValue(name);
        cell.setCellType(CellType.STRING);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
    }

    /**
     * The BigDecimal goes through its plain string form into a double, since the cell stores
     * numbers as doubles; the style decides how many decimals are shown. A null value throws.
     */
    private void createNumberCell(int cellIndex, BigDecimal  value, SXSSFRow headRow, CellStyle cellStyle) {
        SXSSFCell cell = headRow.createCell(cellIndex);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(Double.parseDouble(value.toPlainString()));
        cell.setCellType(CellType.NUMERIC);
    }

    /**
     * Builds a thousand-separated format with one zero per decimal: scale 0 gives "#,##0", scale 3
     * gives "#,##0.000"; a negative scale is treated like 0.
     */
    private CellStyle  getNumberColumnStyle(SXSSFWorkbook wb,int scale){
        CellStyle cellStyle = wb.createCellStyle();
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if(scale > 0){
            sb.append('.');
            for(int i = 0;i < scale; i++){
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
        return cellStyle;
    }

    /**
     * Shared header style: thin borders, solid 25 percent grey fill, centered horizontally and
     * vertically, with the hidden flag set.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        //创建style样式
        CellStyle headColumnStyle = wb.createCellStyle();
        //细边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        //水平居中和垂直居中
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        //隐藏
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

}
