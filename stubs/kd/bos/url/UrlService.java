// Stand-in of the platform type: builds the full urls of the file service.
package kd.bos.url;

public class UrlService {
    /** 文件服务的地址前缀，取系统属性 fileserver，缺省为本机。 */
    private static final String ATTACHMENT_PREFIX = System.getProperty("fileserver", "http://localhost:8080/fileserver/") + "attachment/download?path=";

    public static String getAttachmentFullUrl(String path) {
        return ATTACHMENT_PREFIX + path;
    }
}
