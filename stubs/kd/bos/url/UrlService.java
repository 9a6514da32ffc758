// Stand-in of the platform type: builds the full urls of the file service.
package kd.bos.url;

public class UrlService {
    /** 文件服务的地址前缀。 */
    private static final String ATTACHMENT_PREFIX = "http://localhost/ierp/attachment/download.do?path=";

    public static String getAttachmentFullUrl(String path) {
        return ATTACHMENT_PREFIX + path;
    }
}
