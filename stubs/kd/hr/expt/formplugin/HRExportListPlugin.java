// Stand-in of the maker's shared library: the HR export engine on a list. Operation hrexport writes the list (or the ticked rows)
// to an Excel file through the export plug-ins named in the list metadata ("exportplugins").
package kd.hr.expt.formplugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class HRExportListPlugin extends AbstractListPlugin {
    private static final String EXPORT = "hrexport";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (EXPORT.equals(e.getOperateKey())) {
            export();
        }
    }

    private void export() {
        AbstractListView list = (AbstractListView) getView();
        List<HRExportPlugin> plugins = new ArrayList<>();
        com.alibaba.fastjson.JSONArray names = list.getMeta().json.getJSONArray("exportplugins");
        for (String name : names == null ? List.<String>of() : names.toJavaList(String.class)) {
            try {
                plugins.add((HRExportPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("export plug-in " + name, ex);
            }
        }
        List<Object> selected = java.util.Arrays.asList(list.getSelectedRows().getPrimaryKeyValues());
        List<DynamicObject> dataList = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            if (selected.isEmpty() || selected.stream().anyMatch(pk -> kd.bos.host.Store.compare(pk, row.getPkValue()) == 0)) {
                dataList.add(row);
            }
        }
        AfterQueryDataEventArgs queried = new AfterQueryDataEventArgs(dataList, null);
        plugins.forEach(p -> p.afterQueryData(queried));
        ConcurrentHashMap<String, Object> customParams = queried.getCustomParams();
        List<KeyValue> captions = new ArrayList<>();
        for (IListColumn col : list.getColumns()) {
            captions.add(new KeyValue(col.getListFieldKey(), col.getListFieldKey()));
        }
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject data : dataList) {
            List<Object> row = new ArrayList<>();
            for (KeyValue col : captions) {
                Object v = data.get(col.key);
                if (v instanceof BigDecimal) {
                    v = new NumberPrecision((BigDecimal) v, ((BigDecimal) v).scale());
                } else if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).get("name") != null ? ((DynamicObject) v).get("name") : ((DynamicObject) v).getPkValue();
                }
                row.add(v);
            }
            rows.add(row);
        }
        BeforeWriteDataEventArgs writing = new BeforeWriteDataEventArgs(rows, captions, customParams);
        plugins.forEach(p -> p.beforeWriteData(writing));
        write(list, captions, rows);
    }

    private void write(AbstractListView list, List<KeyValue> captions, List<List<Object>> rows) {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(list.getMeta().id);
            Row head = sheet.createRow(0);
            for (int i = 0; i < captions.size(); i++) {
                head.createCell(i).setCellValue(String.valueOf(captions.get(i).value));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < rows.get(r).size(); i++) {
                    Object v = rows.get(r).get(i);
                    if (v instanceof NumberPrecision && ((NumberPrecision) v).getValue() != null) {
                        row.createCell(i).setCellValue(((NumberPrecision) v).getScaledValue().doubleValue());
                    } else if (v != null) {
                        row.createCell(i).setCellValue(v.toString());
                    }
                    shown.append(i == 0 ? "" : " | ").append(v == null ? "" : v);
                }
                getView().showMessage("exported row " + (r + 1) + ": " + shown);
            }
            File dir = new File(System.getProperty("java.io.tmpdir"), "swc-export");
            Files.createDirectories(dir.toPath());
            File file = File.createTempFile(list.getMeta().id + "_", ".xlsx", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            getView().download(file.toURI().toString());
        } catch (IOException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }
}
