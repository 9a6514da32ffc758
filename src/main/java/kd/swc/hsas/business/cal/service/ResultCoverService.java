/*
 * Defines the result-cover spreadsheet template and builds modification-log records for cover
 * data. fixedColumns, coverItems and writeHead produce the header rows; exportExcelTemplate uses
 * them for download, and checkExcelTemplate and checkItemDuplicate check an uploaded header
 * against the same definitions, so changing the fixed columns affects both. opLog builds one
 * unsaved log record, which saveOpLogData and the import service then save.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 结果覆盖导入模板与覆盖数据的修改日志。覆盖类型 "2" 为汇总覆盖，其余为分段覆盖。
 * <p>模板第一页：第 0 行为任务说明，第 1 行为列键（filenumber、name，分段覆盖另有 prorationindex，其后为薪酬项目编码），
 * 第 2 行为列名，第 3 行起为数据。</p>
 */
public class ResultCoverService {
    private static final Log LOG = LogFactory.getLog(ResultCoverService.class);
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    /** 结果覆盖数据的修改日志 */
    public static final String ENTITY_OPLOG = "hsas_retcoveroplog";

    private final String coverType;

    public ResultCoverService(String coverType) {
        this.coverType = coverType;
    }

    public boolean isSum() {
        // Only "2" means summary; null or any other value means segment cover.
        return "2".equals(coverType);
    }

    /** 模板的固定列：列键 -> 列名。 */
    public Map<String, String> fixedColumns() {
        // Insertion order is the column order both written and compared position by position.
        Map<String, String> columns = new LinkedHashMap<>(4);
        columns.put("filenumber", ResManager.loadKDString("档案编号", "ResultCoverService_0", SWC_HSAS_BUSINESS));
        columns.put("name", ResManager.loadKDString("姓名", "ResultCoverService_1", SWC_HSAS_BUSINESS));
        if (!isSum()) {
            columns.put("prorationindex", ResManager.loadKDString("分段序号", "ResultCoverService_2", SWC_HSAS_BUSINESS));
        }
        return columns;
    }

    /** 任务可结果覆盖的薪酬项目：编码 -> 项目，按计算规则顺序。 */
    public Map<String, DynamicObject> coverItems(Long taskId) {
        Map<String, DynamicObject> items = new LinkedHashMap<>(16);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("calrulev", taskId);
        // A missing task gives an empty map, so no item column passes checkExcelTemplate and
        // templates get no item columns.
        if (task == null) {
            return items;
        }
        for (String itemId : CalResultCoverHelper.assembleCoverSalaryItemMap(task.getLong("calrulev.id")).keySet()) {
            // Unknown item ids are skipped; entries are keyed by number, so a later item with the
            // same number replaces an earlier one.
            DynamicObject item = new SWCDataServiceHelper("hsbs_salaryitem").queryOne(Long.valueOf(itemId));
            if (item != null) {
                items.put(item.getString("number"), item);
            }
        }
        return items;
    }

    /** 任务说明行的文字。 */
    public static String describe(Map<String, String> descInfo) {
        return ResManager.loadKDString("核算任务：{0}（{1}）  期间：{2}  币别：{3}", "ResultCoverService_3", SWC_HSAS_BUSINESS,
                descInfo.get("taskName"), descInfo.get("taskNumber"), descInfo.get("period"), descInfo.get("currency"));
    }

    /** 写出模板的三行表头，items 为薪酬项目列。 */
    public void writeHead(Sheet sheet, Map<String, String> descInfo, List<DynamicObject> items) {
        // Rows 0 to 2; item columns start right after the fixed columns, at 2 for summary and 3
        // for segment cover.
        sheet.createRow(0).createCell(0).setCellValue(describe(descInfo));
        Row keys = sheet.createRow(1);
        Row titles = sheet.createRow(2);
        int col = 0;
        for (Map.Entry<String, String> column : fixedColumns().entrySet()) {
            keys.createCell(col).setCellValue(column.getKey());
            titles.createCell(col++).setCellValue(column.getValue());
        }
        for (DynamicObject item : items) {
            keys.createCell(col).setCellValue(item.getString("number"));
            titles.createCell(col++).setCellValue(item.getString("name"));
        }
    }

    /**
     * 下载导入模板：tplType "1" 含全部可覆盖的薪酬项目列，"2" 只有固定列（项目列由用户按第 1、2 行的格式加）。
     * 任务取自页面参数 taskId。
     */
    public void exportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable) {
        // The task id comes from the form's custom parameter and must be a Long.
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");
        Map<String, String> descInfo = CalResultCoverHelper.assembleExportDescInfo(taskId);
        // Any tplType other than "1" yields fixed columns only.
        List<DynamicObject> items = "1".equals(tplType) ? new ArrayList<>(coverItems(taskId).values()) : new ArrayList<>(0);
        String name = isSum() ? ResManager.loadKDString("计算结果覆盖导入模板_{0}", "ResultCoverService_4", SWC_HSAS_BUSINESS, descInfo.get("taskName"))
                : ResManager.loadKDString("分段覆盖数据导入模板_{0}", "ResultCoverService_5", SWC_HSAS_BUSINESS, descInfo.get("taskName"));
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            writeHead(wb.createSheet(), descInfo, items);
            view.download(SWCExportDataHelper.writeFile(wb, name));
        } catch (java.io.IOException e) {
            LOG.error("export result cover template", e);
            view.showErrorNotification(e.getMessage());
        }
    }

    /** 表头是否为本任务的模板：三行表头，固定列键一致，其余列键都是可覆盖的薪酬项目编码且至少有一个。 */
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // Fewer than three header rows can't be a template.
        if (dataHead == null || dataHead.size() < 3) {
            return false;
        }
        Map<Integer, String> keys = dataHead.get(1);
        List<String> fixed = new ArrayList<>(fixedColumns().keySet());
        for (int i = 0; i < fixed.size(); i++) {
            // Fixed keys are compared by position: 0 is filenumber, 1 is name and, for segment
            // cover, 2 is prorationindex.
            if (!fixed.get(i).equals(keys.get(i))) {
                return false;
            }
        }
        Set<String> itemNumbers = coverItems(taskId).keySet();
        int itemColumns = 0;
        for (Map.Entry<Integer, String> key : keys.entrySet()) {
            if (key.getKey() >= fixed.size()) {
                // Any item column whose number is not coverable fails at once; a key row with only
                // fixed columns fails at the end.
                if (!itemNumbers.contains(key.getValue())) {
                    return false;
                }
                itemColumns++;
            }
        }
        return itemColumns > 0;
    }

    /** 列名行中的薪酬项目是否不重复。 */
    public boolean checkItemDuplicate(Map<Integer, String> titleRow) {
        Set<String> seen = new HashSet<>();
        int fixed = fixedColumns().size();
        for (Map.Entry<Integer, String> title : titleRow.entrySet()) {
            // Duplicates are judged by title text in item columns only; Set.add returns false on a
            // repeat.
            if (title.getKey() >= fixed && !seen.add(title.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** 删除前记修改日志：每条覆盖数据一条（原值，新值为空）。汇总覆盖的行标识为核算人员，分段为“人员#项目#序号”。 */
    public void saveOpLogData(List<String> idList, Long taskId, String personPageId) {
        List<DynamicObject> logs = new ArrayList<>(16);
        for (String idStr : idList) {
            // Summary "1001" gives person 1001; segment "1001#2002#3" gives person, item and
            // segment.
            String[] parts = idStr.split("#");
            QFilter filter = new QFilter("caltask", "=", taskId).and("calperson", "=", Long.valueOf(parts[0]));
            if (!isSum()) {
                filter.and("salaryitem", "=", Long.valueOf(parts[1])).and("prorationindex", "=", Integer.valueOf(parts[2]));
            }
            String entity = isSum() ? CalResultCoverHelper.ENTITY_SUM_COVER : CalResultCoverHelper.ENTITY_PRORATION_COVER;
            for (DynamicObject cover : new SWCDataServiceHelper(entity).query("calperson,salaryitem,covervalue" + (isSum() ? "" : ",prorationindex"),
                    new QFilter[] {filter})) {
                // Segment is 0 for summary cover, the new value is null and the op is "delete"; an
                // id matching no cover yields no log, and all logs are saved in one batch after
                // the loop.
                logs.add(opLog(taskId, cover.getLong("calperson.id"), cover.getLong("salaryitem.id"), isSum() ? 0 : cover.getInt("prorationindex"),
                        cover.get("covervalue") == null ? null : cover.getBigDecimal("covervalue"), null, "delete"));
            }
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /** 一条修改日志。 */
    public DynamicObject opLog(Long taskId, long personId, long itemId, int prorationIndex, BigDecimal oldValue, BigDecimal newValue, String opType) {
        // The creator is the current user and the time is now; the record is returned unsaved.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_OPLOG);
        log.set("caltask", taskId);
        log.set("calperson", personId);
        log.set("salaryitem", itemId);
        log.set("covertype", coverType);
        log.set("prorationindex", prorationIndex);
        log.set("oldvalue", oldValue);
        log.set("newvalue", newValue);
        log.set("optype", opType);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return log;
    }
}
