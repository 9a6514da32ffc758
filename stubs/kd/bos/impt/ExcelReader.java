// Stand-in of the platform type: reads the first sheet of an Excel workbook row by row (values as displayed text).
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        }
    }
}
