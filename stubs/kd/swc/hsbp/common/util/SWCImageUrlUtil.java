// Stand-in of the maker's shared library: turns a stored image path into a full URL of the file service.
package kd.swc.hsbp.common.util;

public class SWCImageUrlUtil {
    /** 文件服务地址，取系统属性 fileserver，缺省为本机。 */
    private static final String FILE_SERVER = System.getProperty("fileserver", "http://localhost:8080/fileserver/");

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return FILE_SERVER + (path.startsWith("/") ? path.substring(1) : path);
    }
}
