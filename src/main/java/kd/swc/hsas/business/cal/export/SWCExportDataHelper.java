/*
 * Writes a workbook to an .xlsx file in an export directory and returns its absolute path. Also
 * turns an ordered header map into a list of key/name maps.
 */
package kd.swc.hsas.business.cal.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导出文件：把工作簿写成 xlsx 文件，返回下载地址。
 */
public final class SWCExportDataHelper {
    private static final Log LOG = LogFactory.getLog(SWCExportDataHelper.class);

    /** 导出文件所在目录（系统属性 swc.export.dir，缺省为临时目录下的 swc-export）。 */
    public static final String EXPORT_DIR = "swc.export.dir";

    private SWCExportDataHelper() {
    }

    public static File exportDir() {
        // The system property overrides the default temp-directory path. The directory is created
        // on first use, and failure to create it throws IllegalStateException.
        File dir = new File(System.getProperty(EXPORT_DIR, System.getProperty("java.io.tmpdir") + File.separator + "swc-export"));
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        return dir;
    }

    /** 写出工作簿，文件名为 fileName.xlsx，返回文件地址。 */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        // Characters that file systems reject, \ / : * ? " < > |, become underscores: "a/b"
        // becomes "a_b.xlsx". FileOutputStream replaces any existing file with the same name.
        File file = new File(exportDir(), fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xlsx");
        // The stream is closed even when writing throws, and the IOException goes to the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        LOG.info("export file written: {}", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /** 表头列表：每列一个 {key, name}，顺序同表头。 */
    public static java.util.List<java.util.Map<String, String>> HeadMapToListMap(java.util.Map<String, String> headers) {
        java.util.List<java.util.Map<String, String>> list = new java.util.ArrayList<>(headers.size());
        // The list follows the map's iteration order, so a LinkedHashMap header gives entries in
        // column order.
        headers.forEach((key, name) -> {
            java.util.Map<String, String> head = new java.util.HashMap<>(2);
            head.put("key", key);
            head.put("name", name);
            list.add(head);
        });
        return list;
    }
}
