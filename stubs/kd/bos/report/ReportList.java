// Stand-in of the platform type: a report's list control: runs the report's query plug-in, keeps the result in the report cache,
// shows pages of rows and exports them to Excel. A plain stand-in of the report engine: no grid layout, paging by the caller.
package kd.bos.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportListDataPlugin;

public class ReportList extends Control {
    private boolean showSeq = true;
    private boolean hasSettingRow = true;
    private String reportPluginClassName;
    private List<Map<String, Object>> clientRules = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private AbstractReportListModel reportModel;

    /**
     * Here the flag is only stored and nothing in this stub reads it, while the platform list uses
     * it to show or hide its row-number column.
     */
    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setHasSettingRow(boolean hasSettingRow) {
        this.hasSettingRow = hasSettingRow;
    }

    /** 查询插件的类名；未设置时取报表元数据的 reportplugin。 */
    public String getReportPluginClassName() {
        if (reportPluginClassName == null && view instanceof FormView) {
            return ((FormView) view).getMeta().json.getString("reportplugin");
        }
        return reportPluginClassName;
    }

    public void setReportPluginClassName(String reportPluginClassName) {
        this.reportPluginClassName = reportPluginClassName;
    }

    public List<Map<String, Object>> getClientRules() {
        return clientRules;
    }

    public void setClientRules(List<Map<String, Object>> clientRules) {
        this.clientRules = clientRules;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public AbstractReportListModel getReportModel() {
        if (reportModel == null) {
            reportModel = new AbstractReportListModel(this) {
            };
        }
        return reportModel;
    }

    public IReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    AbstractReportListDataPlugin newQueryPlugin() {
        String className = getReportPluginClassName();
        if (className == null) {
            throw new IllegalStateException("no report query plug-in for " + key);
        }
        try {
            return (AbstractReportListDataPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }

    /** 执行一次查询：查询插件给出第一批行，任务结果与行存入报表缓存。 */
    public void submitTask(ReportQueryParam queryParam) {
        String pageId = view.getPageId();
        // The query plug-in runs in place on the calling thread, and its rows and task result are
        // in the cache before this returns, while the platform runs a report query as a background
        // task.
        AbstractReportListDataPlugin plugin = newQueryPlugin();
        plugin.init(pageId, queryParam);
        DynamicObjectCollection rows = plugin.query(queryParam, null);
        if (rows == null) {
            rows = new DynamicObjectCollection();
        }
        IReportCache cache = getReportCache();
        cache.removeReportData(pageId, key);
        cache.setBatchRows(pageId, key, 0, rows);
        ReportTaskResult result;
        if (plugin.isBatchQuery()) {
            result = new ReportByBatchTaskResult();
            ((ReportByBatchTaskResult) result).getBatchLoadInfo().setBatchCount(1);
        } else {
            result = new ReportTaskResult();
        }
        if (rows.getDynamicObjectType() != null) {
            for (IDataEntityProperty prop : rows.getDynamicObjectType().getProperties()) {
                result.getColumns().add(prop.getName());
            }
        }
        result.setRowCount(rows.size());
        cache.setReportTaskResult(pageId, key, result);
    }

    /** 客户端取一页行：从 startIndex（从 0 起）取 length 行显示，单元格先经格式化监听。 */
    public void getVirtualData(int startIndex, int length) {
        List<DynamicObject> rows = getReportModel().rows();
        List<String> columns = columns();
        ((FormView) view).show("report rows: " + rows.size());
        for (int i = startIndex; i < Math.min(rows.size(), startIndex + length); i++) {
            StringBuilder line = new StringBuilder();
            for (String column : columns) {
                Object value = cell(rows.get(i), column);
                line.append(line.length() == 0 ? "" : " | ").append(value == null ? "" : value);
            }
            ((FormView) view).show("  row " + (i + 1) + ": " + line);
        }
    }

    /** 引出当前能读到的全部行为 Excel，返回下载地址。 */
    public String exportExcel() {
        List<DynamicObject> rows = getReportModel().rows();
        List<String> columns = columns();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(((FormView) view).getMeta().id);
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                head.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object v = cell(rows.get(r), columns.get(c));
                    if (v instanceof Number) {
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else if (v != null) {
                        row.createCell(c).setCellValue(String.valueOf(v));
                    }
                }
            }
            File dir = new File(System.getProperty("java.io.tmpdir"), "swc-export");
            Files.createDirectories(dir.toPath());
            File file = new File(dir, view.getPageId() + "_" + key + ".xlsx");
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            ((FormView) view).show("report exported: " + rows.size() + " rows to " + file.getName());
            return "tempfile/download.do?attachId=" + file.getName();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> columns() {
        ReportTaskResult result = getReportModel().getReportTaskResult();
        return result == null ? new ArrayList<>() : result.getColumns();
    }

    private Object cell(DynamicObject row, String column) {
        Object value = row.get(column);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("name");
        }
        PackageDataEvent e = new PackageDataEvent(column, row, value);
        for (PackageDataListener l : packageDataListeners) {
            l.packageData(e);
        }
        return e.getFormatValue();
    }
}
