/*
 * Adds an Excel export of accumulated results to a list page. After the export operation succeeds,
 * it turns either the ticked rows or the form's query fields into filters and counts the matching
 * rows. It then passes 300-row pages to a helper that builds the workbook on several threads. One
 * CountDownLatch, sized to the page count, is shared by the helper and a modal progress form,
 * whose starting progress is stored in the page cache under keys ending with the download task id.
 * Another operation opens the export log filtered to this user's accumulated-result exports, and
 * afterExportFile widens one column of matching list-export files.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsas.business.accumulator.accresultlist.AccResultListExportHelper;
import kd.swc.hsas.business.accumulator.accresultlist.dto.AccResultListExportDto;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 导出累计结果明细插件
 *
 */

public class AccResultListExportPlugin extends AbstractListPlugin {
    /**
     * Used only by afterExportFile, where any failure while rewriting the workbook is logged here
     * instead of being rethrown.
     */
    protected static final Log logger = LogFactory.getLog(AccResultListExportPlugin.class);
    /**
     * Operation key that afterDoOperation reacts to, and only when that operation's result is
     * successful.
     */
    private static final String EXPORT = "donothing_exportdetail";
    // 界面标识
    private static final String ACC = "queryacc";
    /**
     * Start and end date fields; getQueryFilters reads them to build the validity-period filter.
     */
    private static final String START_DATE = "querystartdate";
    private static final String END_DATE = "queryenddate";
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    private static final String MODULE_NAME = "swc-hsas-formplugin";
    /**
     * Combined with the localized prefix name in accResultExportDetails to match export log bill
     * numbers by a "like" prefix.
     */
    private static final String EXPORT_BILLNO_PREFIX = "EXPORT-";

    // 导出记录
    private static final String VIEW_EXPORT_RESULT = "donothing_viewexport";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation that reaches this list plugin comes from a FormOperate.
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // 查看导出结果
        if(SWCStringUtils.equals(operateKey,VIEW_EXPORT_RESULT)){
            accResultExportDetails();
        }
    }

    // 查看导出结果
    private void accResultExportDetails() {
        // The export log is shown in the generic bos_list form with bos_exportlog as its bill, so
        // no dedicated list form is needed.
        ListShowParameter importDetailsShowParameter = new ListShowParameter();
        importDetailsShowParameter.setFormId("bos_list");
        importDetailsShowParameter.setBillFormId("bos_exportlog");
        importDetailsShowParameter.setCaption(ResManager
            .loadKDString("累计结果导出结果", "AccResultListExportPlugin_2", MODULE_NAME));
        importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String prefixName = ResManager.loadKDString("累计结果", "AccResultListExportPlugin_4", MODULE_NAME);
        QFilter filter = new QFilter("billno", "like", EXPORT_BILLNO_PREFIX + prefixName + "%");
        // Restricting by creator means each user sees only the exports they started; "createtime
        // desc" below lists the newest first.
        filter.and("creator","=", RequestContext.get().getCurrUserId());
        ListFilterParameter filterParameter = new ListFilterParameter(
                Lists.newArrayList(filter),"createtime desc");
        importDetailsShowParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(importDetailsShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null result means there is nothing to judge, so no export is started.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            if (EXPORT.equals(opKey)) {
                doExport();
            }
        }
    }

    /**
     * Runs for standard list exports, but only files whose name starts with the localized prefix
     * are rewritten; others pass through unchanged.
     */
    public void afterExportFile(ExportFileEvent event) {
        String fileName = event.getFileName();
        String preFix = ResManager.loadKDString("导出列表_累计结果_", "AccResultListExportPlugin_5", MODULE_NAME);
        if(SWCStringUtils.startsWithIgnoreCase(fileName, preFix)){
            File file = event.getFile();
            if (file != null) {
                // Resources open in order, so the XSSFWorkbook has fully read the file before the
                // FileOutputStream truncates that same file for writing back.
                try (FileInputStream fis = new FileInputStream(file);
                     Workbook wb = new XSSFWorkbook(fis);
                     FileOutputStream out = new FileOutputStream(file);) {
                    Sheet sheet = wb.getSheetAt(0);
                    // Column index 10, the eleventh column of the first sheet, is the only one
                    // resized.
                    sheet.autoSizeColumn(10);
                    wb.write(out);
                } catch (Throwable ex) {
                    logger.error(ex);
                } 
            }
        }
    }

    private void doExport() {
        // A detached BillList keyed "billlistap" and bound to the current ListView is what exposes
        // the user's ticked rows here.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_accresult");
        ListView listView = (ListView)this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int index = 0; index < size; ++index) {
            // Primary keys are cast to Long, so this relies on the result entity using long ids.
            selectRows[index] = (Long)selectedRows.get(index).getPrimaryKeyValue();
        }
        // With no ticked rows the array is empty and getQueryFilters falls back to the form's
        // query fields.
        QFilter[] filters = getQueryFilters(selectRows);
        AccResultListExportHelper helper = new AccResultListExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        AccResultListExportDto.Builder builder = new AccResultListExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);
        String downLoadTaskId = TaskUtil.getExportTaskID();
        SWCDataServiceHelper dataPrecisionHelper = new SWCDataServiceHelper("hsbs_dataprecision");
        // An empty filter array loads every data-precision record; the id-to-scale map is then
        // passed to the helper for number formatting.
        DynamicObject[] allDataPrecisionArray = dataPrecisionHelper.query("id,scale", new QFilter[0]);
        Map<Long, Integer> scaleMap = new HashMap(allDataPrecisionArray.length);
        for (DynamicObject precisionObj : allDataPrecisionArray) {
            scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
        }
        startExport(builder, downLoadTaskId, helper, scaleMap);
    }

    public void startExport(AccResultListExportDto.Builder builder, String downLoadTaskId, AccResultListExportHelper helper, Map<Long, Integer> scaleMap) {
        AccResultListExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();
        // The count uses the same filters as the export itself, so the page count and progress
        // totals describe exactly the rows that will be written.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load",
            "hsas_accresult", filters);
        // 累计结果分页数
        int totalPages = (int)Math.ceil(totalElements * 1.0 / 300.0);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        // The progress form is opened before the export starts, so it is already showing while the
        // helper's threads count the latch down.
        this.openExportProgressBar(totalElements, totalPages, countDownLatch,
            downLoadTaskId);
        Map<String, String> headers = dto.getHeaders();
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded to two digits each, so month 3 day 5 becomes "0305" in the
        // file name.
        String date = String.format(Locale.ROOT, "%02d", new Object[]{now.getMonthValue()})
                + String.format(Locale.ROOT, "%02d", new Object[]{now.getDayOfMonth()});
        String fileName =
            String.format(
                Locale.ROOT, ResManager.loadKDString(
                    "导出数据_累计结果系统默认模板_%s", "AccResultListExportPlugin_1", MODULE_NAME), date);
        Boolean personResult = (Boolean)this.getModel().getValue("personresult");
        // The sort order depends on the "personresult" checkbox, the same flag that changes how
        // getQueryFilters combines person filters.
        String orderBy = AccCalMutexUtils.getAccResultListOrderBy(personResult);
        RequestContext ctx = RequestContext.get();
        // 生成EXCEL
        helper.mutiThreadExport(ctx, fileName, headers, totalPages,
            filters, countDownLatch, this.getView(), totalElements,
            downLoadTaskId, scaleMap, orderBy);
    }

    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch,
        String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The caller's pageId and the task id let the progress form locate this page's cache
        // entries and the running download.
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg", ResManager
            .loadKDString("共选中%s条累计结果", "AccResultListExportPlugin_3", MODULE_NAME));
        para.setCaption(ResManager.loadKDString("导出进度", "AccResultListExportPlugin_0", MODULE_NAME));
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With no pages there is nothing to wait for, so progress is stored and passed straight
        // away as 100.
        if (totalPages <= 0) {
            pageCache.put("progress" + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, Integer.valueOf(100));
        } else {
            // At this point the latch has not been counted down, so both values are 0. For
            // example, with 3 pages: (3 - 3) / 3 = 0 progress, and (3 - 3) * 300 = 0 rows
            // complete.
            pageCache.put("progress" + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put("complete" + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 300L);
        }
        // The cache writes only become visible to the progress form after saveChanges.
        pageCache.saveChanges();
        // Registers this plugin with action id "openExportProgressBar" so it is notified when the
        // progress form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    private QFilter[] getQueryFilters(long[] selectRows) {
        // Ticked rows take priority, and all query fields on the form are then ignored.
        if (selectRows != null && selectRows.length > 0) {
            QFilter selectFilter = new QFilter("id", "in", selectRows);
            return new QFilter[]{selectFilter};
        } else {
            // 人员
            DynamicObject data = this.getModel().getDataEntity();
            DynamicObjectCollection employeeList = data.getDynamicObjectCollection("employee");
            if (employeeList == null || employeeList.size() == 0) {
                // With no employee chosen, the account, employee and person index ids are all
                // pinned to 0 instead of leaving the query unrestricted.
                QFilter qFilter = new QFilter("acc.id", "=", 0L);
                qFilter.and("employee.id", "=", 0L);
                qFilter.and("personindexid", "=", 0L);
                return new QFilter[]{qFilter};
            }
            // 结果所属累计
            QFilter filter = new QFilter("1", "=", 1);
            DynamicObjectCollection accColl = this.getModel().getDataEntity().getDynamicObjectCollection("queryacc");
            if (accColl != null && accColl.size() > 0) {
                Set<Long> accIdSet = accColl.stream()
                        .map(obj -> obj.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                filter.and(new QFilter("acc.id", "in", accIdSet));
            }
            // 有效期间
            QFilter dateFilter1 = null;
            Date startDate = (Date)this.getModel().getValue(START_DATE);
            Date endDate = (Date)this.getModel().getValue(END_DATE);
            if (startDate != null && endDate != null) {
                // The end date is moved one day later so that the "<" comparisons still include
                // records dated on the chosen end day.
                endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
                dateFilter1 = new QFilter("startdate", ">=", startDate);
                dateFilter1.and("startdate", "<", endDate);
                QFilter dateFilter2 = new QFilter("enddate", ">=", startDate);
                dateFilter2.and("enddate", "<", endDate);
                QFilter dateFilter3 = new QFilter("startdate", "<=", startDate);
                dateFilter3.and("enddate", ">=", endDate);
                // A record is kept when its period overlaps the query window: it starts inside it,
                // ends inside it, or starts on or before the start and ends on or after the shifted end.
                dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
            } else if (startDate != null && endDate == null) {
                // With only a start date, any record still running on or after that date matches.
                dateFilter1 = new QFilter("enddate", ">=", startDate);
            } else if (startDate == null && endDate != null) {
                endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
                dateFilter1 = new QFilter("startdate", "<", endDate);
            }
            if(dateFilter1 != null){
                filter.and(dateFilter1);
            }
            // 结果归属人员
            Boolean personResult = (Boolean)this.getModel().getValue("personresult");
            Set<Long> employeeIdSet = employeeList.stream().map(obj -> obj.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            // Results are matched on their owning employee, and in the next steps also on the
            // tenure person index ids that AccResultDetailHelper returns for those employees.
            QFilter employeeFilter = new QFilter("employee.id", "in", employeeIdSet);
            // 任职记录归属人员
            AccResultDetailHelper detailHelper = new AccResultDetailHelper();
            Set<Long> personIndexIdSet = detailHelper.getPersonIndexIdSet(employeeIdSet);
            // and() is applied to employeeFilter in place, so the person index condition becomes
            // part of it without reassignment.
            employeeFilter.and("personindexid", "in", personIndexIdSet);
            DynamicObjectCollection salayFileList = data.getDynamicObjectCollection("salaryfile");
            QFilter otherFilter = null;
            if (salayFileList != null && salayFileList.size() > 0) {
                Set<Long> fileIdSet = salayFileList.stream()
                        .map(obj -> obj.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                // Chosen salary files narrow the employee filter further, and this branch wins
                // regardless of the personresult checkbox.
                employeeFilter.and(new QFilter("salaryfile.id", "in", fileIdSet));
                otherFilter = employeeFilter;
            } else if (personResult == null || !personResult.booleanValue()) {
                otherFilter = employeeFilter;
            } else {
                // 勾选结果归属人员, 任职记录归属人员的个人累计结果加上结果归属人员的个人累计结果
                QFilter personIndexFilter = new QFilter("personindexid","in",personIndexIdSet);
                // Keeps results whose person index matches and whose account dimension is "0",
                // then ORs them with the employee filter, so both sets come back together.
                personIndexFilter.and(new QFilter("acc.accdimension", "=", "0"));
                otherFilter = personIndexFilter.or(employeeFilter);
            }
            // The two filters are returned separately and applied together by the count and the
            // export, which means they are ANDed.
            return new QFilter[]{filter, otherFilter};
        }
    }

}
