/*
 * Writes salary detail results into a streaming Excel sheet with three writers: writeAbstractRows,
 * write2ExportHead and write2ExportContent. Each of the first two returns the row index where the
 * next one starts. Header and data rows both take their column order from HeadMapToListMap, so
 * column c of every row matches the c-th header entry. Every written cell can widen a shared
 * columnWidthMap entry. Data cells reuse one CellStyle per show type, scale and currency sign
 * instead of getting a new style each.
 */
package kd.swc.hsas.business.salarydeatilresult.export;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 薪资明细结果导出到工作表：任务摘要行、表头、数据行，以及单元格的值、类型、样式和列宽。
 * 列宽记在 columnWidthMap（列序号 -> 宽度，按 1/64 字符计，写出前再乘 4）。
 */
public class SalaryDetailResultExportHelper {
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /** 写任务摘要行（任务、核算组、期间、币别），返回下一可写行号。 */
    public int writeAbstractRows(SXSSFSheet sheet, DynamicObject taskInfo, Map<Integer, Integer> columnWidthMap, int rowIndex) {
        // Each line writes a label in column 0 and a value in column 1; only column 0's width is
        // tracked here.
        String[][] lines = {
            {ResManager.loadKDString("薪资核算任务", "SalaryDetailResultExportHelper_0", SWC_HSAS_BUSINESS), taskInfo.getString("name")},
            {ResManager.loadKDString("薪资核算组", "SalaryDetailResultExportHelper_1", SWC_HSAS_BUSINESS), taskInfo.getString("payrollgroupv.name")},
            {ResManager.loadKDString("期间", "SalaryDetailResultExportHelper_2", SWC_HSAS_BUSINESS), taskInfo.getString("period.name")},
            {ResManager.loadKDString("币别", "SalaryDetailResultExportHelper_3", SWC_HSAS_BUSINESS), taskInfo.getString("payrollgroupv.currency.name")}};
        for (String[] line : lines) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            row.createCell(0).setCellValue(line[0]);
            // A missing task field is written as an empty string.
            row.createCell(1).setCellValue(line[1] == null ? "" : line[1]);
            widen(columnWidthMap, 0, line[0]);
        }
        return rowIndex;
    }

    /** 写表头，返回数据开始的行号。 */
    public int write2ExportHead(SXSSFSheet sheet, Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo,
            Map<Integer, Integer> columnWidthMap, int rowIndex) {
        SXSSFRow row = sheet.createRow(rowIndex);
        // A column's index is its position in the headers map's iteration order, so that order
        // decides the sheet's column order.
        List<Map<String, String>> headList = HeadMapToListMap(headers, gridItemInfo);
        for (int i = 0; i < headList.size(); i++) {
            String name = headList.get(i).get("name");
            row.createCell(i).setCellValue(name);
            widen(columnWidthMap, i, name);
        }
        return rowIndex + 1;
    }

    /** 从 beginRow 起写数据行，金额按项目精度与币别符号设样式。 */
    public void write2ExportContent(SXSSFSheet sheet, int beginRow, Object reserved1, Object reserved2, List<Map<String, Object>> data,
            Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, boolean isTotal) {
        List<Map<String, String>> headList = HeadMapToListMap(headers, gridItemInfo);
        Map<String, CellStyle> styles = new HashMap<>(16);
        for (int r = 0; r < data.size(); r++) {
            SXSSFRow row = sheet.createRow(beginRow + r);
            Map<String, Object> values = data.get(r);
            for (int c = 0; c < headList.size(); c++) {
                String key = headList.get(c).get("key");
                Object value = values.get(key);
                SXSSFCell cell = row.createCell(c);
                // A null value leaves the cell empty, with no style and no width update.
                if (value == null) {
                    continue;
                }
                Map<String, Object> itemInfo = getItemInfo(gridItemInfo, key);
                // The currency sign is read from the same row under the column key plus "_sign".
                String sign = (String) values.get(key + "_sign");
                String dataType = itemInfo == null ? "text" : dataTypeOf(itemInfo);
                Integer scale = itemInfo == null ? null : (Integer) itemInfo.get("scale");
                // Scales above 12 are written as plain text rather than as a double, which cannot
                // hold that many decimals exactly; the number format is also capped at 12
                // decimals.
                boolean isNeedConvert = scale != null && scale > 12;
                parseCellValue(cell, value, dataType, isNeedConvert, sign);
                String styleKey = getCellStyleKey(itemInfo, sign);
                // Styles are cached by key for the whole call, so each distinct combination of
                // show type, scale and sign creates one style.
                CellStyle style = styles.computeIfAbsent(styleKey, k -> getDefaultCellStyle(itemInfo, sign, sheet.getWorkbook()));
                cell.setCellStyle(style);
                widen(columnWidthMap, c, text(value));
            }
        }
    }

    private static String dataTypeOf(Map<String, Object> itemInfo) {
        String showType = (String) itemInfo.get("showType");
        // The amount and number show types are both handled as amounts; every other show type
        // except date falls back to text.
        if (SWCShowType.AMOUNT.getCode().equals(showType) || SWCShowType.NUM.getCode().equals(showType)) {
            return "amount";
        }
        return SWCShowType.DATE.getCode().equals(showType) ? "date" : "text";
    }

    private static String text(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /**
     * Keeps the largest width seen for each column, so a narrower text never shrinks it.
     */
    private static void widen(Map<Integer, Integer> columnWidthMap, int column, String text) {
        int width = getColumnWidth(text);
        Integer old = columnWidthMap.get(column);
        if (old == null || width > old) {
            columnWidthMap.put(column, width);
        }
    }

    /** 表头列表：键与列名，顺序同表头。 */
    public List<Map<String, String>> HeadMapToListMap(Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo) {
        List<Map<String, String>> list = new ArrayList<>(headers.size());
        // The order follows the headers map; gridItemInfo is not read here.
        headers.forEach((key, name) -> {
            Map<String, String> head = new HashMap<>(2);
            head.put("key", key);
            head.put("name", name);
            list.add(head);
        });
        return list;
    }

    /** 文字所需列宽（1/64 字符）：全角字符按两个字符计，另留两个字符。 */
    public static int getColumnWidth(String text) {
        int chars = 2;
        for (char ch : (text == null ? "" : text).toCharArray()) {
            // A character above 0xFF counts as two. For example, "Total" gives 5 + 2 = 7
            // characters, which is 448; a two-character CJK label gives 4 + 2 = 6, which is 384.
            chars += ch > 0xFF ? 2 : 1;
        }
        return chars * 64;
    }

    /** 列键对应的项目信息；人员字段为 null。 */
    public static Map<String, Object> getItemInfo(Map<String, Map<String, Object>> gridItemInfo, String key) {
        if (gridItemInfo == null || key == null) {
            return null;
        }
        // Scans every item and compares the column key built from its uniquecode; when nothing
        // matches, the method returns null and the column is treated as text.
        for (Map<String, Object> item : gridItemInfo.values()) {
            if (SalaryDetailResultListHelper.columnKey((String) item.get("uniquecode")).equals(key)) {
                return item;
            }
        }
        return null;
    }

    /** 样式的键：显示方式、精度与币别符号相同的单元格共用一个样式。 */
    public static String getCellStyleKey(Map<String, Object> itemInfo, String sign) {
        // For example, show type code A, scale 2 and sign "$" give the key "A_2_$"; every column
        // without item info shares the key "text".
        return itemInfo == null ? "text" : itemInfo.get("showType") + "_" + itemInfo.get("scale") + "_" + (sign == null ? "" : sign);
    }

    /** 单元格样式：金额与数值按精度显示千分位，有币别符号时加在前面。 */
    public static CellStyle getDefaultCellStyle(Map<String, Object> itemInfo, String sign, Workbook wb) {
        CellStyle style = wb.createCellStyle();
        if (itemInfo == null || !"amount".equals(dataTypeOf(itemInfo))) {
            return style;
        }
        Integer scale = (Integer) itemInfo.get("scale");
        StringBuilder format = new StringBuilder("#,##0");
        // Scale 2 gives "#,##0.00", and scale 0 or null gives "#,##0"; the decimal places stop at
        // 12.
        if (scale != null && scale > 0) {
            format.append('.');
            for (int i = 0; i < Math.min(scale, 12); i++) {
                format.append('0');
            }
        }
        if (sign != null && !sign.isEmpty()) {
            // Quoting the sign makes Excel show it literally, as in "$"#,##0.00.
            format.insert(0, "\"" + sign + "\"");
        }
        DataFormat dataFormat = wb.createDataFormat();
        style.setDataFormat(dataFormat.getFormat(format.toString()));
        return style;
    }

    /** 写单元格的值：金额为数值（精度超过 12 位时写文本以免失真，有币别符号的文本加上符号），其余为文本。 */
    public static void parseCellValue(SXSSFCell cell, Object value, String dataType, boolean isNeedConvert, String sign) {
        // Amounts that are not BigDecimal, and all other types, go through text(), which writes
        // dates as yyyy-MM-dd.
        if ("amount".equals(dataType) && value instanceof BigDecimal) {
            if (isNeedConvert) {
                cell.setCellValue((sign == null ? "" : sign) + ((BigDecimal) value).toPlainString());
            } else {
                cell.setCellValue(((BigDecimal) value).doubleValue());
            }
            return;
        }
        cell.setCellValue(text(value));
    }

    /** 单元格类型：金额（不需转文本时）为数值，其余为文本。 */
    public static CellType getCellType(String dataType, boolean isNeedConvert) {
        // Only the amount data type without text conversion is numeric; amounts with a scale above
        // 12 and every other type are strings.
        return "amount".equals(dataType) && !isNeedConvert ? CellType.NUMERIC : CellType.STRING;
    }
}
